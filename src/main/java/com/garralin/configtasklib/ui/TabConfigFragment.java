/*
 * Builds one tab as a ScrollView with a row for each group in tab.groupInfos. Each row shows a
 * label on the left (the field's alias, starred when f_required is 1) and the tuban's value on the
 * right. Editable rows are recorded in inputs, with their starting text in savedTexts as the
 * baseline. save() compares each input's trimmed text with its baseline, converts it by the
 * field's declared type, writes it into the tuban and moves the baseline forward. onScrollChange
 * pads the bottom so that the last rows stay visible while the panel is open.
 */
package com.garralin.configtasklib.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garralin.configtasklib.config.bean.TabTaskInfo;
import com.garralin.configtasklib.config.bean.TaskTuban;
import com.garralin.configtasklib.config.fixtable.TaskFields;
import com.garralin.configtasklib.config.fixtable.TbTaskGroup;
import com.garralin.configtasklib.widget.scrollview.ScrollLayout;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One tab of a tuban's detail: each field of its groups as a name and a value, the value editable
 * where the group's f_code is 1, unless previewing. save() writes what was changed into the tuban.
 */
public class TabConfigFragment extends Fragment {
    /**
     * Used only to close the panel when an input gains focus.
     */
    private final ScrollLayout scrollLayout;
    private final TaskTuban tuban;
    private final TabTaskInfo tab;
    private final boolean isPreview;
    private View rootView;
    /** The editable fields' inputs and the text each held when last saved. */
    private final Map<TbTaskGroup, EditText> inputs = new LinkedHashMap<>();
    /**
     * Has the same keys as inputs. Both maps are LinkedHashMaps, so save visits the fields in row
     * order.
     */
    private final Map<TbTaskGroup, String> savedTexts = new LinkedHashMap<>();

    public TabConfigFragment(ScrollLayout scrollLayout, TaskTuban tuban, TabTaskInfo tab, String bizId, boolean isPreview) {
        this.scrollLayout = scrollLayout;
        this.tuban = tuban;
        this.tab = tab;
        this.isPreview = isPreview;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 12dp converted to pixels: at density 2.0 the padding is 24px at the sides and 12px at
        // the top and bottom.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        LinearLayout list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        for (TbTaskGroup group : tab.groupInfos) {
            LinearLayout row = new LinearLayout(getContext());
            row.setPadding(padding, padding / 2, padding, padding / 2);
            TextView name = new TextView(getContext());
            // f_required is checked for null before unboxing; a missing value means the field is
            // not starred.
            name.setText((group.f_required != null && group.f_required == 1 ? "*" : "") + alias(group.f_fieldname));
            // With weights 2 and 3, the label gets two fifths of the row's width and the value
            // three fifths.
            row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2));
            Object value = tuban.getValue(group.f_fieldname);
            // A null value shows as empty text, and that empty text becomes the baseline for save.
            String text = value == null ? "" : String.valueOf(value);
            TextView valueView;
            // f_code is checked for null before it is compared with 1, so a group without a code
            // stays read-only.
            if (!isPreview && group.f_code != null && group.f_code == 1) {
                EditText input = new EditText(getContext());
                // Editing raises the panel over the map, clear of the keyboard.
                input.setOnFocusChangeListener((v, hasFocus) -> {
                    if (hasFocus) {
                        scrollLayout.scrollToClose();
                    }
                });
                inputs.put(group, input);
                savedTexts.put(group, text);
                valueView = input;
            } else {
                valueView = new TextView(getContext());
            }
            valueView.setText(text);
            valueView.setTag(group.f_fieldname);
            row.addView(valueView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 3));
            list.addView(row);
        }
        ScrollView scrollView = new ScrollView(getContext());
        scrollView.addView(list);
        rootView = scrollView;
        return rootView;
    }

    private String alias(String fieldName) {
        // Field names match case-insensitively, and the first match with a non-empty alias wins;
        // otherwise the raw field name is shown.
        for (TaskFields field : tuban.tbFields) {
            if (field.f_fieldname.equalsIgnoreCase(fieldName) && !TextUtils.isEmpty(field.f_fieldalias)) {
                return field.f_fieldalias;
            }
        }
        return fieldName;
    }

    /** Writes each changed value into the tuban, as its field's type; true when one changed. */
    public boolean save() {
        boolean changed = false;
        for (Map.Entry<TbTaskGroup, EditText> entry : inputs.entrySet()) {
            String text = entry.getValue().getText().toString().trim();
            // Only text that differs from the last saved text is written.
            if (text.equals(savedTexts.get(entry.getKey()))) {
                continue;
            }
            tuban.setValue(entry.getKey().f_fieldname, typed(entry.getKey().f_fieldname, text));
            // Moving the baseline forward means a second save with unchanged text returns false.
            savedTexts.put(entry.getKey(), text);
            changed = true;
        }
        return changed;
    }

    private Object typed(String fieldName, String text) {
        // Empty text clears the field to null rather than storing an empty string.
        if (text.isEmpty()) {
            return null;
        }
        String type = "";
        // The loop does not stop at a match, so the last matching field that has a type decides
        // it. The type is upper-cased, so "integer" becomes INTEGER, starts with INT, and parses
        // as a Long.
        for (TaskFields field : tuban.tbFields) {
            if (field.f_fieldname.equalsIgnoreCase(fieldName) && field.f_fieldtype != null) {
                type = field.f_fieldtype.toUpperCase();
            }
        }
        // If the text does not parse, it is kept as a String: for example, "12.5" in an INT field
        // fails Long.parseLong and is stored as the text "12.5".
        try {
            if (type.startsWith("INT")) {
                return Long.parseLong(text);
            } else if (type.equals("REAL") || type.equals("DOUBLE")) {
                return Double.parseDouble(text);
            }
        } catch (NumberFormatException e) {
            // kept as written
        }
        return text;
    }

    /** Open, the panel's lower maxOffset pixels are below the screen: the fields end above them. */
    public void onScrollChange(ScrollLayout.Status status, int maxOffset) {
        // rootView is null until onCreateView has run, and then no padding is set.
        if (rootView != null) {
            // When OPENED, the bottom is padded by maxOffset; in any other state the padding is
            // zero.
            rootView.setPadding(0, 0, 0, status == ScrollLayout.Status.OPENED ? maxOffset : 0);
        }
    }
}
