/*
 * Carries a scan index, a URL, a transformers flag and a ConnectionResult next to a
 * ConnectionCheck, so a Boolean WebView callback can report back to that check with all the
 * context fixed when it was created.
 */
package org.dorrelor.app;

import android.webkit.ValueCallback;

/**
 * Passes the cookie store's answer on to the check; null is passed on as null.
 */
public final class MainActivityConnectionCheckCallback implements ValueCallback<Boolean> {
    public final MainActivity.ServerScan.ConnectionCheck check;
    public final int index;
    public final String url;
    public final boolean transformers;
    public final MainActivity.ConnectionResult result;

    public MainActivityConnectionCheckCallback(MainActivity.ServerScan.ConnectionCheck check, int index, String url, boolean transformers, MainActivity.ConnectionResult result) {
        this.check = check;
        this.index = index;
        this.url = url;
        this.transformers = transformers;
        this.result = result;
    }

    @Override
    public final void onReceiveValue(Boolean response) {
        // The stored values are passed along unchanged, in the order they were given to the
        // constructor.
        this.check.onConnectionChecked(this.index, this.url, this.transformers, this.result, response);
    }
}
