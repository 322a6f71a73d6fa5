package com.garralin.landprotect_cq.ui;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

/**
 * PLACEHOLDER until issue 12 lands the forgotten-password screen: only so that MainActivity,
 * which opens it, compiles and opens it.
 */
public class ForgetPasswordActivity extends AppCompatActivity {

    public static void startActivity(Context context, boolean fromLogin) {
        context.startActivity(new Intent(context, ForgetPasswordActivity.class));
    }
}
