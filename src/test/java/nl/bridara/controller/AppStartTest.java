/*
 * Starts the app through Harness and checks the wiring a page depends on. The UsbGamepad plugin
 * must be registered with the bridge, and a receiver for USB attach broadcasts must be registered
 * on the application. The bridge's local server must serve a page that mentions
 * requestUsbPermissions and androidBridge. A requestUsbPermissions call with no USB devices
 * present must resolve with a gamepad count of zero.
 */
package nl.bridara.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AppStartTest extends Harness {
    @Test
    public void startLoadsThePluginServesThePageAndAnswersItsCall() throws Exception {
        start();
        MainActivity activity = controller.get();
        assertNotNull(activity.getBridge().getPlugin("UsbGamepad"));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(w -> w.getIntentFilter().hasAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)));

        // The root URL is answered from the bridge's local server with the bundled page's HTML.
        WebResourceResponse response = activity.getBridge().getLocalServer().shouldInterceptRequest(get("https://localhost/"));
        ByteArrayOutputStream html = new ByteArrayOutputStream();
        response.getData().transferTo(html);
        assertTrue(html.toString().contains("requestUsbPermissions"));
        assertTrue(html.toString().contains("androidBridge"));

        page.call("requestUsbPermissions", new JSONObject());
        // No device was added, so the count is 0; page.await waits up to two seconds for the
        // resolve message.
        assertEquals("{\"gamepadCount\":0}", page.await("requestUsbPermissions", 1).get(0).toString());
    }

    /**
     * Builds the smallest WebResourceRequest the server needs: a main-frame GET with no headers,
     * no gesture and no redirect.
     */
    private static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
