/*
 * Drives the form module 21 end to end in Robolectric. start() launches SideMenuTabBarController,
 * taps the third tab, finds the module through ModuleManager and polls until the country select's
 * values have resolved. The tests then reach each field through field(), which turns a field's
 * index into its view id. Input goes in through type() and pick(); pick() taps a select and
 * chooses from the newest AlertDialog that ShadowAlertDialog records. target() swaps the form's
 * target module for a Recorder, so the events the form sends can be checked by name, data and
 * sender, and restart() builds a fresh activity to show what survives in storage.
 */
package com.selbelix.engine.modules.view;

import com.selbelix.engine.EngineTestCase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.selbelix.engine.ModuleController;
import com.selbelix.engine.asset.AssetImageView;
import com.selbelix.engine.cart.model.EventPayload;
import com.selbelix.engine.core.PersistentStorageFactory;
import com.selbelix.engine.core.providers.PersistentStorageProvider.StorageScope;
import com.selbelix.engine.helpers.HintEditText;
import com.selbelix.engine.helpers.InputValidator;
import com.selbelix.engine.helpers.SelectField;
import com.selbelix.engine.modules.ModuleData;
import com.selbelix.engine.modules.ModuleManager;
import com.selbelix.engine.modules.ModuleNode;
import com.selbelix.engine.modules.root.SideMenuTabBarController;
import com.selbelix.engine.widget.CrystalButton;
import com.wix.touch.visualizer.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/** The bundled configuration's form (module 21), shown by the Contact tab of the launcher activity. */
public class BasicFormViewTest extends EngineTestCase {

    /** Keeps the events that it is sent, with their data. */
    static class Recorder implements ModuleNode {
        /**
         * Each entry is {event, data, sender}, kept in the order the events arrive; payload()
         * reads slot 1.
         */
        final List<Object[]> events = new ArrayList<Object[]>();

        @Override
        public void onEvent(String event, Object data, ModuleNode sender) {
            events.add(new Object[] { event, data, sender });
        }

        /**
         * Casts the data slot to EventPayload and returns its values map, so it throws
         * ClassCastException for an event whose data is something else, such as the String
         * "ShowDetails".
         */
        @SuppressWarnings("unchecked")
        Map<String, Object> payload(int i) {
            return ((EventPayload) events.get(i)[1]).values;
        }
    }

    /**
     * Set by start(), which every test calls first; restart() replaces both with a new activity
     * and form.
     */
    ActivityController<SideMenuTabBarController> app;
    BasicFormView form;

    /** Starts the app, taps the Contact tab and waits for the country list. */
    BasicFormView start() throws InterruptedException {
        app = Robolectric.buildActivity(SideMenuTabBarController.class).setup();
        // The strip's first child holds the tab views, so child 2 is the third tab; the next
        // assertions check that the pager moved to page 2.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) app.get().findViewById(R.id.tabStrip)).getChildAt(0);
        tabs.getChildAt(2).performClick();
        idle(10);
        assertEquals(2, ((ViewPager) app.get().findViewById(R.id.viewPager)).getCurrentItem());
        form = (BasicFormView) ModuleManager.getInstance().findModule(21, app.get());
        // Up to 300 rounds of a 10 ms sleep plus idling wait for field 5's resolved map. On
        // timeout the loop just ends, and the form is returned as it is.
        for (int i = 0; i < 300 && form.resolvedFieldMaps.get(5) == null; i++) {
            Thread.sleep(10);
            idle(10);
        }
        return form;
    }

    void restart() throws InterruptedException {
        // The activity is taken down in lifecycle order before start() builds a new one, so
        // afterwards a field shows only what the form itself stored and reloaded.
        app.pause().stop().destroy();
        start();
    }

    View field(int index) {
        // A field's view id is its index plus 10000, e.g. field 5 is id 10005; fields are looked
        // up only inside this form.
        return form.findViewById(index + 10000);
    }

    void type(int index, String text) {
        ((HintEditText) field(index)).setText(text);
    }

    /** Taps the select and picks the option from its list. */
    void pick(int index, int option) {
        field(index).performClick();
        // The select must open its list as an AlertDialog on a click, since the newest dialog is
        // the one clicked; option is the zero-based row.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
    }

    Recorder target() {
        Recorder recorder = new Recorder();
        // The form holds its target only through a WeakReference, so each test keeps the returned
        // Recorder in a local to keep it reachable.
        form.getModuleData().targetModule = new WeakReference<ModuleNode>(recorder);
        return recorder;
    }

