/*
 * Sends taps on the dialog's Redeem button to the owning fragment's onRedeemClick, which starts
 * redemption.
 */
package com.selbelix.engine.helpers;

import android.view.View;

class CouponRedeemClickListener implements View.OnClickListener
{
    final CouponDialogFragment owner ;
    CouponRedeemClickListener(CouponDialogFragment aOwner)
    {
        owner = aOwner ;
    }
    @Override
    public void onClick(View v)
    {
        owner.onRedeemClick();
    }
}
