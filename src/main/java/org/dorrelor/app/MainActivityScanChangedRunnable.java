/*
 * Wraps a ChangeWatcher so its onChanged() can be scheduled wherever a Runnable is accepted.
 */
package org.dorrelor.app;

public final class MainActivityScanChangedRunnable implements Runnable {
    public final MainActivity.ChangeWatcher watcher;

    public MainActivityScanChangedRunnable(MainActivity.ChangeWatcher watcher) {
        this.watcher = watcher;
    }

    @Override
    public final void run() {
        this.watcher.onChanged();
    }
}
