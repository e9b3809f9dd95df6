package nl.bridara.controller.stubs;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the page's JavaScript engine (a WebView runs no JavaScript under Robolectric): a
 * shadow of WebView that records every message the bridge sends to the page, and posts the page's
 * calls on the bridge's androidBridge interface as native-bridge.js does. A call's callbackId is
 * its method name, a listener's is its event name.
 */
@Implements(WebView.class)
public class Page extends ShadowWebView {
    private final List<JSONObject> messages = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
        super.evaluateJavascript(script, resultCallback);
        try {
            // Unlike Android's WebView, which runs the script, no JavaScript runs here. The text
            // between the first '(' and the last ')' is only stored as JSON, and a script without
            // a JSON argument there throws.
            messages.add(new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')'))));
        } catch (JSONException e) {
            throw new IllegalStateException(script, e);
        }
    }

    /** Calls a UsbGamepad method, as Capacitor.nativePromise does. */
    public void call(String methodName, JSONObject options) throws JSONException {
        post(methodName, methodName, options);
    }

    /** Adds a listener for each event, as Capacitor.addListener does. */
    public void listen(String... eventNames) throws JSONException {
        for (String eventName : eventNames) {
            post(eventName, "addListener", new JSONObject().put("eventName", eventName));
        }
    }

    private void post(String callbackId, String methodName, JSONObject options) throws JSONException {
        JSONObject message = new JSONObject().put("callbackId", callbackId).put("pluginId", "UsbGamepad")
                .put("methodName", methodName).put("options", options);
        ((MessageHandler) getJavascriptInterface("androidBridge")).postMessage(message.toString());
    }

    /** Every message the bridge has sent to the page, in order. */
    public List<JSONObject> messages() {
        return messages;
    }

    /**
     * The data of the messages sent for callbackId, once there are at least count of them or two
     * seconds have passed. The main looper runs meanwhile, as the WebView's thread would.
     */
    public List<JSONObject> await(String callbackId, int count) throws Exception {
        long end = System.currentTimeMillis() + 2000;
        while (true) {
            ShadowLooper.idleMainLooper();
            List<JSONObject> data = new ArrayList<>();
            for (JSONObject message : messages) {
                if (message.getString("callbackId").equals(callbackId)) {
                    data.add(message.optJSONObject("data"));
                }
            }
            if (data.size() >= count || System.currentTimeMillis() > end) {
                return data;
            }
            Thread.sleep(10);
        }
    }
}
