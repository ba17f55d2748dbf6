/*
 * Coupon entry dialog. createDialog builds an AlertDialog with Redeem and Cancel buttons whose
 * null listeners onShow replaces, so button taps go to CouponRedeemClickListener and
 * CouponCancelClickListener. A Redeem tap or the Enter key leads to redeem, which shows progress,
 * disables Redeem and hands the text to the CouponDialogListener. The host answers through
 * setCoupon, which clears progress and dismisses when the coupon changed. Cancelling with no
 * current coupon dismisses at once; otherwise a prompt offers to remove or keep it.
 */
package com.selbelix.engine.helpers;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.selbelix.engine.BaseDialogFragment;
import com.wix.touch.visualizer.R;

public class CouponDialogFragment extends BaseDialogFragment
{
	/**
	 * A callback for the user selection.
	 */
	public interface CouponDialogListener {
		void onExistingCouponRemoved(final CouponDialogFragment fragment);
		void onCouponSubmitted(final CouponDialogFragment fragment, final String coupon);
		void onCouponCancelled(final CouponDialogFragment fragment);
	}

	/**
	 * The host must set this to receive submissions; while it is null, redeem does nothing and
	 * dismissal notifies no one.
	 */
	public CouponDialogListener listener = null;

	/**
	 * The currently applied coupon, or null; it decides whether cancelling shows the
	 * remove-or-keep prompt.
	 */
	public String coupon = null;

	protected EditText couponInput;
	
	/**
	 * True once a submission is in flight; resetProgress touches the progress bar and button only
	 * while it is set.
	 */
	protected boolean redeeming = false;
	
	/**
	 * Set in createDialog; every button and progress bar access goes through it, so those methods
	 * need the dialog to exist.
	 */
	protected AlertDialog dialog = null;

	@Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.redeemcouponcontroller, container);
	}
	
	@Override
	public void onContentViewCreated(View view, Bundle savedInstanceState)
	{
		super.onContentViewCreated(view, savedInstanceState);
		
		// A re-created content view starts with no request in flight and the progress bar hidden.
		redeeming = false;
		
		view.findViewById(R.id.progressBar).setVisibility(View.GONE);
		
		couponInput = (EditText)view.findViewById(R.id.editText);

		couponInput.addTextChangedListener(new CouponTextWatcher(this));
	    
		couponInput.setOnKeyListener(new CouponKeyListener(this));
	}
	
	@SuppressLint("InflateParams")
	@Override
	public Dialog createDialog(Context context)
	{
		setTitle(context.getResources().getString(R.string.redeem_coupon));

	    // Both buttons get null listeners here, and onShow installs the real handlers once the
	    // shown dialog can return its buttons.
	    AlertDialog.Builder builder = new AlertDialog.Builder(context);

	    builder.setView(createContentView(context));

	    // Add action buttons
	    builder.setPositiveButton(context.getResources().getString(R.string.redeem), null);
	    builder.setNegativeButton(context.getResources().getString(R.string.cancel), null);

		dialog = builder.create();
		
		return dialog;
	}
	
	/**
	 * Updates the state of the 'redeem' button
	 */
	void updateRedeemButton()
	{
		// Still active?
		if (couponInput.length() == 0)
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
		else
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
	}

	/**
	 * Sets the current coupon and dismisses the dialog when it changed
	 * @param coupon
	 */
	public void setCoupon(String coupon)
	{
		String old = this.coupon;
		
		this.coupon = coupon;

		resetProgress();

		// Dismisses only for a non-null coupon that differs from the old one; e.g. old null and
		// new "SAVE" dismisses, while "SAVE" again or null only resets progress.
		if (coupon != null && !coupon.equals(old))
			dismissDialog();
	}
	
	/**
	 * Called when the user taps the 'redeem' button
	 */
	void redeem()
	{
		// Without a listener the tap is ignored and the dialog stays unchanged.
		if (this.listener != null)
		{
			redeeming = true;

			// Disabled before notifying, so a second tap cannot submit again while the request
			// runs.
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
			
			hideKeyboard(couponInput);
			
			dialog.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

			listener.onCouponSubmitted(this, couponInput.getText().toString());
		}
	}
	
	/**
	 * Resets the progress if needed
	 */
	void resetProgress()
	{
		if (redeeming)
		{
			dialog.findViewById(R.id.progressBar).setVisibility(View.GONE);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
		}
	}
	
	public void dismissDialog()
	{
		resetProgress();
		
		hideKeyboard(couponInput);
		
		dialog.dismiss();
		
		// The listener hears onCouponCancelled after every dismissal, including the one setCoupon
		// triggers after a coupon change.
		if (this.listener != null)
			this.listener.onCouponCancelled(this);
	}
	
	/**
	 * Called when the redeem button was clicked
	 */
    void onRedeemClick()
    {
    	redeem();
    }

    /**
     * Called when the cancel button was clicked
     */
    void onCancelRequested()
    {
    	// With no coupon applied there is nothing to confirm; otherwise the keyboard is hidden and
    	// a prompt offers Remove (dismiss, then onExistingCouponRemoved) or Keep (dismiss only).
    	if (this.coupon == null)
    		dismissDialog();
    	else
    	{
    		hideKeyboard(couponInput);

        	AlertDialog.Builder builder = new AlertDialog.Builder(dialog.getContext());
        	
        	builder.setMessage(dialog.getContext().getString(R.string.prompt_to_remove_existing_coupon));
        	
        	builder.setPositiveButton(dialog.getContext().getResources().getString(R.string.remove_existing), new RemoveExistingCouponListener(this));
        	
        	builder.setNegativeButton(dialog.getContext().getResources().getString(R.string.keep_existing), new KeepExistingCouponListener(this));
        	
        	builder.show();
    	}
    }
	
	@Override
	public void onShow(DialogInterface dialog)
	{
	    // Redeem starts disabled because the input starts empty; updateRedeemButton enables it
	    // once there is text.
	    this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

	    this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new CouponRedeemClickListener(this));

		this.dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new CouponCancelClickListener(this));
		
		this.dialog.setOnCancelListener(new CouponCancelListener(this));
	}
}
