/*
 * Checks MainActivity after full setup. The WebView has loaded the public site with JavaScript,
 * DOM storage and gesture-free playback enabled. The bridge answers a status request with no
 * devices and no active TV, and back moves through WebView history instead of finishing.
 */
package org.dorrelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();

    @After
    public void tearDown() { controller.destroy(); }

    @Test
    public void opensTheSiteAndAnswersThePageThroughTheBridge() throws Exception {
        assertEquals("https://media-site.example/", shadowOf(activity.web).getLastLoadedUrl());
        assertTrue(activity.web.getSettings().getJavaScriptEnabled());
        assertTrue(activity.web.getSettings().getDomStorageEnabled());
        assertFalse(activity.web.getSettings().getMediaPlaybackRequiresUserGesture());

        // No cast device is registered in this test, so the device list comes back empty.
        JSONObject answer = Page.send(activity, "{\"requestId\":\"7\",\"action\":\"status\"}");

        assertEquals("7", answer.getString("requestId"));
        assertEquals(0, answer.getJSONArray("devices").length());
        assertTrue(answer.isNull("active"));
    }

    @Test
    public void backGoesBackInTheWebViewHistory() {
        // Two history entries make canGoBack true, so onBackPressed goes back once and the
        // activity keeps running.
        shadowOf(activity.web).pushEntryToHistory("https://media-site.example/");
        shadowOf(activity.web).pushEntryToHistory("https://media-site.example/server/films/");

        activity.onBackPressed();

        assertEquals(1, shadowOf(activity.web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }
}
