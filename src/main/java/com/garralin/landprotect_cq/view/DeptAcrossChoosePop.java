/*
 * Builds the popup over a plain ListView of organisation names, in the same order as the given
 * list. The list position maps straight back to the DeptBean that is handed to the listener.
 */
package com.garralin.landprotect_cq.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.garralin.landprotect_cq.bean.DeptBean;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of the organisations (roles) of a region over the bottom of the screen; a tap hands the
 * one chosen to the listener and closes it.
 */
public class DeptAcrossChoosePop extends PopupWindow {

    private OnSelectListener onSelectListener;

    public DeptAcrossChoosePop(Context context, List<DeptBean> depts) {
        // The last argument makes the popup focusable, so it takes key input such as back while it
        // is shown.
        super(new ListView(context), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        List<String> names = new ArrayList<>();
        // The names keep the order of depts, which is why the position is used to index depts on a
        // tap.
        for (DeptBean dept : depts) {
            names.add(dept.getOrganizationName());
        }
        ListView list = (ListView) getContentView();
        list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (onSelectListener != null) {
                // The DeptBean is taken from the list given to the constructor, so that list must
                // not change while the popup is showing.
                onSelectListener.onSelect(depts.get(position));
            }
            // The popup closes on every tap, whether or not a listener is set.
            dismiss();
        });
        // The white background covers the area behind the list rows.
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    public interface OnSelectListener {
        void onSelect(DeptBean item);
    }
}
