/*
 * post hands the JSON to the WebView's "DorrelorCast" interface; send also idles the main looper
 * so the reply queued there runs, then reads it back through answer.
 */
package org.dorrelor.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;

/** Plays the page's part: a JSON request through the bridge, and the last answer the page got. */
final class Page {
    private Page() {}

    static void post(MainActivity activity, String json) {
        ((MainActivity.Bridge) shadowOf(activity.web).getJavascriptInterface("DorrelorCast")).request(json);
    }

    static JSONObject send(MainActivity activity, String json) throws Exception {
        post(activity, json);
        shadowOf(Looper.getMainLooper()).idle();
        return answer(activity);
    }

    static JSONObject answer(MainActivity activity) throws Exception {
        String script = shadowOf(activity.web).getLastEvaluatedJavascript();
        // The reply is the text between the first "Receive(" and the last ")" of the last
        // evaluated script, parsed as one JSON object.
        return new JSONObject(script.substring(script.indexOf("Receive(") + "Receive(".length(), script.lastIndexOf(')')));
    }
}
