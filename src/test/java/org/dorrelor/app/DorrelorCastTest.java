/*
 * Drives DorrelorCast end to end through MainActivity's bridge, with a MediaRouter holding one TV,
 * tv-1, added before each test. send waits for a request's answer, while Page.post and Page.answer
 * let a test step the main looper itself so it can interleave requests and lifecycle changes. The
 * tests cover the device scan and its events, connecting and loading media, playback control, and
 * the error answers for bad URLs, unknown devices, a missing session, an unplayable type and
 * overlapping connects.
 */
package org.dorrelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The TV jobs, each through MainActivity's bridge: the page's JSON in, the page's JSON out. */
@RunWith(RobolectricTestRunner.class)
public class DorrelorCastTest {
    /**
     * Lies under the site's /server/ path, which connect accepts; it is the default media for
     * these tests.
     */
    private static final String FILM = "https://media-site.example/server/films/a.mp4";
    /**
     * The single message given for every refused URL and for a control request with no session.
     */
    private static final String GENERIC = "Chromecast başlatılamadı. Google Play Hizmetlerini ve Wi-Fi bağlantını kontrol et.";
    /**
     * setup runs create, start and resume, so the bridge and DorrelorCast exist before each test.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    private final MediaRouter router = MediaRouter.getInstance(activity);
    { router.addCastDevice("tv-1", "Salon TV"); }

    /**
     * Destroying runs onDestroy, which cancels the scan and releases DorrelorCast between tests.
     */
    @After
    public void tearDown() { controller.destroy(); }

    private JSONObject send(String json) throws Exception { return Page.send(activity, json); }

    /**
     * Leaves the JSON object open, so callers can append fields and must add the closing brace
     * themselves.
     */
    private String connect(String requestId, String url, String id) {
        return "{\"requestId\":\"" + requestId + "\",\"action\":\"connect\",\"url\":\"" + url + "\",\"id\":\"" + id + "\"";
    }

    /**
     * Null once a stop has ended the session.
     */
    private CastSession session() { return CastContext.getSharedInstance(activity).getSessionManager().getCurrentCastSession(); }

    @Test
    public void scanListsTheTvsAndReportsNewOnesUntilStopped() throws Exception {
        // The app goes to the background while Cast setup is still running.
        Page.post(activity, "{\"requestId\":\"1\",\"action\":\"scan\"}");
        // runOneTask runs only the posted bridge request, so the pause and stop land while Cast
        // setup is still pending.
        shadowOf(Looper.getMainLooper()).runOneTask();
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject scan = Page.answer(activity);
        controller.start().resume();
        assertEquals("1", scan.getString("requestId"));
        assertEquals(1, scan.getJSONArray("devices").length());
        JSONObject tv = scan.getJSONArray("devices").getJSONObject(0);
        assertEquals("tv-1", tv.getString("id"));
        assertEquals("Salon TV", tv.getString("name"));
        assertEquals("chromecast", tv.getString("type"));

        MediaRouter.RouteInfo bedroom = router.addCastDevice("tv-2", "Yatak odası TV");
        JSONObject event = Page.answer(activity);
        // Device events that no request asked for carry an empty requestId.
        assertEquals("", event.getString("requestId"));
        assertEquals(2, event.getJSONArray("devices").length());
        // status reports the same list that the last event carried.
        assertEquals(event.getJSONArray("devices").toString(), send("{\"requestId\":\"2\",\"action\":\"status\"}").getJSONArray("devices").toString());
        router.removeCastDevice(bedroom);
        assertEquals(1, Page.answer(activity).getJSONArray("devices").length());

        assertEquals("3", send("{\"requestId\":\"3\",\"action\":\"stop_scan\"}").getString("requestId"));
        router.addCastDevice("tv-3", "Mutfak TV");
        // The latest answer is still request 3's, so adding tv-3 after stop_scan sent no device
        // event.
        assertEquals("3", Page.answer(activity).getString("requestId"));
    }

