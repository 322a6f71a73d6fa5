/*
 * Shows a fixed instructions layout whose back view closes the screen.
 */
package com.garralin.cloudquery2.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.garralin.cloudquery2.R;
import com.garralin.core.navigation.ARouterManager;

/**
 * The cloud query's instructions.
 */
public class CloudDeclareActivity extends AppCompatActivity {

    /**
     * Starts the screen with the intent that ARouterManager builds, not with an intent aimed at
     * this class.
     */
    public static void start(Context context) {
        context.startActivity(ARouterManager.getInstance().startToCloudDeclare());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cloud_declare_layout);
        findViewById(R.id.cloud_declare_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
