/*
 * A dialog listing Country.ALL ("name +code" per row) under an optional title. A tap hands the
 * country to the listener and closes the dialog.
 */
package com.peldebex.widget.country;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * title and listener are plain fields, not fragment arguments. When the system rebuilds the
 * fragment, the new instance starts with both null until setListener is called again.
 */
public class CountryPicker extends DialogFragment {
    private String title;
    private OnCountrySelectedListener listener;

    public static CountryPicker newInstance(String title, OnCountrySelectedListener listener) {
        CountryPicker picker = new CountryPicker();
        picker.title = title;
        picker.listener = listener;
        return picker;
    }

    public void setListener(OnCountrySelectedListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Each row shows Country.toString, that is "name +code".
        ArrayAdapter<Country> adapter = new ArrayAdapter<>(requireContext(),
                android.R.layout.simple_list_item_1, Country.ALL);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setAdapter(adapter, (dialog, which) -> {
                    // which is the tapped row's position, and it indexes Country.ALL directly
                    // because the adapter was built from that same array.
                    if (listener != null) listener.onCountrySelected(Country.ALL[which]);
                    dialog.dismiss();
                });
        // With a null title the dialog has no title bar.
        if (title != null) builder.setTitle(title);
        return builder.create();
    }
}
