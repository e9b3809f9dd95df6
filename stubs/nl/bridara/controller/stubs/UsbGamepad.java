package nl.bridara.controller.stubs;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for a USB gamepad (hardware): a UsbDevice with its interfaces and endpoints, and, in
 * Connection, the shadow of the UsbDeviceConnection that the app opens on it. An IN bulk transfer
 * takes the next report queued for its endpoint, waiting up to its timeout, else returns -1; OUT
 * bulk transfers and control transfers are recorded; an IN control transfer returns -1 unless a
 * reply was queued.
 */
public class UsbGamepad {
    private static final Map<String, UsbGamepad> GAMEPADS = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_ADDRESS = new AtomicInteger(1);

    public final UsbDevice device;
    /** The data of each OUT bulk transfer. */
    public final List<byte[]> sent = new CopyOnWriteArrayList<>();
    /** requestType, request, value and index of each control transfer. */
    public final List<int[]> controls = new CopyOnWriteArrayList<>();
    public volatile UsbInterface claimed;
    public volatile boolean released;
    public volatile boolean closed;
    private final Map<Integer, BlockingQueue<byte[]>> reports = new ConcurrentHashMap<>();
    private final BlockingQueue<byte[]> controlReplies = new LinkedBlockingQueue<>();

    public UsbGamepad(String productName, int vendorId, int productId, int deviceClass, UsbInterface... interfaces) {
        UsbConfiguration configuration = new UsbConfiguration(1, "", 0, 0);
        configuration.setInterfaces(interfaces);
        String name = "/dev/bus/usb/001/" + NEXT_ADDRESS.getAndIncrement();
        device = new UsbDevice.Builder(name, vendorId, productId, deviceClass, 0, 0, "", productName, "1.0",
                new UsbConfiguration[] {configuration}, null, false, false, false, false, false)
                .build(ReflectionHelpers.createNullProxy(IUsbSerialReader.class));
        GAMEPADS.put(name, this);
    }

    public static UsbInterface usbInterface(int id, int interfaceClass, UsbEndpoint... endpoints) {
        UsbInterface usbInterface = new UsbInterface(id, 0, "", interfaceClass, 0, 0);
        usbInterface.setEndpoints(endpoints);
        return usbInterface;
    }

    /** An endpoint whose direction is bit 7 of its address, with 64-byte packets. */
    public static UsbEndpoint endpoint(int address, int type) {
        return new UsbEndpoint(address, type, 64, 1);
    }

    /** Queues a report for the IN endpoint at address. */
    public void report(int address, int... bytes) {
        reports(address).add(toBytes(bytes));
    }

    private BlockingQueue<byte[]> reports(int address) {
        return reports.computeIfAbsent(address, a -> new LinkedBlockingQueue<>());
    }

    /** Queues the reply to the next IN control transfer. */
    public void controlReply(int... bytes) {
        controlReplies.add(toBytes(bytes));
    }

    private static byte[] toBytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    private static int copy(byte[] data, byte[] buffer, int length) {
        int count = Math.min(data.length, length);
        System.arraycopy(data, 0, buffer, 0, count);
        return count;
    }

    /** The connection to a stand-in gamepad. */
    @Implements(UsbDeviceConnection.class)
    public static class Connection {
        @RealObject
        private UsbDeviceConnection realConnection;

        private UsbGamepad gamepad() {
            UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
            return GAMEPADS.get(device.getDeviceName());
        }

        @Implementation
        protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
            gamepad().claimed = usbInterface;
            // Always succeeds and ignores force, whereas Android's claimInterface returns false
            // when the interface cannot be claimed.
            return true;
        }

        @Implementation
        protected boolean releaseInterface(UsbInterface usbInterface) {
            gamepad().released = true;
            return true;
        }

        @Implementation
        protected boolean setInterface(UsbInterface usbInterface) {
            // Changes nothing and returns true, whereas Android's setInterface sends the setting
            // to the device and returns false on failure.
            return true;
        }

        @Implementation
        protected void close() {
            gamepad().closed = true;
        }

        @Implementation
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length,
                int timeout) {
            UsbGamepad gamepad = gamepad();
            gamepad.controls.add(new int[] {requestType, request, value, index});
            if ((requestType & UsbConstants.USB_DIR_IN) == 0) {
                // An OUT control transfer sends nothing and reports all length bytes as done,
                // whereas Android's returns the bytes actually transferred or a negative value on
                // failure.
                return length;
            }
            byte[] reply = gamepad.controlReplies.poll();
            return reply == null ? -1 : copy(reply, buffer, length);
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            UsbGamepad gamepad = gamepad();
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                gamepad.sent.add(Arrays.copyOf(buffer, length));
                return length;
            }
            try {
                // A timeout of 0 returns at once here, whereas Android's waits without limit.
                byte[] report = gamepad.reports(endpoint.getAddress()).poll(timeout, TimeUnit.MILLISECONDS);
                return report == null ? -1 : copy(report, buffer, length);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return -1;
            }
        }
    }
}
