/*
 * Sends the dialog's cancel event to the owning fragment's onCancelRequested, so cancelling takes
 * the same path as the Cancel button.
 */
package com.selbelix.engine.helpers;

import android.content.DialogInterface;

class CouponCancelListener implements DialogInterface.OnCancelListener
{
    final CouponDialogFragment owner ;
    CouponCancelListener(CouponDialogFragment aOwner)
    {
        owner = aOwner ;
    }
    @Override
    public void onCancel(DialogInterface dialog)
    {
        owner.onCancelRequested();
    }
}
