package com.selbelix.engine;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The app's dialog fragment base: a subclass builds its dialog in createDialog, its content view
 * in onCreateContentView and onContentViewCreated, and hears the dialog's show in onShow.
 */
public abstract class BaseDialogFragment extends DialogFragment implements DialogInterface.OnShowListener
{
    private String title = null;

    private Bundle savedState = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        savedState = savedInstanceState;
        Dialog dialog = createDialog(getActivity());
        if (title != null)
            dialog.setTitle(title);
        dialog.setOnShowListener(this);
        return dialog;
    }

    public abstract Dialog createDialog(Context context);

    public abstract View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public void onContentViewCreated(View view, Bundle savedInstanceState)
    {
    }

    /**
     * Inflates the content view and lets the subclass set it up.
     */
    public View createContentView(Context context)
    {
        View view = onCreateContentView(LayoutInflater.from(context), null, savedState);
        onContentViewCreated(view, savedState);
        return view;
    }

    /**
     * The title that the dialog gets once createDialog has made it.
     */
    public void setTitle(String title)
    {
        this.title = title;
    }

    public void hideKeyboard(View view)
    {
        ModuleController.hideKeyboard(view);
    }

    @Override
    public void onShow(DialogInterface dialog)
    {
    }
}
