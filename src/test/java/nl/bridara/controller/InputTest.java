/*
 * Connects one permitted HID gamepad and checks the gamepadInput events its reports produce: which
 * of the 16 buttons are pressed, and the button and axis values scaled from raw bytes. It also
 * checks that an input equal to the last one is not sent again, and that a reply to a control IN
 * transfer is used as a report.
 */
package nl.bridara.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import nl.bridara.controller.stubs.UsbGamepad;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class InputTest extends Harness {
    private UsbGamepad gamepad;

    /**
     * Must run first in each test: it starts the app and opens the gamepad at index 0, so its read
     * loop polls endpoint 0x81.
     */
    private void connect() throws Exception {
        start();
        gamepad = hidGamepad("Pad");
        find(true, gamepad);
    }

    /**
     * Returns the indices of the pressed buttons, and asserts that every input carries exactly 16
     * buttons.
     */
    private static List<Integer> pressed(JSONObject input) throws Exception {
        List<Integer> pressed = new ArrayList<>();
        JSONArray buttons = input.getJSONArray("buttons");
        assertEquals(16, buttons.length());
        for (int i = 0; i < buttons.length(); i++) {
            if (buttons.getJSONObject(i).getBoolean("pressed")) {
                pressed.add(i);
            }
        }
        return pressed;
    }

    private static double[] axes(JSONObject input) throws Exception {
        JSONArray axes = input.getJSONArray("axes");
        double[] values = new double[axes.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = axes.getDouble(i);
        }
        return values;
    }

    @Test
    public void eachReportLayoutIsParsedAndAnUnchangedReportIsNotSentAgain() throws Exception {
        connect();
        // Six reports of several lengths. The second and third are identical, so only five inputs
        // are sent, and the await for six returns those five after two seconds.
        gamepad.report(0x81, 0x02, 0x20, 0, 0, 0, 0, 0, 0, 0, 0, 0x05, 0x80);
        gamepad.report(0x81, 0, 0, 0x41, 0x02, 128, 200);
        gamepad.report(0x81, 0, 0, 0x41, 0x02, 128, 200);
        gamepad.report(0x81, 0x03, 0x01);
        gamepad.report(0x81, 0, 0, 0, 0, 0, 0, 0, 0, 0xFF, 0xFF, 0, 0, 0, 0x80, 0, 0x80);
        gamepad.report(0x81, 0, 0, 0, 0xFF, 0, 0, 0, 0, 0, 0xFF, 0, 0, 0, 0, 0, 0);
        List<JSONObject> inputs = page.await("gamepadInput", 6);
        assertEquals(5, inputs.size());

        JSONObject header = inputs.get(0);
        assertEquals(0, header.getInt("index"));
        assertEquals("Pad", header.getString("id"));
        assertEquals(gamepad.device.getDeviceName(), header.getString("deviceName"));
        assertEquals(List.of(0, 2, 15), pressed(header));
        assertArrayEquals(new double[] {-1, -1, -1, -1, -1, -1}, axes(header), 1e-9);

        JSONObject triggers = inputs.get(1);
        // Trigger values are raw/255, so 128 gives about 0.502 and 200 about 0.784; button 7 (200)
        // counts as pressed, while button 6 (128) does not.
        assertEquals(List.of(0, 7, 9), pressed(triggers));
        JSONArray buttons = triggers.getJSONArray("buttons");
        assertEquals(128 / 255.0, buttons.getJSONObject(6).getDouble("value"), 1e-9);
        assertEquals(200 / 255.0, buttons.getJSONObject(7).getDouble("value"), 1e-9);
        // 8-bit axes map 0..255 onto -1..1 as raw/127.5 - 1: 2 gives about -0.984 and 128 about
        // 0.004.
        assertArrayEquals(new double[] {2 / 127.5 - 1, 128 / 127.5 - 1, 200 / 127.5 - 1}, axes(triggers), 1e-9);

        assertEquals(List.of(0, 1, 8), pressed(inputs.get(2)));
        // This short report yields buttons but no axes at all.
        assertEquals(0, axes(inputs.get(2)).length);

        // 16-bit axes use raw/32767.5 - 1, so 0xFFFF gives 1, 0 gives -1 and 32768 gives about
        // 0.000015.
        assertArrayEquals(new double[] {1, -1, 32768 / 32767.5 - 1, 32768 / 32767.5 - 1}, axes(inputs.get(3)), 1e-9);
        assertArrayEquals(new double[] {1, -1, -1, -1, -1, -1}, axes(inputs.get(4)), 1e-9);
    }

    @Test
    public void aGetReportAnswerIsUsedAsTheReport() throws Exception {
        connect();
        // The next control IN transfer takes this queued reply; the assertions show it presses
        // button 2.
        gamepad.controlReply(0x04);
        assertEquals(List.of(2), pressed(page.await("gamepadInput", 1).get(0)));
        int[] getReport = gamepad.controls.get(0);
        // The first recorded control transfer: requestType 0xA1 has the IN bit set, with request
        // 0x01, value 0x0100 and index 0.
        assertArrayEquals(new int[] {0xA1, 0x01, 0x0100, 0}, getReport);
    }
}
