/*
 * Keeps the activity, the dialog and the permissions as public final fields and passes them,
 * together with the clicked view, to onPermissionDialogClick. That method tells Allow from Cancel
 * by comparing the view with the dialog's positive button, so one instance serves both buttons.
 */
package org.dorrelor.app;

import android.app.AlertDialog;
import android.view.View;

/**
 * Forwards a dialog button click to MainActivity.onPermissionDialogClick, along with the dialog
 * and permissions captured when it was created.
 */
public final class MainActivityPermissionClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final String[] permissions;

    public MainActivityPermissionClickListener(MainActivity activity, AlertDialog dialog, String[] permissions) {
        this.activity = activity;
        this.dialog = dialog;
        this.permissions = permissions;
    }

    @Override
    public final void onClick(View view) {
        this.activity.onPermissionDialogClick(this.dialog, this.permissions, view);
    }
}
