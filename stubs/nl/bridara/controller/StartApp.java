package nl.bridara.controller;

import nl.bridara.controller.stubs.UsbGamepad;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The start: runs MainActivity under Robolectric with the stand-ins of stubs/, does the page's part,
 * plugs in a stand-in gamepad, allows it, feeds it reports, unplugs it, and prints each message that
 * the page receives. Run it with: mvn test -Dtest=StartApp
 */
public class StartApp extends Harness {
    @Test
    public void run() throws Exception {
        start();
        page.call("requestUsbPermissions", new JSONObject());
        page.await("requestUsbPermissions", 1);
        UsbGamepad gamepad = hidGamepad("USB Gamepad");
        usb().plugIn(gamepad.device);
        usb().answer(true);
        gamepad.report(0x81, 0, 0, 0x01, 0x00, 0, 0);
        gamepad.report(0x81, 0, 0, 0x03, 0x80, 0, 200);
        page.await("gamepadInput", 2);
        usb().unplug(gamepad.device);
        page.await("gamepadDisconnected", 1);
        for (JSONObject message : page.messages()) {
            System.out.println(message.getString("callbackId") + " " + message.opt("data"));
        }
    }
}
