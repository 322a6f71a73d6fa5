/*
 * Shows the entry screen, whose two buttons open LoginActivity or RegistActivity; this screen is
 * not finished, so it stays beneath either one.
 */
package com.garralin.landprotect_cq.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.garralin.landprotect_cq.R;

/**
 * The app's first screen: the way to sign in or to register.
 */
public class LoginGuideActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_guide);
        findViewById(R.id.login_guide_login).setOnClickListener(v -> startActivity(new Intent(this, LoginActivity.class)));
        findViewById(R.id.login_guide_regist).setOnClickListener(v -> startActivity(new Intent(this, RegistActivity.class)));
    }
}
