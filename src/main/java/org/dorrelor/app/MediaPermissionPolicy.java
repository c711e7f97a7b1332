/*
 * Maps WebView capture resources to the Android permissions they need: audio capture to
 * RECORD_AUDIO and video capture to CAMERA. Null means refuse, and is returned for null or empty
 * input or for any other resource. Duplicates collapse in first-seen order, so video, audio, video
 * gives CAMERA, RECORD_AUDIO.
 */
package org.dorrelor.app;

import android.Manifest;
import android.webkit.PermissionRequest;

import java.util.LinkedHashSet;

final class MediaPermissionPolicy {
    static String[] permissionsFor(String[] resources) {
        if (resources == null || resources.length == 0) {
            return null;
        }
        // Any resource other than audio or video capture rejects the whole request.
        LinkedHashSet<String> permissions = new LinkedHashSet<String>();
        for (String resource : resources) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                permissions.add(Manifest.permission.RECORD_AUDIO);
            } else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                permissions.add(Manifest.permission.CAMERA);
            } else {
                return null;
            }
        }
        return permissions.toArray(new String[0]);
    }
}