    @Test
    public void connectPlaysTheMediaOnTheTv() throws Exception {
        // Grows the title past 200 characters, so the cut to 160 can be checked.
        StringBuilder title = new StringBuilder();
        while (title.length() < 200) title.append("Başlık ");
        JSONObject answer = send(connect("4", FILM, "tv-1") + ",\"title\":\"" + title + "\",\"position\":90.5}");

        assertEquals("4", answer.getString("requestId"));
        assertEquals("tv-1", answer.getJSONObject("active").getString("id"));
        assertEquals("Salon TV", answer.getJSONObject("active").getString("name"));
        RemoteMediaClient tv = session().getRemoteMediaClient();
        assertEquals(FILM, tv.getMediaInfo().getContentId());
        assertEquals("video/mp4", tv.getMediaInfo().getContentType());
        assertEquals(title.substring(0, 160), tv.getMediaInfo().getMetadata().getString(MediaMetadata.KEY_TITLE));
        // A position of 90.5 seconds reaches the TV as 90500 ms.
        assertEquals(90500, tv.getApproximateStreamPosition());
        assertTrue(tv.isPlaying());

        // The TV is already connected, so the media is loaded without a new session.
        CastSession first = session();
        // The path with a space lies in another library under /server/. The mime field sets the
        // content type, and position -3 ends as 0.
        send(connect("5", "https://media-site.example/server/transformers prime/b.webm", "tv-1") + ",\"mime\":\"video/webm\",\"position\":-3}");
        assertEquals(first, session());
        assertEquals("video/webm", tv.getMediaInfo().getContentType());
        assertEquals(0, tv.getApproximateStreamPosition());
    }

    /**
     * Pause and play toggle playback. Stop ends the session and clears the media, and status then
     * reports no active TV.
     */
    @Test
    public void controlPlaysPausesAndStopsTheConnectedTv() throws Exception {
        send(connect("6", FILM, "tv-1") + "}");
        RemoteMediaClient tv = session().getRemoteMediaClient();

        send("{\"requestId\":\"7\",\"action\":\"control\",\"command\":\"pause\"}");
        assertFalse(tv.isPlaying());
        send("{\"requestId\":\"8\",\"action\":\"control\",\"command\":\"play\"}");
        assertTrue(tv.isPlaying());
        assertFalse(send("{\"requestId\":\"9\",\"action\":\"control\",\"command\":\"stop\"}").has("error"));
        assertNull(session());
        assertNull(tv.getMediaInfo());
        assertTrue(send("{\"requestId\":\"10\",\"action\":\"status\"}").isNull("active"));
    }

    @Test
    public void badRequestsAreAnsweredWithErrors() throws Exception {
        // Each URL breaks one rule: plain http, another host, another port, a query string, a ../
        // path and a path outside /server/. Each is refused with GENERIC.
        String[] outside = {
            "http://media-site.example/server/films/a.mp4", "https://other.example/server/films/a.mp4",
            "https://media-site.example:8443/server/films/a.mp4", "https://media-site.example/server/films/a.mp4?x=1",
            "https://media-site.example/server/films/../../etc/passwd", "https://media-site.example/private/a.mp4"};
        for (String url : outside) {
            JSONObject answer = send(connect("11", url, "tv-1") + "}");
            assertTrue(url, answer.getBoolean("error"));
            assertEquals(url, GENERIC, answer.getString("message"));
        }
        // tv-9 was never added to the router.
        assertEquals("Cihaz listesi değişti. Yeniden tara.", send(connect("12", FILM, "tv-9") + "}").getString("message"));
        // No connect came first, so there is no session to control.
        assertEquals(GENERIC, send("{\"requestId\":\"13\",\"action\":\"control\",\"command\":\"play\"}").getString("message"));
        assertEquals("TV videoyu açamadı. Düşük bir çözünürlük hazırlayıp tekrar dene.",
            send(connect("14", FILM, "tv-1") + ",\"mime\":\"video/x-matroska\"}").getString("message"));

        // The second connect arrives while the first waits for the TV's answer.
        Page.post(activity, connect("15", FILM, "tv-1") + "}");
        Page.post(activity, connect("16", FILM, "tv-1") + "}");
        // Both connects run. The second is refused while the first waits, so the refusal comes
        // first; idle then lets the first finish, and its success answer arrives last.
        shadowOf(Looper.getMainLooper()).runOneTask();
        shadowOf(Looper.getMainLooper()).runOneTask();
        JSONObject refused = Page.answer(activity);
        assertEquals("16", refused.getString("requestId"));
        assertEquals("Bir bağlantı işlemi zaten sürüyor.", refused.getString("message"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("15", Page.answer(activity).getString("requestId"));
        assertFalse(Page.answer(activity).has("error"));
    }
}
