/*
 * Remove button of the confirmation prompt: dismisses the coupon dialog, then tells the listener,
 * if one is set, that the existing coupon was removed.
 */
package com.selbelix.engine.helpers;

import android.content.DialogInterface;

class RemoveExistingCouponListener implements DialogInterface.OnClickListener
{
	final CouponDialogFragment owner ;
	RemoveExistingCouponListener(CouponDialogFragment aOwner)
	{
		owner = aOwner ;
	}
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		owner.dismissDialog();
		if (owner.listener != null)
			owner.listener.onExistingCouponRemoved(owner);
	}
}
