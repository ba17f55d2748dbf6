/*
 * Drives CouponDialogFragment inside an activity and records listener calls as strings in events,
 * checking the Redeem button's state, the spinner, dismissal when a new coupon arrives and the
 * prompt for removing an applied coupon. show() builds a new activity and fragment each time and
 * idles the main looper so that the dialog exists before getDialog() is called. click() also idles
 * the looper so posted work runs before the assertions.
 */
package com.selbelix.engine.helpers;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;

import com.selbelix.engine.BaseRootActivity;
import com.wix.touch.visualizer.R;

import com.selbelix.engine.EngineTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CouponDialogFragmentTest extends EngineTestCase {

    private final List<String> events = new ArrayList<String>();
    /**
     * The fragment from the latest show(); enter() and the tests act on it.
     */
    private CouponDialogFragment fragment;

    /** Shows the dialog from the app's activity, as the README's example does. */
    private AlertDialog show(String coupon, boolean withListener) {
        // setup() brings the activity to the resumed state so its fragment manager can show the
        // dialog.
        BaseRootActivity activity = Robolectric.buildActivity(BaseRootActivity.class).setup().get();
        fragment = new CouponDialogFragment();
        // The coupon and the listener are set before show() so the dialog is built with them.
        fragment.coupon = coupon;
        if (withListener) {
            fragment.listener = new CouponDialogFragment.CouponDialogListener() {
                public void onExistingCouponRemoved(CouponDialogFragment f) { events.add("removed"); }
                public void onCouponSubmitted(CouponDialogFragment f, String c) { events.add("submitted " + c); }
                public void onCouponCancelled(CouponDialogFragment f) { events.add("cancelled"); }
            };
        }
        fragment.show(activity.getSupportFragmentManager(), "coupon");
        shadowOf(getMainLooper()).idle();
        return (AlertDialog) fragment.getDialog();
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static boolean spinning(AlertDialog dialog) {
        return dialog.findViewById(R.id.progressBar).getVisibility() == View.VISIBLE;
    }

    private void enter() {
        // Only the key-down event of Enter is sent, and that alone submits.
        fragment.couponInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void redeemFollowsTheTextAndEnterSubmitsOnlyWithText() {
        AlertDialog dialog = show(null, true);
        assertTrue(dialog.isShowing());
        // Redeem is disabled while the input is empty and is enabled again as soon as there is
        // text.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        assertFalse(spinning(dialog));
        fragment.couponInput.setText("SAVE10");
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        fragment.couponInput.setText("");
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // Enter with empty text submits nothing.
        enter();
        assertTrue(events.isEmpty());
        fragment.couponInput.setText("SAVE10");
        enter();
        assertEquals(Arrays.asList("submitted SAVE10"), events);
    }

    @Test
    public void redeemSpinsAndSubmitsOnlyWithAListener() {
        // Without a listener Redeem changes nothing: the dialog stays, the button stays enabled
        // and no spinner shows.
        AlertDialog dialog = show(null, false);
        fragment.couponInput.setText("ABC");
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(dialog.isShowing());
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        assertFalse(spinning(dialog));

        dialog = show(null, true);
        fragment.couponInput.setText("ABC");
        // With a listener Redeem reports the text, disables the button and shows the spinner while
        // the dialog stays open.
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(dialog.isShowing());
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        assertTrue(spinning(dialog));
        assertEquals(Arrays.asList("submitted ABC"), events);
    }

    @Test
    public void setCouponDismissesOnlyOnANewCoupon() {
        AlertDialog dialog = show("OLD", true);
        fragment.couponInput.setText("OLD");
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        // setCoupon with the code already applied, or with null, ends the waiting state and keeps
        // the dialog. A different code closes it and reports cancelled, and the idle lets that
        // dismissal run.
        fragment.setCoupon("OLD");
        assertTrue(dialog.isShowing());
        assertFalse(spinning(dialog));
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        fragment.setCoupon(null);
        assertTrue(dialog.isShowing());
        assertFalse(spinning(dialog));
        fragment.setCoupon("NEW");
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(fragment.isAdded());
        assertEquals(Arrays.asList("submitted OLD", "submitted OLD", "cancelled"), events);
    }

    @Test
    public void cancelClosesOrAsksToRemoveAnAppliedCoupon() {
        AlertDialog dialog = show(null, true);
        // With no coupon applied, Cancel closes the dialog and reports cancelled.
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("cancelled"), events);

        events.clear();
        dialog = show("OLD", true);
        // With a coupon applied, Cancel opens a second alert instead. Confirming it reports
        // cancelled and then removed, and closes the coupon dialog.
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(events.isEmpty());
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(dialog, prompt);
        assertTrue(prompt.isShowing());
        click(prompt, AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("cancelled", "removed"), events);

        events.clear();
        dialog = show("OLD", true);
        // Back opens the same prompt, and its negative button reports only cancelled.
        dialog.onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertTrue(events.isEmpty());
        click((AlertDialog) ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("cancelled"), events);
    }
}
