/*
 * After every edit of the coupon text, asks the owning CouponDialogFragment to update its redeem
 * button; the other two callbacks do nothing.
 */
package com.selbelix.engine.helpers;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Keeps the redeem button in step with the coupon text.
 */
class CouponTextWatcher implements TextWatcher
{
    /**
     * The dialog that is called after each edit.
     */
    final CouponDialogFragment owner ;
    CouponTextWatcher(CouponDialogFragment aOwner)
    {
        owner = aOwner ;
    }
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }
    @Override
    public void afterTextChanged(Editable s)
    {
        owner.updateRedeemButton();
    }
}
