/*
 * Holds fixed build values as constants: the package name, a version name and code, a feature
 * level, the address of a public update manifest and an encoded public key kept as one
 * concatenated string.
 */
package org.dorrelor.app;

public final class BuildInfo {
    public static final String PACKAGE_NAME = "org.dorrelor.app";
    public static final String VERSION_NAME = "1.6.1-agk";
    public static final int VERSION_CODE = 25;
    public static final int FEATURE_LEVEL = 18;
    public static final String PUBLIC_UPDATE_MANIFEST = "https://media-site.example/index.php?p=app_update";
    public static final String DISCOVERY_PUBLIC_KEY =
        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAtLUeTDDPwFD/U6ZG5b2Dg" +
        "oX8CzVkDQdgw/7efTGzUjwSTiQNXVoTM7GQqY2EGBPbMRDxgC+rKvAiLHyp+8aGR" +
        "jy5qc9FZw3V50bIUDCcwbuSFNP9IhVcS63wI81MqYdA4wgNKONckWis29OPCy788" +
        "D9y8wPUadkI1XMr+bjFCB7aj+6f8u0t1mxCzztv5aVmzzFJ+imLdvyqTBWF5Iex" +
        "YU1MTBeWv7rQJi3F/G+VncDOvg7DQWMuqmqeAsTpW8fkD+u3RfBMMtqTVc53pCjM" +
        "Yr4aKpqd3NGWMpR/2lYijGcsYniNqj9p1DlNaPQECsQP2Huq5FbJPvLVWavYxMJx" +
        "jwIDAQAB";

    /**
     * The private constructor keeps this constant holder from being instantiated.
     */
    private BuildInfo() {}
}
