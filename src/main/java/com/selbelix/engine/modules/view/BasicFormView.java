/*
 * Builds a vertical form from the module's Fields list, one horizontal line per entry, creating
 * text, password, select, switch, button, image, label or submit views whose ids are the field
 * index plus 10000. Values are read back through those ids, gathered by Name, validated, and sent
 * as a FormUpdate event to the module's target. Submit first saves fields marked Persistency to
 * shared storage. Fields with DependsOnField are re-resolved and shown or hidden when the field
 * they depend on changes, and remote option lists arrive via onConfigLoaded. initModule must run
 * before anything else, since it creates the map and lists every other method indexes by field
 * position.
 */
package com.selbelix.engine.modules.view;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.selbelix.engine.SubmitHandler;
import com.selbelix.engine.asset.AssetImageView;
import com.selbelix.engine.asset.ConfigCallback;
import com.selbelix.engine.asset.AssetLoader;
import com.selbelix.engine.cart.CartSession;
import com.selbelix.engine.cart.model.EventPayload;
import com.selbelix.engine.fonts.FontManager;
import com.selbelix.engine.helpers.DisplayUtils;
import com.selbelix.engine.helpers.HintEditText;
import com.selbelix.engine.helpers.InputValidator;
import com.selbelix.engine.helpers.MessageHelper;
import com.selbelix.engine.helpers.SelectField;
import com.selbelix.engine.helpers.TypeConverter;
import com.selbelix.engine.helpers.ValueHolder;
import com.selbelix.engine.modules.LinearViewModule;
import com.selbelix.engine.modules.ModuleManager;
import com.selbelix.engine.modules.ModuleNode;
import com.selbelix.engine.core.PersistentStorageFactory;
import com.selbelix.engine.core.providers.PersistentStorageProvider.StorageScope;
import com.selbelix.engine.widget.CrystalButton;
import com.wix.touch.visualizer.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Implements ConfigCallback to receive option lists loaded for fields with ValuesUrl, and
 * SelectField.SelectionListener so select changes drive dependency updates and optional change
 * reports.
 */
public class BasicFormView extends LinearViewModule implements ConfigCallback, SelectField.SelectionListener {
    /**
     * Maps a field map's toString form to its position in Fields; filled in buildFields and
     * refreshed when updateDependentFields rebuilds a line. Two field maps with equal contents
     * share one key, so the later index is the one kept.
     */
    private HashMap<String, Integer> lineIdToIndex;
    /**
     * One entry per Fields entry, in Fields order: the horizontal line built for that field, or
     * null where the entry is not a map. Hidden checks and validation read each line's visibility
     * from here.
     */
    protected ArrayList<ViewGroup> fieldContainers;
    /**
     * Per-index config maps stored by onConfigLoaded; a slot stays null until a ValuesUrl load for
     * that index succeeds. resolveDependentField reads DependedFields from these maps.
     */
    protected ArrayList<HashMap<String, Object>> resolvedFieldMaps;
    /**
     * Indexes that at least one other field names in DependsOnField; onDependencyChanged ignores
     * changes at any other index.
     */
    protected HashSet<Integer> dependentFieldIndexes;
    protected int fieldPadding;
    /**
     * Set from the ReportFormChanges param; when true, each select change also sends a FormUpdate
     * with cause Change.
     */
    protected boolean reportChanges;

    public BasicFormView(Context context) {
        super(context);
    }

    public BasicFormView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BasicFormView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * A field with no recorded index, or an index outside fieldContainers, counts as visible; only
     * a null container or one set to GONE counts as hidden.
     */
    private boolean isFieldHidden(HashMap<String, Object> field) {
        int index = lineIdToIndex.containsKey(getLineId(field)) ? lineIdToIndex.get(getLineId(field)) : -1;
        if (index > -1 && index < fieldContainers.size()) {
            View container = fieldContainers.get(index);
            if (container == null || container.getVisibility() == View.GONE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Identifies a field's line by the string form of the field map.
     */
    private String getLineId(HashMap<String, Object> field) {
        String lineId = field.toString();
        // The id is the full map contents, so a map whose entries differ in any way gets a
        // different id than the one stored in lineIdToIndex.
        Log.i("BasicFormView", "getLineIdForField returning: " + lineId);
        return lineId;
    }

    private void createSwitchField(final HashMap<String, Object> field, final int index, LinearLayout container) {
        String label = (String) field.get("Label");

        if (label != null) {
            TextView labelView = createLabel(field);
            LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            container.addView(labelView, lp);
        }


        Switch s = new Switch(getContext());
        // Field views get the field index offset by 10000 as id
        s.setId(index + 10000);

        container.addView(s, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.65f));

        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        container.setPadding(fieldPadding, pad, fieldPadding, pad);
        container.setVerticalGravity(Gravity.CENTER_VERTICAL);

        // Default to true
        s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                onDependencyChanged(index);
            }
        });
        // A new Switch starts unchecked, so setChecked(true) fires the listener above and calls
        // onDependencyChanged for this index right away.
        s.setChecked(true);

