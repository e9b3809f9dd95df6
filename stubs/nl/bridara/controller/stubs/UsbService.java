package nl.bridara.controller.stubs;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Stand-in for Android's USB service: plugging and unplugging a device (the device list and the
 * USB_DEVICE_ATTACHED and USB_DEVICE_DETACHED broadcasts that the system sends), and the
 * permission dialog, which keeps each request's PendingIntent until answer() allows or denies it
 * and then sends it with EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED filled in.
 */
@Implements(UsbManager.class)
public class UsbService extends ShadowUsbManager {
    private static final List<UsbDevice> requestedDevices = new ArrayList<>();
    private static final List<PendingIntent> requestIntents = new ArrayList<>();

    /** Unplugs every device and closes every dialog; tests call it, as Robolectric does not. */
    public static synchronized void reset() {
        ShadowUsbManager.reset();
        requestedDevices.clear();
        requestIntents.clear();
    }

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
        synchronized (UsbService.class) {
            requestedDevices.add(device);
            requestIntents.add(pendingIntent);
        }
    }

    /** The devices whose permission dialog is open, oldest first. */
    public static synchronized List<UsbDevice> requests() {
        return new ArrayList<>(requestedDevices);
    }

    /** Answers the oldest open permission dialog. */
    public void answer(boolean allow) throws PendingIntent.CanceledException {
        UsbDevice device;
        PendingIntent pendingIntent;
        synchronized (UsbService.class) {
            device = requestedDevices.remove(0);
            pendingIntent = requestIntents.remove(0);
        }
        if (allow) {
            grantPermission(device);
        }
        Intent answer = new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, allow);
        pendingIntent.send(RuntimeEnvironment.getApplication(), 0, answer);
        ShadowLooper.idleMainLooper();
    }

    public void plugIn(UsbDevice device) {
        addOrUpdateUsbDevice(device, false);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, device);
    }

    public void unplug(UsbDevice device) {
        removeUsbDevice(device);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, device);
    }

    private static void broadcast(String action, UsbDevice device) {
        // Sent by the application and delivered before this returns, because the main looper is
        // idled; on Android the system sends these broadcasts and they arrive asynchronously.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
        ShadowLooper.idleMainLooper();
    }
}
