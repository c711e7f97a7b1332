package org.dorrelor.app;

import android.app.AlertDialog;
import android.view.View;

/**
 * Forwards a dialog button click to MainActivity.onConnectionDialogClick, along with the dialog
 * and permissions captured when it was created.
 */
public final class MainActivityConnectionClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final String[] permissions;

    public MainActivityConnectionClickListener(MainActivity activity, AlertDialog dialog, String[] permissions) {
        this.activity = activity;
        this.dialog = dialog;
        this.permissions = permissions;
    }

    @Override
    public final void onClick(View view) {
        this.activity.onConnectionDialogClick(this.dialog, this.permissions, view);
    }
}
