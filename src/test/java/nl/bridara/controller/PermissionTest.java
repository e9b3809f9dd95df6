/*
 * Checks the permission round trip. An allowed answer leads to a gamepadConnected event and a
 * claimed interface. A denied answer leads to a usbPermissionDenied event and no opening.
 */
package nl.bridara.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import nl.bridara.controller.stubs.UsbGamepad;
import nl.bridara.controller.stubs.UsbService;

import org.json.JSONObject;
import org.junit.Test;

public class PermissionTest extends Harness {
    @Test
    public void anAllowedGamepadIsOpenedAndAnnounced() throws Exception {
        start();
        UsbGamepad gamepad = hidGamepad("Pad");
        find(false, gamepad);
        // Answers the request that find(false) made: it grants permission and delivers the app's
        // PendingIntent.
        usb().answer(true);

        JSONObject connected = page.await("gamepadConnected", 1).get(0);
        assertEquals(0, connected.getInt("index"));
        assertEquals("Pad", connected.getString("id"));
        assertEquals(gamepad.device.getDeviceName(), connected.getString("deviceName"));
        assertEquals(0x1234, connected.getInt("vendorId"));
        assertEquals(0x0001, connected.getInt("productId"));
        assertEquals(true, connected.getBoolean("connected"));
        assertSame(gamepad.device.getInterface(0), gamepad.claimed);
    }

    @Test
    public void aDeniedGamepadIsReportedAndLeftUnopened() throws Exception {
        start();
        UsbGamepad gamepad = hidGamepad("Pad");
        // Plugged in with an attach broadcast, which makes the app ask for permission before
        // answer() runs.
        usb().plugIn(gamepad.device);
        usb().answer(false);

        assertEquals(1, page.await("usbPermissionDenied", 1).size());
        // Waits two seconds for a connected event that must not come.
        assertEquals(0, page.await("gamepadConnected", 1).size());
        assertNull(gamepad.claimed);
    }
}
