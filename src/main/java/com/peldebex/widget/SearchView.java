/*
 * A layout that wraps a Spinner of labeled choices, a text field and an arrow view that opens the
 * spinner, and reports the chosen Selection together with the typed word. onFinishInflate finds
 * the three children by id and wires their listeners, so it must have run before getSelection or
 * setSelections is used. setSelections fills the spinner with labels and keeps the Selection
 * objects in a list in the same order, so one spinner position indexes both. A selection change
 * calls selectedListener and then onChange; each text edit goes to textWatcher and then to
 * onChange with the current selection.
 */
package com.peldebex.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;

/**
 * 搜索文本组件
 */
public class SearchView extends LinearLayout {

    /**
     * Pairs a value of the caller's choosing with the label shown in the spinner.
     */
    public static class Selection<V> {
        public V value;
        public String label;

        public Selection(V value, String label) {
            this.value = value;
            this.label = label;
        }
    }

    @FunctionalInterface
    public interface OnSearchChangeListener<V> {
        void onChange(Selection<V> selection, int index, String word);
    }

    @FunctionalInterface
    public interface OnSelectedListener<V> {
        void onSelected(Selection<V> selection, int index);
    }

    private Spinner spinner;
    private EditText etWord;
    private TextView tvArrow;
    /**
     * Kept parallel to the adapter's items: the entry at index i is the Selection whose label sits
     * at spinner position i.
     */
    private ArrayList<Selection> selections = new ArrayList<>();

    public SearchView(Context context) {
        this(context, null);
    }

    public SearchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Callbacks that callers assign directly; null means no callback. Each one is read when its
     * event fires, so it can be swapped at any time.
     */
    public OnSelectedListener selectedListener = null;
    public OnSearchChangeListener onChange = null;
    public TextWatcher textWatcher = null;

    /**
     * Returns null when nothing is selected (position -1) or when the position is past the list.
     * The cast to Selection<V> is unchecked, so V is whatever type the caller assumes.
     */
    public <V> Selection<V> getSelection() {
        int i = spinner.getSelectedItemPosition();
        return i == -1 || i >= selections.size() ? null : selections.get(i);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        spinner = findViewById(ViewIds.spinner);
        etWord = findViewById(ViewIds.etWord);
        tvArrow = findViewById(ViewIds.tvArrow);
        // The adapter starts empty; setSelections casts it back to ArrayAdapter to fill it.
        spinner.setAdapter(new ArrayAdapter(getContext(), android.R.layout.simple_spinner_dropdown_item));
        tvArrow.setOnClickListener(v -> {
            spinner.performClick();
        });
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (selectedListener != null) {
                    // The position indexes selections because the spinner's items were added from
                    // the same items in the same order.
                    selectedListener.onSelected(selections.get(position), position);
                }
                if (onChange != null) {
                    Selection<?> selection = selections.get(position);
                    onChange.onChange(selection, position,
                            etWord.getText().toString());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                if (selectedListener != null) {
                    selectedListener.onSelected(null, -1);
                }
                if (onChange != null) {
                    onChange.onChange(null, -1, etWord.getText().toString());
                }
            }
        });
        // The user's textWatcher is called from this wrapper rather than registered on the field,
        // so replacing the field value takes effect at once, and in afterTextChanged onChange
        // fires after it.
        etWord.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (SearchView.this.textWatcher != null) {
                    SearchView.this.textWatcher.onTextChanged(s, start, before, count);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (SearchView.this.textWatcher != null) {
                    SearchView.this.textWatcher.beforeTextChanged(s, start, count, after);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (SearchView.this.textWatcher != null) {
                    SearchView.this.textWatcher.afterTextChanged(s);
                }
                if (onChange != null) {
                    Selection<?> selection = getSelection();
                    onChange.onChange(selection, spinner.getSelectedItemPosition(),
                            etWord.getText().toString());
                }
            }
        });
    }

    /**
     * Replaces the spinner items with the labels in iteration order, then replaces the kept list
     * with the same items. An empty collection leaves both empty, after which getSelection returns
     * null.
     */
    public <V> void setSelections(Collection<Selection<V>> items) {
        ArrayAdapter adapter = (ArrayAdapter) spinner.getAdapter();
        adapter.clear();
        ArrayList<String> strings = new ArrayList<>();
        for (Selection<V> item : items) {
            strings.add(item.label);
        }
        adapter.addAll(strings);
        selections.clear();
        selections.addAll(items);
    }
}