    @Test
    public void formTabBuildsOneLineOfTheTypesViewPerField() throws Exception {
        start();
        // Fields 0 to 10 each make one child of the form, giving 11.
        assertEquals(11, form.getChildCount());
        assertEquals("Stay in touch", ((TextView) form.fieldContainers.get(0).getChildAt(0)).getText().toString());
        assertTrue(field(1) instanceof HintEditText);
        assertEquals("Email", ((HintEditText) field(1)).getEditText().getHint().toString());
        assertTrue(((EditText) field(2)).getTransformationMethod() instanceof PasswordTransformationMethod);
        assertTrue(((Switch) field(3)).isChecked());
        assertTrue(field(4) instanceof SelectField);
        assertTrue(field(8) instanceof AssetImageView);
        assertEquals("About us", ((CrystalButton) field(9)).getText().toString());
        assertEquals("Send", ((Button) field(10)).getText().toString());
        // The Send button's background must be a ColorDrawable for this cast; the value is
        // compared as an opaque ARGB int.
        assertEquals(0xFF3F51B5, ((android.graphics.drawable.ColorDrawable) field(10).getBackground()).getColor());
        // the ValuesUrl list, asked for with the app's instance id, fills the country select
        assertEquals("app-instance-id=1b4e28ba-2fa1-11d2-883f-0016d3cca427&version=1.0.0", StubServer.requests("/values/countries").get(0).query);
        // Row 1 of the country list stores the code CA as its value while showing the title
        // Canada.
        pick(5, 1);
        assertEquals("CA", ((SelectField) field(5)).getValue());
        assertEquals("Canada", ((SelectField) field(5)).getText().toString());
    }

    @Test
    public void submitStoresPersistentFieldsAndLogoutClearsOnlyUntilLogoutOnes() throws Exception {
        start();
        // Each kind of input gets a non-default value, and tapping Send (field 10) stores them.
        type(1, "ann@example.com");
        ((EditText) field(2)).setText("secret");
        ((Switch) field(3)).setChecked(false);
        pick(5, 0);
        field(10).performClick();

        restart();
        assertEquals("ann@example.com", ((HintEditText) field(1)).getText());
        assertEquals("secret", ((EditText) field(2)).getText().toString());
        assertFalse(((Switch) field(3)).isChecked());
        // pick(5, 0) chose the first row, whose value is US.
        assertEquals("US", ((SelectField) field(5)).getValue());

        // The logout event carries no data and no sender. Afterwards the password is gone from
        // shared storage, while the email still comes back after restart, so logout clears only
        // some fields.
        ModuleManager.getInstance().postEvent("LogoutEvent", null, null);
        assertNull(PersistentStorageFactory.getInstance().get("BasicFormView_21_password", String.class, StorageScope.Shared));
        restart();
        // The cleared password is not restored; the field starts empty.
        assertEquals("", ((EditText) field(2)).getText().toString());
        assertEquals("ann@example.com", ((HintEditText) field(1)).getText());
    }

    @Test
    public void dependentFieldsFollowTheFieldTheyDependOn() throws Exception {
        start();
        // the switch is on: the DependsOnValue select shows, the override labels the company field
        assertEquals(View.VISIBLE, form.fieldContainers.get(4).getVisibility());
        assertEquals("Company (for the newsletter)", ((HintEditText) field(7)).getEditText().getHint().toString());
        // The state select's container has no children until a country is picked.
        assertEquals(0, form.fieldContainers.get(6).getChildCount());

        // Frequency gets a value first so that hiding and reshowing can be seen to drop it:
        // hidden, its key is absent; shown again, it is "" rather than the earlier pick.
        pick(4, 1);
        ((Switch) field(3)).setChecked(false);
        assertEquals(View.GONE, form.fieldContainers.get(4).getVisibility());
        assertFalse(form.getFieldValues().containsKey("frequency"));
        assertEquals("Company", ((HintEditText) field(7)).getEditText().getHint().toString());
        ((Switch) field(3)).setChecked(true);
        assertEquals(View.VISIBLE, form.fieldContainers.get(4).getVisibility());
        assertEquals("", form.getFieldValues().get("frequency"));

        // the state select takes its options from the loaded map's DependedFields for the country
        pick(5, 1);
        // Canada is country row 1, and its row 1 is Quebec; after US (row 0), state row 0 is
        // California, so the options follow the country.
        pick(6, 1);
        assertEquals("Quebec", form.getFieldValues().get("state"));
        pick(5, 0);
        pick(6, 0);
        assertEquals("California", form.getFieldValues().get("state"));
    }

