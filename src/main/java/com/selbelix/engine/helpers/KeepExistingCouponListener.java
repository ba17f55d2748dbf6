/*
 * Keep button of the remove-coupon prompt: closes the coupon dialog through dismissDialog and
 * leaves the current coupon as it is.
 */
package com.selbelix.engine.helpers;

import android.content.DialogInterface;

class KeepExistingCouponListener implements DialogInterface.OnClickListener
{
	final CouponDialogFragment owner ;
	KeepExistingCouponListener(CouponDialogFragment aOwner)
	{
		owner = aOwner ;
	}
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		owner.dismissDialog();
	}
}
