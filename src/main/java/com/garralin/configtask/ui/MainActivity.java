package com.garralin.configtask.ui;

import androidx.appcompat.app.AppCompatActivity;

/**
 * PLACEHOLDER until issue 8 lands the config task screen: only so that landprotect_cq's
 * MainActivity, which names this class, compiles.
 */
public class MainActivity extends AppCompatActivity {
}
