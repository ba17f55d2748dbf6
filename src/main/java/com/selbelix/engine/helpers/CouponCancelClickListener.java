/*
 * Sends clicks on the dialog's Cancel button to the owning fragment's onCancelRequested, which may
 * ask about an existing coupon.
 */
package com.selbelix.engine.helpers;

import android.view.View;

class CouponCancelClickListener implements View.OnClickListener
{
    final CouponDialogFragment owner;
    CouponCancelClickListener(CouponDialogFragment aOwner)
    {
        owner = aOwner ;
    }
    @Override
    public void onClick(View v)
    {
        owner.onCancelRequested();
    }
}