    @Test
    public void submitValidatesEmailThenSendsFormUpdateAndSelectChangesAreReported() throws Exception {
        start();
        // The default target is module 4, the Contact page.
        assertSame(ModuleManager.getInstance().findModule(4, app.get()), form.getModuleData().targetModule.get());
        Recorder target = target();
        type(1, "not-an-email");
        field(10).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The invalid email raises an alert with InputValidator.INVALID_EMAIL, and no event
        // reaches the target.
        assertEquals(InputValidator.INVALID_EMAIL, shadowOf(dialog).getMessage().toString());
        assertTrue(target.events.isEmpty());

        dialog.dismiss();
        type(1, "ann@example.com");
        ((HintEditText) field(1)).getEditText().requestFocus();
        InputMethodManager imm = (InputMethodManager) form.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(((HintEditText) field(1)).getEditText(), 0);
        field(10).performClick();
        assertEquals(1, target.events.size());
        assertEquals("FormUpdate", target.events.get(0)[0]);
        // The form sends the update itself; Value is a map from field name to value.
        assertSame(form, target.events.get(0)[2]);
        assertEquals("Update", target.payload(0).get("Type"));
        assertEquals("Submit", target.payload(0).get("Cause"));
        assertEquals("ann@example.com", ((HashMap<?, ?>) target.payload(0).get("Value")).get("email"));
        // SubmitHandler: the form gives up its focus and the keyboard closes
        assertFalse(((HintEditText) field(1)).getEditText().hasFocus());
        assertFalse(shadowOf(imm).isSoftInputVisible());

        // ReportFormChanges: a select change is sent with Cause Change
        pick(5, 1);
        // The select change adds a second event after the submit's.
        assertEquals(2, target.events.size());
        assertEquals("Change", target.payload(1).get("Cause"));
        assertEquals("CA", ((HashMap<?, ?>) target.payload(1).get("Value")).get("country"));

        // without it a change sends nothing
        ModuleData data = ModuleManager.getInstance().getModuleData(21);
        // The change goes to the shared ModuleData, and a new form is built from it; reassigning
        // form points field() and target() at the new one.
        data.properties.remove("ReportFormChanges");
        form = new BasicFormView(app.get());
        form.setModuleData(data);
        target = target();
        // Row 2 gives Monthly, and the field is visible because the switch starts on.
        pick(4, 2);
        assertEquals("Monthly", form.getFieldValues().get("frequency"));
        assertTrue(target.events.isEmpty());

        // an entry that is no field keeps its place: the field after it is validated on submit
        HashMap<String, Object> extra = new HashMap<String, Object>(Map.of("Type", "Text", "Name", "extra", "Validation", "Email"));
        ((List<Object>) data.params.get("Fields")).addAll(List.of("note", extra));
        form = new BasicFormView(app.get());
        form.setModuleData(data);
        target = target();
        type(1, "ann@example.com");
        type(12, "not-an-email");
        field(10).performClick();
        // The email is valid but the extra Email field is not, so submit sends nothing.
        assertTrue(target.events.isEmpty());
    }

    @Test
    public void buttonAndImageOpenTheirModuleOrSendTheirActionAndFormUpdatesAreForwarded() throws Exception {
        start();
        Recorder target = target();
        // Field 9 is the About us button.
        field(9).performClick();
        // the About us page is pushed on the Contact tab's stack, under the field's Title
        ModuleController about = (ModuleController) ModuleManager.getInstance().findModule(5, form);
        ModuleController contact = (ModuleController) ModuleManager.getInstance().getModule(4, app.get());
        assertSame(about, contact.navigationController.getTopViewController());
        assertEquals("About us", about.getTabInfo().getTitle());
        // The form's target also gets an Action event whose data is the string "ShowDetails", so
        // payload() can't be used on it.
        assertEquals("Action", target.events.get(0)[0]);
        assertEquals("ShowDetails", target.events.get(0)[1]);

        // the Image's Action names its module (the Contact page)
        Recorder page = new Recorder();
        // Registered as module 4, this module is what the image's Action reaches, and it records
        // into page.
        com.selbelix.engine.modules.LinearViewModule named = new com.selbelix.engine.modules.LinearViewModule(app.get()) {
            @Override
            public void onEvent(String event, Object data, ModuleNode sender) {
                page.onEvent(event, data, sender);
            }
        };
        ModuleData data = new ModuleData();
        data.id = 4;
        named.setModuleData(data);
        ModuleManager.getInstance().register(named);
        field(8).performClick();
        // The image sends Reload to module 4, and the target still holds only the button's event.
        assertEquals("Reload", page.events.get(0)[1]);
        assertEquals(1, target.events.size());

        // a FormUpdate goes on to the form's target, but not back to the target that sent it
        EventPayload update = new EventPayload();
        // Sent to the form from page, the same update object reaches the target with the form as
        // sender; sent from target itself, it is not echoed back, so the count stays 2.
        ModuleManager.getInstance().sendEvent("FormUpdate", update, page, form);
        assertSame(update, target.events.get(1)[1]);
        assertSame(form, target.events.get(1)[2]);
        ModuleManager.getInstance().sendEvent("FormUpdate", update, target, form);
        assertEquals(2, target.events.size());
    }
}
