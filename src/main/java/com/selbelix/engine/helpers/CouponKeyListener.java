package com.selbelix.engine.helpers;

import android.view.KeyEvent;
import android.view.View;

/**
 * Enter key-down submits only when the input has text, which matches the disabled redeem button.
 * Other keys are passed on unconsumed.
 */
class CouponKeyListener implements View.OnKeyListener
{
	final CouponDialogFragment owner ;
	CouponKeyListener(CouponDialogFragment aOwner)
	{
		owner = aOwner ;
	}
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		//If the event is a key-down event on the "enter" button
		if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
				(keyCode == KeyEvent.KEYCODE_ENTER) && (owner.couponInput.getText().length() > 0))
		{
			// Perform action on key press
			owner.onRedeemClick();
			return true;
		}
		return false;
	}
}
