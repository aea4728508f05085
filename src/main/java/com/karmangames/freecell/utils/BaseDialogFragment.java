/*
 * Gives layout-based dialog screens a shared rootView field and a helper that fills a spinner from
 * a string array, hooking the fragment up as the spinner's selection listener when it implements
 * that interface.
 */
package com.karmangames.freecell.utils;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

/** Base of the screens built from layouts; keeps the inflated root view across view creations. */
public class BaseDialogFragment extends DialogFragment {
    protected View rootView;

    /** Fills the spinner with the entries; selections go to this fragment when it listens for them. */
    protected void setSpinnerEntries(int spinnerId, String[] entries) {
        // rootView must already hold the inflated layout, or this lookup fails with a null
        // pointer.
        Spinner spinner = rootView.findViewById(spinnerId);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(rootView.getContext(), android.R.layout.simple_spinner_item, entries);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        if (this instanceof AdapterView.OnItemSelectedListener) {
            spinner.setOnItemSelectedListener((AdapterView.OnItemSelectedListener) this);
        }
    }
}