        String persistency = (String) field.get("Persistency");
        // A stored value replaces the default; any stored string other than "true" leaves the
        // switch off.
        if (persistency != null) {
            String storedValue = loadPersistentValue(field, index);
            if (storedValue != null) {
                s.setChecked(storedValue.equals("true"));
            }
        }
    }


    /**
     * Uses the module's Title color, black when unset, at 15sp; a missing Label gives empty text.
     */
    TextView createLabel(HashMap<String, Object> field) {
        TextView tv = new TextView(getContext());
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        tv.setTextColor(getModuleData().getColor("Title", Color.BLACK));
        tv.setText((String) field.get("Label"));

        return tv;
    }

    /**
     * Reads the live value from the view with id index + 10000. Returns null when the type is
     * missing, the view does not exist, or the type carries no value (Submit, Button, Image,
     * Label); text, password and select fields give "" instead of null, and switches give "true"
     * or "false".
     */
    String readFieldValue(final HashMap<String, Object> field, int index) {
        String fieldType = (String) field.get("Type");
        if (fieldType == null) return null;
        View fieldView = findViewById(index + 10000);
        if (fieldView == null) return null;


        String fieldValue = null;

        // Text fields are built as HintEditText and password fields as plain EditText, so both
        // view classes are checked here.
        if (fieldType.equals("Text") || fieldType.equals("Password")) {
            if (fieldView instanceof EditText) {
                EditText fv = (EditText) fieldView;
                fieldValue = fv.getText().toString();
            } else if (fieldView instanceof HintEditText) {
                HintEditText fv = (HintEditText) fieldView;
                fieldValue = fv.getText();
            }
            if (fieldValue == null)
                fieldValue = "";
        } else if (fieldType.equals("Select")) {
            // The cast assumes the view at this id was built by createSelectField for the same
            // index.
            SelectField fv = (SelectField) fieldView;
            fieldValue = fv.getValue();
            if (fieldValue == null)
                fieldValue = "";
        } else if (fieldType.equals("Switch")) {
            Switch s = (Switch) fieldView;
            if (s.isChecked())
                fieldValue = "true";
            else
                fieldValue = "false";
        }

        return fieldValue;
    }

    /**
     * Use dependent field index to recalculate only its dependencies
     */
    void onDependencyChanged(int dependentFieldIndex) {
        // Indexes that no other field depends on are skipped, so ordinary changes do no rebuild
        // work.
        if (dependentFieldIndexes.contains(dependentFieldIndex)) {
            ArrayList<Object> fields = TypeConverter.asList(getModuleData().params.get("Fields"));
            if (fields != null) {
                // getListItem returns null for an out-of-range index, so an id that maps outside
                // Fields stops here.
                HashMap<String, Object> field = TypeConverter.asMap(getListItem(fields, dependentFieldIndex));
                if (field != null) {
                    updateDependentFields(field, dependentFieldIndex);
                }
            }
        }
    }

    /**
     * Persistent values are saved before the update is sent, so they are stored even when
     * validation then fails and no event goes out; the submit handler is notified in either case.
     */
    void onSubmitClick(View view) {
        savePersistentFields();
        sendFormUpdate("Submit");
        SubmitHandler.onFormSubmitted(this);
    }

    @Override
    public void onSelectionChanged(SelectField field) {
        // Select views carry id index + 10000, so subtracting 10000 recovers the field index, e.g.
        // id 10003 gives field 3.
        onDependencyChanged(field.getId() - 10000);

        if(reportChanges) {
            sendFormUpdate("Change");
        }
    }

    /**
     * Does nothing when no target module is set or its reference has been cleared. Otherwise
     * gathers visible named values, validates them, and either shows the first collected error
     * (the generic invalid-input string when none was recorded) or sends FormUpdate with Type
     * Update, Value as the name-to-value map and Cause when given.
     */
    void sendFormUpdate(String updateCause) {
        ModuleNode targetModule = null;
        if (getModuleData().targetModule != null)
            targetModule = getModuleData().targetModule.get();
        if (targetModule != null) {
            HashMap<String, Object> fieldValues = getFieldValues();

            ArrayList<String> errors = new ArrayList<String>();

            if (!validateFields(fieldValues, errors)) {
                String defaultError = getResources().getString(R.string.invalid_input);

                MessageHelper.showMessage(errors.size() > 0 ? errors.get(0) : defaultError, null);
            } else {
                EventPayload data = new EventPayload();
                data.values.put("Type", "Update");
                data.values.put("Value", fieldValues);
                if (updateCause != null)
                    data.values.put("Cause", updateCause);

                ModuleManager.getInstance().sendEvent("FormUpdate", data, this, targetModule);
            }
        }
    }

    @Override
    public void onEvent(String eventName, Object data, ModuleNode emitter) {
        if (eventName.equals("FormUpdate")) {
            ModuleNode targetModule = null;
            if (getModuleData().targetModule != null)
                targetModule = getModuleData().targetModule.get();
            if ((emitter == null || !emitter.equals(targetModule)) && targetModule != null) {
                ModuleManager.getInstance().sendEvent("FormUpdate", data, this, targetModule);
            }
        } else if (eventName.equals("LogoutEvent")) {
            clearUntilLogoutValues("Logout");
        }
    }

    /**
     * Replaces the options of the select view at this index; ignored when the index is out of
     * range, the view is absent, or the raw Fields entry's Type is not Select, even if a resolved
     * override would make it one.
     */
    void setSelectOptions(ArrayList<Object> options, int index) {
        // Try to find the field
        ArrayList<Object> fields = TypeConverter.asList(getModuleData().params.get("Fields"));
        if (fields != null) {

            HashMap<String, Object> field = TypeConverter.asMap(getListItem(fields, index));
            if (field != null) {

                // Search for the select option to set the values
                View view = findViewById(index + 10000);

                if (view != null) {
                    String fieldType = (String) field.get("Type");
                    if (fieldType != null && fieldType.equals("Select")) {
                        SelectField sf = (SelectField) view;
                        sf.setOptions(options);
                    }
                }
            }
        }
    }

    /**
     * Builds a full-width HintEditText with the label as its hint. FloatingText and Border default
     * to -1 and are then left at the widget's own colors; since -1 is the int for opaque white, an
     * explicit white is treated as unset too.
     */
    void createTextField(final HashMap<String, Object> field, int index, LinearLayout container) {
        HintEditText v = new HintEditText(this.getContext());
        container.addView(v, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        int floatingTextColor = getModuleData().getColor("FloatingText", -1);
        if (floatingTextColor != -1) {
            v.setMinimizedHintColor(floatingTextColor);
        }
        int focusTextColor = getModuleData().getColor("Border", -1);
        if (focusTextColor != -1) {
            v.setEditTextFocusColor(focusTextColor);
        }

        String label = (String) field.get("Label");
        v.setHint(label);

        EditText editText = v.getEditText();
        // The id goes on the HintEditText wrapper, not on the inner EditText returned by
        // getEditText.
        v.setId(index + 10000);

        editText.setSingleLine(true);
        editText.setMaxLines(1);
        editText.setHorizontallyScrolling(true);
        // With single-line input, IME_ACTION_NEXT shows a next key that moves focus on instead of
        // inserting a newline.
        editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        String validation = (String) field.get("Validation");
        // Only Email, Phone, Number and Zipcode change the keyboard type; any other Validation
        // keeps the default input type. Of these, only Email is checked later in validateValue.
        if (validation != null) {
            if (validation.equals("Email")) {
                editText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
            } else if (validation.equals("Phone"))
                editText.setInputType(InputType.TYPE_CLASS_PHONE);
            else if (validation.equals("Number"))
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            else if (validation.equals("Zipcode"))
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
        }

        String persistency = (String) field.get("Persistency");
        if (persistency != null) {
            String storedValue = loadPersistentValue(field, index);
            if (storedValue != null) {
                v.setText(storedValue);
            }
        }
    }

    /**
     * Writes a value into the field view at index + 10000 with the same type dispatch as
     * readFieldValue. A null value clears text fields, is passed as is to selectValue, and turns a
     * switch off because only "true" means checked.
     */
    void applyFieldValue(final HashMap<String, Object> field, int index, final String value) {
        String fieldType = (String) field.get("Type");
        if (fieldType == null) return;
        View fieldView = findViewById(index + 10000);
        if (fieldView == null) return;

        if (fieldType.equals("Text") || fieldType.equals("Password")) {
            if (fieldView instanceof EditText) {
                EditText fv = (EditText) fieldView;
                fv.setText(value);
            } else if (fieldView instanceof HintEditText) {
                HintEditText fv = (HintEditText) fieldView;
                fv.setText(value);
            }
        } else if (fieldType.equals("Select")) {
            Log.i("Persistent", "Updating value for SelectField: " + value);
            SelectField fv = (SelectField) fieldView;
            fv.selectValue(value);
        } else if (fieldType.equals("Switch")) {
            boolean newValue = "true".equals(value);
            Switch s = (Switch) fieldView;
            // The switch is only set, and so only fires its dependency listener, when the new
            // state differs from the current one.
            if (s.isChecked() != newValue) {
                s.setChecked(newValue);
            }
        }

    }

    @Override
    public void onConfigLoaded(HashMap<String, Object> config, Object token) {
        if (config == null || token == null)
            return;
        if (!(token instanceof Integer))
            return;
        int index = (Integer) token;
        resolvedFieldMaps.set(index, config);
        setSelectOptions(TypeConverter.asList(config.get("Values")), index);
    }

    @Override
    public void onConfigFailed(Throwable throwable, Object token) {
        // Failed loads are ignored
    }

    /**
     * Only visible fields whose Validation is Email are checked; hidden fields (GONE or null
     * container) and every other rule pass. index must be a valid position in fieldContainers.
     */
    boolean validateValue(final String fieldValue, final HashMap<String, Object> field, int index, ValueHolder<String> validationError) {
        // Validate field if not hidden
        ViewGroup fieldContainer = fieldContainers.get(index);
        boolean fieldValid = true;

        // Check field visibility
        if (fieldContainer != null && fieldContainer.getVisibility() != View.GONE) {
            String validation = (String) field.get("Validation");

            Log.i("BasicFormView", "Validation: " + validation + " for field: " + field.toString());
            if (validation != null && validation.equals("Email")) {
                fieldValid = InputValidator.validateEmail(fieldValue, validationError);
            }
        }

        return fieldValid;
    }

    /**
     * Checks every named field against values; a field absent from values is validated with a null
     * value. retValue turns false on any failure, while errors gets only the messages the
     * validator supplied, in Fields order, so sendFormUpdate shows the earliest one.
     */
    boolean validateFields(HashMap<String, Object> values, ArrayList<String> errors) {
        if (errors != null)
            errors.clear();
        // Get field definitions
        boolean retValue = true;

        ArrayList<Object> fields = TypeConverter.asList(getModuleData().params.get("Fields"));
        if (fields != null) {

            for (int i = 0; i < fields.size(); i++) {
                HashMap<String, Object> field = TypeConverter.asMap(fields.get(i));

                if (field != null) {

                    String fieldName = TypeConverter.asString(field.get("Name"));
                    if (fieldName == null)
                        continue;
                    String fieldValue = (String) values.get(fieldName);

                    ValueHolder<String> errorHolder = new ValueHolder<String>(null);
                    boolean fieldValid = validateValue(fieldValue, field, i, errorHolder);
                    if (!fieldValid) {
                        if (errorHolder.value != null && errors != null)
                            errors.add(errorHolder.value);
                        retValue = false;
                    }
                }
            }
        }

        return retValue;
    }

    /**
     * Finds a field's line by the map's contents; returns null for a map not recorded in
     * lineIdToIndex or an index past the list.
     */
    public ViewGroup getFieldContainer(HashMap<String, Object> field) {
        Integer lineIndex = lineIdToIndex.get(getLineId(field));
        if (lineIndex != null) {
            int index = lineIndex;
            if (index >= 0 && index < fieldContainers.size())
                return fieldContainers.get(index);
        }

        return null;
    }

    /**
     * Bounds-checked get: any index below 0 or at or beyond the size gives null instead of
     * throwing, e.g. index 3 on a 3-item list.
     */
    Object getListItem(ArrayList<?> arr, int index) {
        if (index < 0 || index >= arr.size())
            return null;
        return arr.get(index);
    }

    /**
     * Builds the key from module id and field Name, e.g. module 42 and name Email give
     * BasicFormView_42_Email. index does not enter the key, so two fields with the same Name in
     * one module share one stored value; a missing Name is formatted as the text null. Locale.US
     * keeps the %d digits ASCII.
     */
    String getPersistencyKey(final HashMap<String, Object> field, int index) {
        int moduleId = getModuleData().id;
        String name = (String) field.get("Name");
        return String.format(Locale.US, "%s_%d_%s", "BasicFormView", moduleId, name);
    }

    /**
     * Saves the current value of each field with any Persistency setting, skipping fields whose
     * view is missing or whose type carries no value, and fields isFieldDisabled reports as
     * disabled. Hidden fields are saved as well.
     */
    void savePersistentFields() {
        ArrayList<Object> fields = TypeConverter.asList(getModuleData().params.get("Fields"));
        if (fields != null) {

            for (int i = 0; i < fields.size(); i++) {
                HashMap<String, Object> field = TypeConverter.asMap(fields.get(i));
                if (field != null) {
                    String persistency = (String) field.get("Persistency");
                    if (persistency == null) continue;
                    String fieldValue = readFieldValue(field, i);
                    if (fieldValue != null && !isFieldDisabled(field)) {
                        Log.i("Persistency", "Saving persistent value for field: " + field.toString());
                        savePersistentValue(field, i, fieldValue);
                    }
                }
            }
        }
    }

    /**
     * Recovers the field index from the clicked view's id and runs that field's configured action;
     * Button and Image fields call this on click.
     */
    void onFieldAction(View view) {
        ArrayList<Object> fields = TypeConverter.asList(getModuleData().params.get("Fields"));
        if (fields != null) {
            int index = view.getId() - 10000;
            HashMap<String, Object> field = TypeConverter.asMap(getListItem(fields, index));
            if (field != null)
                handleFieldAction(field, index);
        }
    }

    /**
     * Removes stored values only for fields with Persistency UntilLogout and only when the event
     * name is Logout; other persistency settings survive logout, and the views keep their current
     * contents.
     */
    void clearUntilLogoutValues(String eventName) {
        ArrayList<Object> fields = TypeConverter.asList(getModuleData().params.get("Fields"));
        if (fields != null) {

            for (int i = 0; i < fields.size(); i++) {
                HashMap<String, Object> field = TypeConverter.asMap(fields.get(i));
                if (field != null) {
                    String persistency = (String) field.get("Persistency");
                    if (persistency != null &&
                            persistency.equals("UntilLogout") &&
                            eventName.equals("Logout")) {
                        clearPersistentValue(field, i);
                    }
                }
            }
        }
    }

    /**
     * The label takes 0.35 weight and the masked EditText 0.65 on the same line; the label is
     * added even when Label is absent.
     */
    void createPasswordField(final HashMap<String, Object> field, int index, LinearLayout container) {
        TextView labelView = createLabel(field);

        container.addView(labelView, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.35f));
        EditText v = new EditText(getContext());
        v.setId(index + 10000);
        v.setSingleLine();
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        v.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        // The password variation plus the transformation method hide the typed characters on
        // screen.
        v.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        v.setTransformationMethod(PasswordTransformationMethod.getInstance());
        container.addView(v, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.65f));

        String persistency = (String) field.get("Persistency");
        if (persistency != null) {
            String storedValue = loadPersistentValue(field, index);
            if (storedValue != null) {
                v.setText(storedValue);
            }
        }
    }

    /**
     * loadPersistentValue and clearPersistentValue use the same key builder and Shared scope, so
     * all three must change together to keep finding the same entry.
     */
    void savePersistentValue(final HashMap<String, Object> field, int index, String value) {
        String key = getPersistencyKey(field, index);
        if (key != null)
            PersistentStorageFactory.getInstance().put(value, key, String.class, StorageScope.Shared);
    }

    @Override
    public void initModule() {
        lineIdToIndex = new HashMap<String, Integer>();
        getModuleData().isForm = true;

        setOrientation(LinearLayout.VERTICAL);

        fieldPadding = DisplayUtils.dpToPx(10);

        setBackgroundDrawable(getModuleData().getDrawable("Background", -1));

        //Report Changes default value
        reportChanges = false;
        Boolean reportChangesObj = TypeConverter.asBoolean(getModuleData().params.get("ReportFormChanges"));
        // Only a true result enables reporting; a missing value leaves it off.
        if(reportChangesObj != null && reportChangesObj) {
            reportChanges = true;
        }

        // Build fields -> build line to index map
        buildFields();

        // Subscribing makes onEvent receive LogoutEvent and clear UntilLogout values.
        ModuleManager.getInstance().subscribe("LogoutEvent", this);
    }

    /**
     * Each field map gets a horizontal line added to this view before its content is created. A
     * field with DependsOnField is drawn only if resolveDependentField succeeds; otherwise its
     * line stays empty until updateDependentFields fills it.
     */
    void buildFields() {
        // fieldContainers and resolvedFieldMaps get exactly one entry per Fields entry, in Fields
        // order, whether or not the field is drawn; an entry that is not a field map gets null.
        fieldContainers = new ArrayList<ViewGroup>();
        resolvedFieldMaps = new ArrayList<HashMap<String, Object>>();
        dependentFieldIndexes = new HashSet<Integer>();

        ArrayList<Object> fields = TypeConverter.asList(getModuleData().params.get("Fields"));
        if (fields != null) {

            for (int i = 0; i < fields.size(); i++) {
                HashMap<String, Object> field = TypeConverter.asMap(fields.get(i));
                if (field != null) {

                    // Create line
                    LinearLayout newLine = new LinearLayout(getContext());
                    newLine.setOrientation(LinearLayout.HORIZONTAL);
                    // Lines get half padding on top and none at the bottom; the switch, label and
                    // submit builders replace this padding.
                    newLine.setPadding(fieldPadding, fieldPadding / 2, fieldPadding, 0);
                    fieldContainers.add(newLine);

                    addView(newLine, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Set identifier to index
                    lineIdToIndex.put(getLineId(field), i);

                    Integer dependantField = TypeConverter.asInteger(field.get("DependsOnField"));
                    if (dependantField != null) {
                        // Registering the depended-on index lets onDependencyChanged react when
                        // that field changes.
                        dependentFieldIndexes.add(dependantField);

                        // Resolve field or skip draw if resolve fails
                        field = resolveDependentField(field, dependantField.intValue());
                        if (field == null) {
                            // The line was already added above, so only the resolved-map slot is
                            // filled here to keep both lists aligned with Fields.
                            resolvedFieldMaps.add(null);
                            continue;
                        }
                    }

                    createField(field, i, newLine);
                    // resolvedFieldMaps slots start null; only onConfigLoaded fills them.
                    resolvedFieldMaps.add(null);
                } else {
                    fieldContainers.add(null);
                    resolvedFieldMaps.add(null);
                }
            }
        }
    }

    /**
     * Removes the same shared-scope key loadPersistentValue reads, so the field shows its default
     * on its next build.
     */
    void clearPersistentValue(final HashMap<String, Object> field, int index) {
        String key = getPersistencyKey(field, index);
        if (key != null) {
            PersistentStorageFactory.getInstance().remove(key, StorageScope.Shared);
        }
    }

    /**
     * Full-width button whose click saves, validates and sends the form via onSubmitClick; falls
     * back to the submit string resource when Label is absent and to the default ButtonBackground
     * color when none is configured.
     */
    void createSubmitButton(final HashMap<String, Object> field, int index, LinearLayout container) {
        Button v = new Button(getContext());
        v.setId(index + 10000);
        String label = (String) field.get("Label");
        if (label == null) {
            label = getResources().getString(R.string.submit);
        }
        v.setText(label);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
        v.setTextColor(getModuleData().getColor("ButtonTitle", Color.WHITE));
        v.setBackgroundColor(getModuleData().getColor("ButtonBackground", 0xff666666));
        v.setGravity(Gravity.CENTER);
        v.setTypeface(FontManager.getInstance().getTypeface("System"));
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        v.setPadding(padding, padding, padding, padding);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSubmitClick(view);
            }
        });

        container.setPadding(fieldPadding, fieldPadding, fieldPadding, fieldPadding);

        container.addView(v, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Public and non-final, so subclasses can override it; a true result keeps a field out of
     * savePersistentFields and updateDependentFields.
     */
    public boolean isFieldDisabled(HashMap<String, Object> field) {
        // Fields are never disabled by default
        return false;
    }

    /**
     * Returns null when nothing is stored under the key; callers then keep their defaults.
     */
    String loadPersistentValue(final HashMap<String, Object> field, int index) {
        String key = getPersistencyKey(field, index);
        if (key == null) return null;
        return (String) PersistentStorageFactory.getInstance().get(key, String.class, StorageScope.Shared);
    }

    /**
     * The line is right-aligned with weight sum 1.0, so the button's 0.65 weight takes 65% of the
     * width on the right and the left 35% stays empty.
     */
    void createCrystalButton(final HashMap<String, Object> field, int index, LinearLayout container) {
        CrystalButton cb = new CrystalButton(getContext());
        cb.setId(index + 10000);
        cb.setText((String) field.get("Label"));
        cb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        cb.setTextColor(getModuleData().getColor("ButtonTitle", Color.WHITE));
        cb.setTintColor(getModuleData().getColor("ButtonBackground", 0xff666666));
        cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onFieldAction(view);
            }
        });
        container.setWeightSum(1.0f);
        container.setGravity(Gravity.RIGHT);
        container.addView(cb, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.65f));
    }

    @SuppressWarnings("unchecked")
    HashMap<String, Object> resolveDependentField(HashMap<String, Object> field, int index) {
        // Fail if dependent field is failed
        ArrayList<Object> dependentFields = TypeConverter.asList(getModuleData().params.get("Fields"));
        HashMap<String, Object> dependentField = TypeConverter.asMap(getListItem(dependentFields, index));
        if (dependentField == null) return null;
        String dependentValue = readFieldValue(dependentField, index);
        if (dependentValue == null) return null;

        // Extract overrides
        HashMap<String, Object> overrides = TypeConverter.asMap(field.get("DependsOverride"));
        String valuesKey = TypeConverter.asString(field.get("DependsOnValuesKey"));
        String valueKey = TypeConverter.asString(field.get("DependsOnValue"));
        if (overrides == null && valuesKey == null && valueKey == null) return null;

        // HashMap.clone is shallow, so nested lists and maps stay shared with the Fields entry;
        // put only replaces top-level keys in the copy.
        HashMap<String, Object> result = TypeConverter.asMap(field.clone());

        // Load depended Values if required
        if (valuesKey != null) {
            // Must be loaded
            HashMap<String, Object> dependentFieldMap = (HashMap<String, Object>) getListItem(resolvedFieldMaps, index);
            if (dependentFieldMap == null) return null;

            // Try to select value array by key
            HashMap<String, Object> dependedFields = TypeConverter.asMap(dependentFieldMap.get("DependedFields"));
            if (dependedFields == null) return null;

            HashMap<String, Object> targetValues = TypeConverter.asMap(dependedFields.get(valuesKey));
            if (targetValues == null) return null;

            // Try to select value array by value
            HashMap<String, Object> selectedValues = TypeConverter.asMap(targetValues.get(dependentValue));
            if (selectedValues == null) return null;

            // Try to extract value array
            ArrayList<Object> valuesArray = TypeConverter.asList(selectedValues.get("Values"));
            if (valuesArray == null) return null;

            result.put("Values", valuesArray);
        }

        // Filter by depends on value if available.
        if (valueKey != null && !valueKey.equals(dependentValue))
            return null;

        if (overrides != null) {
            // Try to extract values override
            HashMap<String, Object> valuesOverride = TypeConverter.asMap(overrides.get(dependentValue));
            // When overrides are given, a value with no entry in the override map hides the field
            // even if the earlier steps succeeded.
            if (valuesOverride == null) return null;

            // Apply overrides
            Set<String> keys = valuesOverride.keySet();
            for (String key : keys) {
                result.put(key, valuesOverride.get(key));
            }
        }

        return result;
    }

    /**
     * Loads ContentUrl with NoCache into a 32dp-high image on the right 0.65 of the line, behind
     * an optional 0.35 label; clicks run the field's action through onFieldAction.
     */
    void createImageField(final HashMap<String, Object> field, int index, LinearLayout container) {

        if (field.get("Label") != null) {
            TextView labelView = createLabel(field);
            container.addView(labelView, new LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.35f
            ));
        }

        AssetImageView aiv = new AssetImageView(getContext());
        aiv.setImageFromUrl((String) field.get("ContentUrl"), AssetLoader.CachePolicy.NoCache);
        aiv.setId(index + 10000);
        aiv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onFieldAction(view);
            }
        });
        container.setWeightSum(1.0f);
        container.setGravity(Gravity.RIGHT);
        container.addView(aiv, new LayoutParams(0, DisplayUtils.dpToPx(32), 0.65f));
    }

    /**
     * Revisits every enabled field whose DependsOnField equals index. On success the line is
     * shown; without DependsOnValue it is emptied and rebuilt from the resolved map, while with
     * DependsOnValue the existing views stay and createField only builds if the line is still
     * empty. On failure the line is hidden and its value cleared.
     */
    void updateDependentFields(HashMap<String, Object> field, int index) {
        ArrayList<Object> fields = TypeConverter.asList(getModuleData().params.get("Fields"));
        if (fields != null) {

            for (int i = 0; i < fields.size(); i++) {
                HashMap<String, Object> f = TypeConverter.asMap(fields.get(i));
                if (f == null)
                    continue;
                if (isFieldDisabled(f)) continue;

                Integer dependantField = TypeConverter.asInteger(f.get("DependsOnField"));
                if (dependantField == null || dependantField.intValue() != index)
                    continue;

                // Every field map got a line in buildFields, so this entry is a line rather than
                // null.
                ViewGroup fieldContainer = fieldContainers.get(i);
                String targetValue = (String) f.get("DependsOnValue");
                HashMap<String, Object> resolvedField = resolveDependentField(f, index);
                if (resolvedField != null) {
                    fieldContainer.setVisibility(View.VISIBLE);
                    if (targetValue == null) {
                        fieldContainer.removeAllViews();
                        // Re-records the raw map's id at this index before the line is rebuilt.
                        lineIdToIndex.put(getLineId(f), i);
                    }
                    createField(resolvedField, i, (LinearLayout) fieldContainer);
                } else {
                    //Clear depended fields value.
                    fieldContainer.setVisibility(View.GONE);
                    //Set field value to null
                    applyFieldValue(f, i, null);
                }
            }
        }
    }

    /**
     * Static text across the whole line, top-padded 24dp with no bottom padding; LabelTextAlign
     * accepts only Left, Right or Center, and anything else keeps the default gravity.
     */
    void createLabelField(final HashMap<String, Object> field, int index, LinearLayout container) {
        TextView v = new TextView(getContext());
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        v.setTextColor(getModuleData().getColor("Text", 0xff999999));

        String label = (String) field.get("Label");
        v.setText(label);
        container.setWeightSum(1.0f);
        container.addView(v, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        container.setPadding(fieldPadding, pad, fieldPadding, 0);
        container.setVerticalGravity(Gravity.CENTER_VERTICAL);

        String labelAlign = (String) field.get("LabelTextAlign");
        if (labelAlign != null) {
            if (labelAlign.equals("Left"))
                v.setGravity(Gravity.LEFT);
            else if (labelAlign.equals("Right"))
                v.setGravity(Gravity.RIGHT);
            else if (labelAlign.equals("Center"))
                v.setGravity(Gravity.CENTER_HORIZONTAL);
        }
    }

    /**
     * Two independent actions may both run: a Module id opens that module with the field's Title,
     * and an Action map with a Type sends an Action event carrying that type string. The event
     * goes to the Action's own Module when given, else to this form's target, and is sent with a
     * null target when neither resolves.
     */
    void handleFieldAction(HashMap<String, Object> field, int index) {
        // Check for open module
        Integer moduleId = TypeConverter.asInteger(field.get("Module"));
        HashMap<String, Object> action = TypeConverter.asMap(field.get("Action"));
        String title = (String) field.get("Title");

        if (moduleId != null)
            ModuleManager.getInstance().openModule(moduleId, this, true, title);

        if (action != null) {
            // Handle action
            String actionType = (String) action.get("Type");
            Integer targetModuleId = TypeConverter.asInteger(action.get("Module"));
            if (actionType != null) {
                ModuleNode targetModule = null;
                if (targetModuleId != null) {
                    targetModule = ModuleManager.getInstance().findModule(targetModuleId, this);
                } else if (getModuleData().targetModule != null) {
                    targetModule = getModuleData().targetModule.get();
                }

                ModuleManager.getInstance().sendEvent("Action", actionType, this, targetModule);
            }
        }
    }

    @SuppressWarnings("unchecked")
    void createSelectField(final HashMap<String, Object> field, final int index, LinearLayout container) {
        SelectField sf = new SelectField(getContext());

        Object values = field.get("Values");
        String defValue = null;
        String persistency = (String) field.get("Persistency");
        if (persistency != null)
            defValue = loadPersistentValue(field, index);

        String label = (String) field.get("Label");
        sf.setPlaceholderLabel(label);

        if (values != null && values instanceof String) {
            sf.initFromString((String) field.get("Label"), (String) values, defValue);
        } else {
            sf.initFromList((String) field.get("Label"), (ArrayList<Object>) values, defValue);
        }

        int selectContainerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, getResources().getDisplayMetrics());

        RelativeLayout selectContainer = new RelativeLayout(getContext());
        LinearLayout.LayoutParams selectContainerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, selectContainerHeight);
        selectContainerParams.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        selectContainerParams.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        selectContainer.setLayoutParams(selectContainerParams);

        RelativeLayout.LayoutParams selectParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        selectParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        selectParams.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        sf.setLayoutParams(selectParams);
        selectContainer.addView(sf);
        selectContainer.setBackgroundResource(R.drawable.form_field_bg);

        sf.setId(index + 10000);
        sf.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // Registering this form as listener routes each selection change to onSelectionChanged.
        sf.selectionListener = this;
        container.addView(selectContainer);
    }

    /**
     * Collects Name to value for each named, visible field with a readable value; hidden lines and
     * value-less types such as buttons are left out instead of sent empty, and a later field with
     * the same Name overwrites an earlier one. Returns null only when Fields is missing.
     */
    HashMap<String, Object> getFieldValues() {
        ArrayList<Object> fields = TypeConverter.asList(getModuleData().params.get("Fields"));
        if (fields == null)
            return null;

        HashMap<String, Object> result = new HashMap<String, Object>();
        for (int i = 0; i < fields.size(); i++) {
            HashMap<String, Object> field = TypeConverter.asMap(fields.get(i));
            if (field == null)
                continue;
            // Skip hidden field value
            if (isFieldHidden(field)) {
                continue;
            }

            String fieldName = (String) field.get("Name");
            if (fieldName == null) {
                continue;
            }
            String fieldValue = readFieldValue(field, i);
            if (fieldValue == null) continue;

            result.put(fieldName, fieldValue);
        }

        return result;
    }

    /**
     * Synchronized on this view. A line that already has children is left as is and logged, so a
     * repeated call for the same line never adds a second set of views. An unknown Type builds
     * nothing, but its ValuesUrl is still fetched.
     */
    synchronized void createField(final HashMap<String, Object> field, int index, LinearLayout container) {
        if (container.getChildCount() > 0) {
            Log.e("BasicFormView", "Create Field called for a populated line. " + field);
            return;
        }
        String fieldType = (String) field.get("Type");
        if (fieldType != null) {
            if (fieldType.equals("Text")) {
                createTextField(field, index, container);
            } else if (fieldType.equals("Password")) {
                createPasswordField(field, index, container);
            } else if (fieldType.equals("Submit")) {
                createSubmitButton(field, index, container);
            } else if (fieldType.equals("Button")) {
                createCrystalButton(field, index, container);
            } else if (fieldType.equals("Image")) {
                createImageField(field, index, container);
            } else if (fieldType.equals("Label")) {
                createLabelField(field, index, container);
            } else if (fieldType.equals("Select")) {
                createSelectField(field, index, container);
            } else if (fieldType.equals("Switch")) {
                createSwitchField(field, index, container);
            }

            // Loaded values arrive in onConfigLoaded with the field index as token. Only the
            // countries endpoints get app-instance-id and version appended.
            String valuesUrl = TypeConverter.asString(field.get("ValuesUrl"));
            if (valuesUrl != null) {
                if (valuesUrl.endsWith("countries") || valuesUrl.endsWith("countries-all")) {
                    valuesUrl += "?app-instance-id=" + CartSession.getInstance().getAppInstanceId() + "&version=1.0.0";
                }
                // The field index is the token onConfigLoaded uses to place the loaded config and
                // its options.
                AssetLoader.getInstance().fetchStream(valuesUrl, AssetLoader.CachePolicy.Cache, this, Integer.valueOf(index));
            }
        }
    }

    /**
     * Applies values by Name to each named field, skipping names missing from values or mapped to
     * null; values must be non-null and hold strings. It does not save or send updates, though
     * switch changes still fire their dependency listener.
     */
    void setFieldValues(HashMap<String, Object> values) {
        ArrayList<Object> fields = TypeConverter.asList(getModuleData().params.get("Fields"));
        if (fields == null)
            return;

        for (int i = 0; i < fields.size(); i++) {
            HashMap<String, Object> field = TypeConverter.asMap(fields.get(i));
            if (field == null)
                continue;

            String fieldName = (String) field.get("Name");

            if (fieldName == null)
                continue;
            String fieldVal = (String) values.get(fieldName);
            if (fieldVal != null) {
                applyFieldValue(field, i, fieldVal);
            }
        }
    }
}
