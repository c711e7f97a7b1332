/*
 * Runs when the permission dialog appears, the first point at which its buttons exist, and hands
 * the stored dialog and permissions to onPermissionDialogShow. That method installs the click
 * listener on both buttons. The stored AlertDialog, not the framework's DialogInterface, is what
 * gives typed access to getButton.
 */
package org.dorrelor.app;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Forwards onShow to MainActivity with both the captured AlertDialog and the DialogInterface that
 * the framework passes in.
 */
public final class MainActivityPermissionShowListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final String[] permissions;

    public MainActivityPermissionShowListener(MainActivity activity, AlertDialog dialog, String[] permissions) {
        this.activity = activity;
        this.dialog = dialog;
        this.permissions = permissions;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        this.activity.onPermissionDialogShow(this.dialog, this.permissions, dialog);
    }
}
