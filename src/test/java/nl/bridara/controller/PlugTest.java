/*
 * Checks attach and detach broadcasts while the app runs. Only gamepads get a permission request.
 * Unplugging ends reading and frees the index for the next gamepad. At most four gamepads are open
 * at once, at indices 0 to 3.
 */
package nl.bridara.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import nl.bridara.controller.stubs.UsbGamepad;
import nl.bridara.controller.stubs.UsbService;

import org.json.JSONObject;
import org.junit.Test;

public class PlugTest extends Harness {
    /**
     * Relies on the attach broadcast producing a permission request, since answer() takes the
     * oldest open request and fails when there is none.
     */
    private UsbGamepad plugInAndAllow(String productName) throws Exception {
        UsbGamepad gamepad = hidGamepad(productName);
        usb().plugIn(gamepad.device);
        usb().answer(true);
        return gamepad;
    }

    @Test
    public void aPluggedInGamepadIsAskedForAndAnotherDeviceIgnored() throws Exception {
        start();
        UsbGamepad stick = new UsbGamepad("Stick", 0x1234, 5, 0, UsbGamepad.usbInterface(0, 8));
        UsbGamepad gamepad = hidGamepad("Pad");
        usb().plugIn(stick.device);
        usb().plugIn(gamepad.device);

        // The class-8 device gets no request, so the gamepad's request is the only one.
        assertEquals(List.of(gamepad.device), UsbService.requests());
    }

    @Test
    public void unpluggingStopsReadingAndFreesTheIndex() throws Exception {
        start();
        UsbGamepad first = plugInAndAllow("First");
        plugInAndAllow("Second");
        page.await("gamepadConnected", 2);
        usb().unplug(first.device);

        JSONObject disconnected = page.await("gamepadDisconnected", 1).get(0);
        assertEquals(first.device.getDeviceName(), disconnected.getString("deviceName"));
        assertEquals(0, disconnected.getInt("index"));
        // released and closed may be set after the disconnected event arrives, so this polls for
        // up to two seconds before checking them.
        long end = System.currentTimeMillis() + 2000;
        while (!first.closed && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue(first.released);
        assertTrue(first.closed);
        // Queued on the closed device; no loop reads it, so no input may appear below.
        first.report(0x81, 0x01);
        plugInAndAllow("Third");
        // Index 0 is free again while Second keeps 1, so Third takes 0.
        assertEquals(0, page.await("gamepadConnected", 3).get(2).getInt("index"));
        assertEquals(0, page.await("gamepadInput", 1).size());
    }

    @Test
    public void fourGamepadsGetIndicesZeroToThreeAndAFifthIsLeftUnopened() throws Exception {
        start();
        for (int i = 0; i < 4; i++) {
            plugInAndAllow("Pad " + i);
        }
        // The fifth gamepad still has its permission answered, but it gets no index.
        UsbGamepad fifth = plugInAndAllow("Pad 4");

        List<JSONObject> connected = page.await("gamepadConnected", 5);
        // The await for five times out after two seconds with four.
        assertEquals(4, connected.size());
        for (int i = 0; i < 4; i++) {
            assertEquals("Pad " + i, connected.get(i).getString("id"));
            assertEquals(i, connected.get(i).getInt("index"));
        }
        assertNull(fifth.claimed);
    }
}
