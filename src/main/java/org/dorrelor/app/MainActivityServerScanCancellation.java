/*
 * Binds one scan index to a ServerScan, so each isCancelled() poll from discovery asks that scan
 * about its own index at that moment.
 */
package org.dorrelor.app;

public final class MainActivityServerScanCancellation implements LocalServerDiscovery.Cancellation {
    public final MainActivity.ServerScan scan;
    public final int index;

    public MainActivityServerScanCancellation(MainActivity.ServerScan scan, int index) {
        this.scan = scan;
        this.index = index;
    }

    @Override
    public final boolean isCancelled() {
        return this.scan.isScanCancelled(this.index);
    }
}
