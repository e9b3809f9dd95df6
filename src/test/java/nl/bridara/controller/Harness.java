/*
 * Base class for the app tests. start() creates MainActivity under Robolectric, registers the
 * page's event listeners and waits until they are in place; the helpers add USB devices and have
 * the page call the plugin. Static USB state is cleared before each test and the activity is torn
 * down after it, so tests don't see each other's devices or read loops.
 */
package nl.bridara.controller;

import android.content.pm.PackageInfo;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbManager;

import java.util.concurrent.CountDownLatch;

import nl.bridara.controller.stubs.Page;
import nl.bridara.controller.stubs.UsbGamepad;
import nl.bridara.controller.stubs.UsbService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as Android does, with the stand-ins of stubs/, and the page listening. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    /**
     * Every plugin event a test may await; start() adds a listener for each so the plugin's events
     * reach the page.
     */
    static final String[] EVENTS = {"gamepadConnected", "gamepadInput", "gamepadDisconnected", "usbPermissionDenied"};
    ActivityController<MainActivity> controller;
    Page page;

    void start() throws Exception {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "120.0";
        // Robolectric reports this package as the WebView provider; it is set before setup() so it
        // is in place while the activity is created.
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup() takes the activity through create, start, postCreate, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        page = Shadow.extract(controller.get().getBridge().getWebView());
        page.listen(EVENTS);
        CountDownLatch listening = new CountDownLatch(1);
        // The bridge's executor runs tasks in order, so once this task has run, the addListener
        // calls posted before it have been handled and later events reach the page.
        controller.get().getBridge().execute(listening::countDown);
        listening.await();
    }

    static UsbService usb() {
        // Gives the UsbService shadow that Robolectric installed for the application's UsbManager.
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class));
    }

    /** Robolectric keeps a shadow's static state across tests unless its own provider resets it. */
    @Before
    public void unplugAll() {
        UsbService.reset();
    }

    /** Ends the read loops that a test left running. */
    @After
    public void destroy() {
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /** Plugs in gamepads, permitted or not, and has the page call requestUsbPermissions. */
    JSONObject find(boolean permitted, UsbGamepad... gamepads) throws Exception {
        for (UsbGamepad gamepad : gamepads) {
            // Adds the device to the device list only, with no attach broadcast, so it is found by
            // the page's call below.
            usb().addOrUpdateUsbDevice(gamepad.device, permitted);
        }
        page.call("requestUsbPermissions", new JSONObject());
        // The resolve data of the call, such as {"gamepadCount":1} for one gamepad; if nothing
        // arrives within two seconds the list is empty and get(0) throws.
        return page.await("requestUsbPermissions", 1).get(0);
    }

    /** A HID gamepad with an interrupt IN endpoint at 0x81. */
    static UsbGamepad hidGamepad(String productName) {
        return new UsbGamepad(productName, 0x1234, 0x0001, 0,
                UsbGamepad.usbInterface(0, 3, UsbGamepad.endpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT)));
    }
}
