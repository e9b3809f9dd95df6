/*
 * Checks which interface and endpoints the app claims on a device, and the setup it runs first. A
 * class-255 device of vendor 0x045E gets a fixed sequence of OUT writes and control transfers
 * before input flows. A vendor 0x2DC8 device has its class-255 interface claimed. An ordinary
 * device prefers a HID interface and an interrupt IN endpoint. A device with no usable interface
 * or IN endpoint is not opened.
 */
package nl.bridara.controller;

import static android.hardware.usb.UsbConstants.USB_ENDPOINT_XFER_BULK;
import static android.hardware.usb.UsbConstants.USB_ENDPOINT_XFER_INT;
import static nl.bridara.controller.stubs.UsbGamepad.endpoint;
import static nl.bridara.controller.stubs.UsbGamepad.usbInterface;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import nl.bridara.controller.stubs.UsbGamepad;

import org.json.JSONObject;
import org.junit.Test;

public class InterfaceChoiceTest extends Harness {
    @Test
    public void xInputSetupRunsThenInputFlows() throws Exception {
        start();
        UsbGamepad xbox = new UsbGamepad("Xbox", 0x045E, 0x028E, 0xFF,
                usbInterface(0, 255, endpoint(0x81, USB_ENDPOINT_XFER_INT), endpoint(0x01, USB_ENDPOINT_XFER_INT)));
        find(true, xbox);

        // Fixes the bytes and order of the five OUT bulk writes to endpoint 0x01; any change to
        // this setup sequence must change the expected arrays here.
        assertArrayEquals(new byte[][] {{0x01, 0x03}, {0x00, 0x08, 0, 0, 0, 0, 0, 0}, {0x01, 0x03, 0x00, 0x40, 0, 0, 0, 0},
                {0x05, 0x20}, {0x01, 0x01, 0, 0, 0, 0, 0, 0}}, xbox.sent.toArray());
        // Only these two control transfers are expected, and in this order.
        assertEquals(List.of("a1 1 101 0", "c1 1 100 0"), controls(xbox));
        // Input is read from IN endpoint 0x81 only after the setup above has run.
        xbox.report(0x81, 0, 0x14, 0x10, 0);
        assertEquals(1, page.await("gamepadInput", 1).size());
    }

    @Test
    public void an8BitDoTakesItsVendorInterfaceAndSetsItsAlternateSettings() throws Exception {
        start();
        UsbGamepad eightBitDo = new UsbGamepad("8BitDo Pro 2", 0x2DC8, 0x3106, 0,
                usbInterface(0, 3, endpoint(0x81, USB_ENDPOINT_XFER_INT)),
                usbInterface(1, 255, endpoint(0x82, USB_ENDPOINT_XFER_INT), endpoint(0x02, USB_ENDPOINT_XFER_INT)));
        find(true, eightBitDo);

        // Interface 1 (class 255) is claimed although interface 0 is class 3, unlike the HID-first
        // choice in the next test.
        assertEquals(1, eightBitDo.claimed.getId());
        // Only the first four control transfers are fixed here, and only the count of OUT writes
        // is checked, not their bytes.
        assertEquals(List.of("1 b 0 1", "1 b 1 1", "a1 1 101 0", "c1 1 100 0"), controls(eightBitDo).subList(0, 4));
        assertEquals(5, eightBitDo.sent.size());
    }

    @Test
    public void hidComesBeforeVendorAndInterruptBeforeBulk() throws Exception {
        start();
        UsbGamepad gamepad = new UsbGamepad("Pad", 0x1234, 1, 0,
                usbInterface(0, 255, endpoint(0x83, USB_ENDPOINT_XFER_BULK)),
                usbInterface(1, 3, endpoint(0x82, USB_ENDPOINT_XFER_BULK), endpoint(0x81, USB_ENDPOINT_XFER_INT)));
        find(true, gamepad);
        // Both reports are queued, but only the one on 0x81 is read if the interrupt endpoint was
        // chosen, so the button pressed below shows which endpoint is in use.
        gamepad.report(0x82, 0x01);
        gamepad.report(0x81, 0x02);

        // The class-3 interface 1 wins over the class-255 interface listed first.
        assertEquals(1, gamepad.claimed.getId());
        JSONObject input = page.await("gamepadInput", 1).get(0);
        assertTrue(input.getJSONArray("buttons").getJSONObject(1).getBoolean("pressed"));
    }

    @Test
    public void noUsableInterfaceOrInEndpointOpensNothing() throws Exception {
        start();
        UsbGamepad noInterface = new UsbGamepad("Xbox", 0x045E, 1, 0, usbInterface(0, 8, endpoint(0x81, USB_ENDPOINT_XFER_INT)));
        UsbGamepad noInEndpoint = new UsbGamepad("Pad", 0x1234, 1, 0, usbInterface(0, 3, endpoint(0x01, USB_ENDPOINT_XFER_INT)));
        find(true, noInterface, noInEndpoint);

        // The first device is vendor 0x045E with only a class-8 interface; the second has only OUT
        // endpoint 0x01. claimed stays null as long as claimInterface is never called.
        assertNull(noInterface.claimed);
        assertNull(noInEndpoint.claimed);
        // Waits the full two seconds and expects no connected event.
        assertEquals(0, page.await("gamepadConnected", 1).size());
    }

    /**
     * Formats each control transfer as hex requestType, request, value and index; for example,
     * {0xA1, 1, 0x101, 0} becomes "a1 1 101 0".
     */
    private static List<String> controls(UsbGamepad gamepad) {
        return gamepad.controls.stream().map(c -> String.format("%x %x %x %x", c[0], c[1], c[2], c[3]))
                .collect(Collectors.toList());
    }
}
