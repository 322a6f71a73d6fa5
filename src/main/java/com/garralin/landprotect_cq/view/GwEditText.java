package com.garralin.landprotect_cq.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The app's input box on the account screens.
 */
public class GwEditText extends AppCompatEditText {

    public GwEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
