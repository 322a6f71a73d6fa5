/*
 * Runs after the base onCreate, so after the layout and every setup hook. It collects the
 * permissions from getPermissions() that aren't granted yet and requests only those, in one
 * request with code 100. When all are granted, nothing is asked. Results arrive in
 * onRequestPermissionsResult, which this class leaves to subclasses.
 */
package com.garralin.core.base;

import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen that asks, once it is up, for the permissions of getPermissions() not yet granted.
 */
public abstract class BaseImmersivePermissionActivity<P extends BasePresenter<V>, V extends BaseView> extends BaseImmersiveActivity<P, V> {

    private static final int REQUEST_PERMISSIONS = 100;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> missing = new ArrayList<>();
        for (String permission : getPermissions()) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQUEST_PERMISSIONS);
        }
    }

    protected abstract String[] getPermissions();
}
