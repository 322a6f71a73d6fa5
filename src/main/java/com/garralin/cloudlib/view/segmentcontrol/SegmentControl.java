/*
 * Builds its segments in the constructor from the fixed label array, one tab-layout TextView each
 * in array order, and marks the first as selected. Selection is only each view's selected flag:
 * setSelectedIndex can be called from outside without telling the listener, while a tap both
 * selects and notifies.
 */
package com.garralin.cloudlib.view.segmentcontrol;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garralin.cloudlib.R;

/**
 * Three segments side by side (通斤, 专题图, 在线影像), one of them selected. A tap selects its
 * segment and tells the listener.
 */
public class SegmentControl extends LinearLayout {
    private static final String[] SEGMENTS = {"通斤", "专题图", "在线影像"};
    private OnSegmentControlClickListener onSegmentControlClickListener;

    public interface OnSegmentControlClickListener {
        void onSegmentControlClick(int index);
    }

    /**
     * This is the constructor layout inflation calls, so the control is made from XML.
     */
    public SegmentControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; i < SEGMENTS.length; i++) {
            TextView segment = (TextView) LayoutInflater.from(context).inflate(R.layout.clib_item_tab, this, false);
            segment.setText(SEGMENTS[i]);
            final int index = i;
            segment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selection changes before the listener runs, so the listener sees the new
                    // state; this also happens when the tapped segment was already selected.
                    setSelectedIndex(index);
                    if (onSegmentControlClickListener != null) {
                        onSegmentControlClickListener.onSegmentControlClick(index);
                    }
                }
            });
            addView(segment);
        }
        setSelectedIndex(0);
    }

    /**
     * An index outside 0 to 2 leaves every segment unselected.
     */
    public void setSelectedIndex(int index) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == index);
        }
    }

    public void setOnSegmentControlClickListener(OnSegmentControlClickListener onSegmentControlClickListener) {
        this.onSegmentControlClickListener = onSegmentControlClickListener;
    }
}
