/*
 * Fixes a ServerScan, an index and a found flag at construction, so the scan's onScanFinished can
 * be run later as a plain Runnable with those values.
 */
package org.dorrelor.app;

public final class MainActivityServerScanRunnable implements Runnable {
    public final MainActivity.ServerScan scan;
    public final int index;
    public final boolean found;

    public MainActivityServerScanRunnable(MainActivity.ServerScan scan, int index, boolean found) {
        this.scan = scan;
        this.index = index;
        this.found = found;
    }

    @Override
    public final void run() {
        this.scan.onScanFinished(this.index, this.found);
    }
}
