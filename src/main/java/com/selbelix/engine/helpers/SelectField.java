package com.selbelix.engine.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * A select: shows the chosen option's title, or the placeholder while none is chosen, and lists
 * the options to pick from when tapped. An option is a string, or a map with Value and Title (the
 * title defaults to the value). A value asked for before its option is there is chosen once the
 * options bring it. The listener hears every change of the chosen value.
 */
public class SelectField extends TextView implements View.OnClickListener, DialogInterface.OnClickListener {

    public interface SelectionListener {
        void onSelectionChanged(SelectField field);
    }

    public SelectionListener selectionListener;

    private List<Object> options = new ArrayList<Object>();
    private int selected = -1;
    private String wanted;
    private String title;

    public SelectField(Context context) {
        super(context);
        setGravity(Gravity.CENTER_VERTICAL);
        setTextColor(Color.BLACK);
        setHintTextColor(Color.GRAY);
        setOnClickListener(this);
    }

    public void setPlaceholderLabel(String label) {
        setHint(label);
    }

    /** Options given as one comma-separated string. */
    public void initFromString(String title, String values, String defValue) {
        initFromList(title, new ArrayList<Object>(Arrays.asList((Object[]) values.split("\\s*,\\s*"))), defValue);
    }

    public void initFromList(String title, ArrayList<Object> values, String defValue) {
        this.title = title;
        wanted = defValue;
        options = values != null ? values : new ArrayList<Object>();
        selected = indexOf(wanted);
        refresh();
    }

    public void setOptions(ArrayList<Object> values) {
        String old = getValue();
        options = values != null ? values : new ArrayList<Object>();
        selected = indexOf(wanted != null ? wanted : old);
        changed(old);
    }

    public void selectValue(String value) {
        String old = getValue();
        wanted = value;
        selected = indexOf(value);
        changed(old);
    }

    public String getValue() {
        return selected >= 0 ? valueOf(options.get(selected)) : null;
    }

    private void changed(String old) {
        refresh();
        String value = getValue();
        if ((value == null ? old != null : !value.equals(old)) && selectionListener != null) {
            selectionListener.onSelectionChanged(this);
        }
    }

    private void refresh() {
        setText(selected >= 0 ? titleOf(options.get(selected)) : null);
    }

    private int indexOf(String value) {
        for (int i = 0; value != null && i < options.size(); i++) {
            if (value.equals(valueOf(options.get(i)))) return i;
        }
        return -1;
    }

    private static String valueOf(Object option) {
        HashMap<String, Object> map = TypeConverter.asMap(option);
        return map != null ? TypeConverter.asString(map.get("Value")) : TypeConverter.asString(option);
    }

    private static String titleOf(Object option) {
        HashMap<String, Object> map = TypeConverter.asMap(option);
        String title = map != null ? TypeConverter.asString(map.get("Title")) : null;
        return title != null ? title : valueOf(option);
    }

    @Override
    public void onClick(View view) {
        String[] titles = new String[options.size()];
        for (int i = 0; i < titles.length; i++) titles[i] = titleOf(options.get(i));
        new AlertDialog.Builder(getContext()).setTitle(title).setSingleChoiceItems(titles, selected, this).show();
    }

    /** An option picked in the list. */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        selectValue(valueOf(options.get(which)));
    }
}
