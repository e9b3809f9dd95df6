/*
 * Checks discovery at startup. Devices already in the USB device list when the activity starts,
 * added without an attach broadcast, are handled without any page call: the permitted one is
 * opened and read, and the other gets a permission request.
 */
package nl.bridara.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import nl.bridara.controller.stubs.UsbGamepad;
import nl.bridara.controller.stubs.UsbService;

import org.json.JSONObject;
import org.junit.Test;

public class ExistingDevicesTest extends Harness {
    @Test
    public void gamepadsPresentAtStartAreOpenedOrAskedFor() throws Exception {
        UsbGamepad permitted = hidGamepad("Permitted");
        UsbGamepad unpermitted = hidGamepad("Unpermitted");
        usb().addOrUpdateUsbDevice(permitted.device, true);
        usb().addOrUpdateUsbDevice(unpermitted.device, false);
        start();

        // Queued after start(), so the read loop opened at startup picks it up; the assertions
        // show this report presses button 0.
        permitted.report(0x81, 0x01);
        List<JSONObject> input = page.await("gamepadInput", 1);
        assertEquals("Permitted", input.get(0).getString("id"));
        assertTrue(input.get(0).getJSONArray("buttons").getJSONObject(0).getBoolean("pressed"));
        assertEquals(List.of(unpermitted.device), UsbService.requests());
    }
}
