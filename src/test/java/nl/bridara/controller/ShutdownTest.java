/*
 * Checks that destroying the activity stops the plugin. Its executor must terminate, the open
 * gamepad's interface must be released and its connection closed, and the USB attach receiver must
 * be unregistered.
 */
package nl.bridara.controller;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import nl.bridara.controller.stubs.UsbGamepad;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class ShutdownTest extends Harness {
    @Test
    public void destroyingTheActivityEndsTheReadLoops() throws Exception {
        start();
        UsbGamepad gamepad = hidGamepad("Pad");
        find(true, gamepad);
        // Reads the plugin instance's private executor field by reflection, so that its
        // termination can be awaited.
        ExecutorService executor = ReflectionHelpers.getField(
                controller.get().getBridge().getPlugin("UsbGamepad").getInstance(), "executor");

        // Harness.destroy() then skips, because the activity is already destroyed.
        controller.pause().stop().destroy();

        assertTrue(executor.awaitTermination(2, TimeUnit.SECONDS));
        assertTrue(gamepad.released);
        assertTrue(gamepad.closed);
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(w -> w.getIntentFilter().hasAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)));
    }
}
