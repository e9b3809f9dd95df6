/*
 * Checks which USB devices requestUsbPermissions counts as gamepads and what it does with each:
 * devices without permission get a permission request, and permitted ones are opened at once and
 * announced.
 */
package nl.bridara.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import nl.bridara.controller.stubs.UsbGamepad;
import nl.bridara.controller.stubs.UsbService;

import org.junit.Test;

public class FindGamepadsTest extends Harness {
    @Test
    public void countsAndAsksForWhatIsGamepadAccepts() throws Exception {
        start();
        UsbGamepad microsoft = new UsbGamepad("Xbox", 0x045E, 1, 0, UsbGamepad.usbInterface(0, 8));
        UsbGamepad hidClass = new UsbGamepad("Hid", 0x1234, 2, 3);
        UsbGamepad hidInterface = new UsbGamepad("HidInterface", 0x1234, 3, 0, UsbGamepad.usbInterface(0, 8),
                UsbGamepad.usbInterface(1, 3));
        UsbGamepad vendorInterface = new UsbGamepad("Vendor", 0x1234, 4, 0, UsbGamepad.usbInterface(0, 255));
        UsbGamepad massStorage = new UsbGamepad("Stick", 0x1234, 5, 0, UsbGamepad.usbInterface(0, 8));

        // Five devices, four counted. Vendor 0x045E passes even with only a class-8 interface, and
        // so do device class 3, a class-3 interface beside a class-8 one, and a class-255
        // interface. Vendor 0x1234 with only a class-8 interface does not. Set.copyOf drops the
        // order of the requests.
        assertEquals(4, find(false, microsoft, hidClass, hidInterface, vendorInterface, massStorage).getInt("gamepadCount"));
        assertEquals(Set.of(microsoft.device, hidClass.device, hidInterface.device, vendorInterface.device),
                Set.copyOf(UsbService.requests()));
    }

    @Test
    public void aGamepadAlreadyPermittedIsOpenedWithoutAsking() throws Exception {
        start();
        UsbGamepad gamepad = hidGamepad("Pad");

        assertEquals(1, find(true, gamepad).getInt("gamepadCount"));
        assertEquals(0, page.await("gamepadConnected", 1).get(0).getInt("index"));
        // A device that already has permission is opened without a request and takes index 0.
        assertTrue(UsbService.requests().isEmpty());
    }
}
