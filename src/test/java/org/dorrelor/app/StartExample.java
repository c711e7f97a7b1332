/*
 * Builds and starts MainActivity, adds a Cast device named "Salon TV" to the MediaRouter, prints
 * the first URL the WebView loaded and the page's reply to a scan request, then destroys the
 * activity.
 */
package org.dorrelor.app;

import androidx.mediarouter.media.MediaRouter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/** The README's start: MainActivity in Robolectric, one request of the page, and what the app did. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        MediaRouter.getInstance(activity).addCastDevice("tv-1", "Salon TV");
        System.out.println("Açılan adres: " + shadowOf(activity.web).getLastLoadedUrl());
        // send idles the main looper first, so the printed reply is whatever answer was evaluated
        // by then.
        System.out.println("Sayfanın aldığı yanıt: " + Page.send(activity, "{\"requestId\":\"1\",\"action\":\"scan\"}"));
        controller.destroy();
    }
}
