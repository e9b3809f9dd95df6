/*
 * Exposes USB game controllers to a Capacitor web layer by reading their raw reports on Android
 * and emitting them as JavaScript events. Devices found at load, on attach, or through
 * requestUsbPermissions must pass isGamepad before requestPermission runs. Once access is granted,
 * either directly or through the broadcast receiver, startReadingDevice picks an interface and IN
 * endpoint, claims it, assigns a slot 0–3, sends gamepadConnected and starts a read loop on the
 * executor. The loop forwards changed reports as gamepadInput through parseGamepadData until its
 * readingThreads flag turns false, then releases and closes the connection. stopReadingDevice
 * clears that flag, frees the slot and sends gamepadDisconnected, and handleOnDestroy stops every
 * loop.
 */
package nl.bridara.controller;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

/**
 * Registered under the name UsbGamepad. The JavaScript side uses this name to call
 * requestUsbPermissions and to subscribe to the events this class sends through notifyListeners.
 */
@CapacitorPlugin(name = "UsbGamepad")
public class UsbGamepadPlugin extends Plugin {
    private static final String TAG = "UsbGamepad";
    /**
     * Private action for permission replies. The same string is used in the receiver's
     * IntentFilter in load and in the PendingIntent in requestPermission, so changing one without
     * the other means grants never reach startReadingDevice.
     */
    private static final String ACTION_USB_PERMISSION = "com.example.controller.USB_PERMISSION";

    /**
     * Set in load. Every method that lists, opens or asks permission for devices dereferences it,
     * so none of them may run before load.
     */
    private UsbManager usbManager;
    /**
     * Each started device occupies one pool thread for as long as its read loop runs. A cached
     * pool creates threads as needed, so the four index slots are the only cap.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * All of these maps are keyed by UsbDevice.getDeviceName(), so the same key must be used when
     * starting, reading and stopping a device. They are concurrent maps, as the read loops' worker
     * threads change them while the main thread does.
     */
    private ConcurrentHashMap<String, UsbDeviceConnection> activeConnections = new ConcurrentHashMap<>();
    /**
     * True while a device's read loop should keep running. startReadingDevice sets it just before
     * submitting the loop and checks it to skip a second start. stopReadingDevice and
     * handleOnDestroy set it false, and the loop exits at its next check.
     */
    private ConcurrentHashMap<String, Boolean> readingThreads = new ConcurrentHashMap<>();
    /**
     * Copy of the last report forwarded for each device. The read loop compares each new packet
     * against it so that identical repeated reports are not sent to JavaScript.
     */
    private ConcurrentHashMap<String, byte[]> lastDataSent = new ConcurrentHashMap<>();
    /**
     * Slot number 0–3 given to each device and sent as index in the events. An entry lasts until
     * stopReadingDevice removes it, so a device started again before then keeps its slot.
     */
    private ConcurrentHashMap<String, Integer> deviceIndices = new ConcurrentHashMap<>();
    /**
     * Slot i is true while some entry in deviceIndices holds i. The array length is the cap: with
     * all four true, startReadingDevice finds no slot and returns without opening the device.
     */
    private boolean[] usedIndices = new boolean[4]; // Track up to 4 controllers

    /**
     * Handles three broadcasts. A permission answer starts reading on a grant, a device attach
     * asks permission for gamepads, and a detach stops reading.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                // The lock is the receiver object itself, so two permission replies are handled
                // one after the other instead of both entering startReadingDevice from here at
                // once.
                synchronized (this) {
                    // The system fills in the device and grant extras on the PendingIntent built
                    // in requestPermission. All devices share one action, so this extra is what
                    // says which device the reply is for.
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    boolean permissionGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);

                    Log.d(TAG, "========================================");
                    Log.d(TAG, "USB PERMISSION RESPONSE RECEIVED");
                    Log.d(TAG, "Device: " + (device != null ? device.getProductName() : "null"));
                    Log.d(TAG, "Permission granted: " + permissionGranted);
                    Log.d(TAG, "Intent extras: " + intent.getExtras());
                    Log.d(TAG, "========================================");

                    // On a grant, startReadingDevice runs on the thread delivering the broadcast.
                    // Its interface setup, including the init transfers and pauses, therefore
                    // blocks that thread until the read loop is submitted.
                    if (permissionGranted) {
                        if (device != null) {
                            Log.d(TAG, "✅ USB permission GRANTED for: " + device.getProductName());
                            startReadingDevice(device);
                        } else {
                            Log.e(TAG, "❌ Permission granted but device is NULL!");
                        }
                    } else {
                        Log.w(TAG, "❌ USB permission DENIED by user");
                        // The event carries an empty object, so JavaScript learns that a request
                        // was refused but not for which device.
                        notifyListeners("usbPermissionDenied", new JSObject());
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Only devices passing isGamepad get a permission request. If permission is
                // already held, requestPermission starts reading at once.
                if (device != null && isGamepad(device)) {
                    Log.d(TAG, "Gamepad attached: " + device.getProductName());
                    requestPermission(device);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device != null) {
                    Log.d(TAG, "USB device detached: " + device.getProductName());
                    // There is no isGamepad check here, so any detached device goes through
                    // stopReadingDevice. For a device that was never started, that just sends
                    // gamepadDisconnected without an index.
                    stopReadingDevice(device);
                }
            }
        }
    };

    /**
     * Only logs. All setup waits for load, where the context and system services are available.
     */
    public UsbGamepadPlugin() {
        Log.d(TAG, "========================================");
        Log.d(TAG, "UsbGamepadPlugin CONSTRUCTOR called");
        Log.d(TAG, "========================================");
    }

    @Override
    public void load() {
        Log.d(TAG, "========================================");
        Log.d(TAG, "UsbGamepad plugin LOAD called");
        Log.d(TAG, "========================================");

        // Must be set before checkExistingDevices runs, which is why the receiver registration and
        // device scan come after it.
        usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
        Log.d(TAG, "UsbManager obtained: " + (usbManager != null));

        // One receiver handles the private permission action together with the system attach and
        // detach actions. onReceive does the branching.
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        // The registerReceiver overload with flags is used from API 33 (TIRAMISU) on.
        // RECEIVER_NOT_EXPORTED keeps other apps from sending broadcasts to this receiver. Older
        // versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(usbReceiver, filter);
        }

        Log.d(TAG, "USB broadcast receiver registered");
        Log.d(TAG, "UsbGamepad plugin fully loaded and ready");
        Log.d(TAG, "========================================");
        // Runs last so the receiver is already registered when requestPermission raises a dialog.
        // Otherwise the grant for a device plugged in before launch could arrive with no receiver
        // to start reading it.
        checkExistingDevices();
    }

    /**
     * Logs the descriptor of every connected device and asks permission for each one isGamepad
     * accepts. Devices that already have permission are started at once through requestPermission.
     */
    private void checkExistingDevices() {
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Log.d(TAG, "========================================");
        Log.d(TAG, "Checking existing USB devices...");
        Log.d(TAG, "Total USB devices connected: " + deviceList.size());
        for (UsbDevice device : deviceList.values()) {
            Log.d(TAG, "Device: " + device.getDeviceName());
            Log.d(TAG, "  Product: " + device.getProductName());
            Log.d(TAG, "  Vendor ID: " + device.getVendorId());
            Log.d(TAG, "  Product ID: " + device.getProductId());
            Log.d(TAG, "  Device Class: " + device.getDeviceClass());
            Log.d(TAG, "  Interface Count: " + device.getInterfaceCount());
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                Log.d(TAG, "    Interface " + i + " class: " + device.getInterface(i).getInterfaceClass());
            }
            boolean isGamepadDevice = isGamepad(device);
            Log.d(TAG, "  Is Gamepad: " + isGamepadDevice);
            if (isGamepadDevice) {
                Log.d(TAG, "  >>> REQUESTING PERMISSION FOR GAMEPAD <<<");
                requestPermission(device);
            }
        }
        Log.d(TAG, "========================================");
    }

    /**
     * Opens a device and starts its read loop in this order: reserve a slot, pick an interface and
     * IN endpoint, open and claim, run the vendor-specific setup, send gamepadConnected, then
     * submit the loop. Each early return logs and leaves the device unread. The worker thread, not
     * this method, closes the connection once the loop ends.
     */
    private void startReadingDevice(UsbDevice device) {
        String deviceKey = device.getDeviceName();

        // A device that is being read already is left as it is, so asking again opens no second
        // connection and starts no second read loop.
        if (readingThreads.getOrDefault(deviceKey, false)) {
            Log.d(TAG, "Already reading from " + device.getProductName());
            return;
        }

        // Find or assign index for this device
        int gamepadIndex = -1;
        // A new device takes the lowest free slot. With usedIndices = [true, false, true, false],
        // the loop stops at i = 1, marks it used and records 1 for this device key. If all four
        // are taken, gamepadIndex stays -1.
        if (!deviceIndices.containsKey(deviceKey)) {
            // Find first available index
            for (int i = 0; i < usedIndices.length; i++) {
                if (!usedIndices[i]) {
                    gamepadIndex = i;
                    usedIndices[i] = true;
                    deviceIndices.put(deviceKey, gamepadIndex);
                    Log.d(TAG, "Assigned new gamepad index: " + gamepadIndex + " to " + device.getProductName());
                    break;
                }
            }
        } else {
            // An existing entry means the device already holds a slot, so it keeps the same index
            // and usedIndices is left as it is.
            gamepadIndex = deviceIndices.get(deviceKey);
            Log.d(TAG, "Device reconnected - reusing index: " + gamepadIndex);
        }

        // Without a slot the device is not opened at all. A fifth controller stays idle until
        // stopReadingDevice frees a slot and the device is started again.
        if (gamepadIndex == -1) {
            Log.e(TAG, "❌ No available gamepad indices (max 4 controllers reached)");
            return;
        }

        // Log all interfaces and endpoints
        Log.d(TAG, "========================================");
        // Descriptor dump for logs only; the selection below walks the interfaces again.
        Log.d(TAG, "Device has " + device.getInterfaceCount() + " interface(s)");
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface iface = device.getInterface(i);
            Log.d(TAG, "Interface " + i + ": class=" + iface.getInterfaceClass() +
                    ", subclass=" + iface.getInterfaceSubclass() +
                    ", protocol=" + iface.getInterfaceProtocol() +
                    ", endpoints=" + iface.getEndpointCount());

            for (int j = 0; j < iface.getEndpointCount(); j++) {
                UsbEndpoint ep = iface.getEndpoint(j);
                Log.d(TAG, "  Endpoint " + j + ": type=" + ep.getType() +
                        ", dir=" + (ep.getDirection() == UsbConstants.USB_DIR_IN ? "IN" : "OUT") +
                        ", addr=" + ep.getAddress() +
                        ", maxPacket=" + ep.getMaxPacketSize());
            }
        }
        Log.d(TAG, "========================================");

        // Find interface to use (check product name for 8BitDo)
        UsbInterface intf = null;
        // getProductName can be null, hence the null check before contains. is8BitDo later changes
        // the interface choice, the alternate-setting requests, the init sequence, the timeout
        // polling and the change test in the loop.
        boolean is8BitDo = device.getProductName() != null && device.getProductName().contains("8BitDo");

        // The preferred class ends the search at its first match: vendor-specific when is8BitDo is
        // set, HID otherwise. The two fallbacks only take an interface while nothing is chosen
        // yet. Example: for a non-is8BitDo device with interfaces [class 255, HID], interface 0 is
        // taken as a fallback, then interface 1 replaces it and breaks, so HID wins.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface iface = device.getInterface(i);

            // For 8BitDo, use vendor-specific interface (class 255, XInput mode)
            if (is8BitDo && iface.getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC) {
                intf = iface;
                Log.d(TAG, "Using vendor-specific interface " + i + " (8BitDo XInput)");
                break;
            }

            // For other controllers, prefer HID class
            if (!is8BitDo && iface.getInterfaceClass() == UsbConstants.USB_CLASS_HID) {
                intf = iface;
                Log.d(TAG, "Using HID interface " + i);
                break;
            }

            // Fallback: use vendor-specific if nothing selected yet
            if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC && intf == null) {
                intf = iface;
                Log.d(TAG, "Using vendor-specific interface " + i + " (likely XInput)");
            }

            // Fallback: use first HID found
            if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_HID && intf == null) {
                intf = iface;
                Log.d(TAG, "Using HID interface " + i + " (fallback)");
            }
        }

        if (intf == null) {
            Log.e(TAG, "No usable interface found");
            return;
        }

        // Find IN endpoint
        UsbEndpoint endpoint = null;
        // The first interrupt IN endpoint wins and ends the search. A bulk IN endpoint is kept
        // only while nothing else is chosen. With endpoints [bulk IN, interrupt IN], the bulk one
        // is taken first and then replaced by the interrupt one.
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint ep = intf.getEndpoint(i);
            Log.d(TAG, "Endpoint " + i + ": type=" + ep.getType() +
                    ", direction=" + ep.getDirection() +
                    ", address=" + ep.getAddress());

            // Prefer interrupt IN endpoint (for HID)
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_INT &&
                    ep.getDirection() == UsbConstants.USB_DIR_IN) {
                endpoint = ep;
                Log.d(TAG, "Using interrupt IN endpoint " + i);
                break;
            }

            // Fallback: use bulk IN endpoint (for XInput)
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                    ep.getDirection() == UsbConstants.USB_DIR_IN && endpoint == null) {
                endpoint = ep;
                Log.d(TAG, "Using bulk IN endpoint " + i + " (XInput fallback)");
            }
        }

        if (endpoint == null) {
            Log.e(TAG, "No IN endpoint found");
            return;
        }

        // openDevice returns null when the device can't be opened, so this check ends setup before
        // any claim. The slot reserved above stays in deviceIndices.
        UsbDeviceConnection connection = usbManager.openDevice(device);

        if (connection == null) {
            Log.e(TAG, "Failed to open device connection");
            return;
        }

        // Passing true lets Android detach a kernel driver bound to the interface. If the claim
        // fails, the connection is closed here, since no read loop will exist to close it.
        if (!connection.claimInterface(intf, true)) {
            Log.e(TAG, "Failed to claim interface");
            connection.close();
            return;
        }

        // Try to set interface to get the device to start sending data
        if (is8BitDo) {
            Log.d(TAG, "8BitDo detected - trying alternate interface settings");

            // Runs twice, for alt 0 and then alt 1, each time calling setInterface and then
            // sending the standard request directly. Results are only logged, so a failure does
            // not stop setup, and the last request sent asks for alternate setting 1.
            for (int altSetting = 0; altSetting <= 1; altSetting++) {
                boolean result = connection.setInterface(intf);
                Log.d(TAG, "  setInterface() result: " + result);

                // Also set the alternate setting via control transfer
                int ctrlResult = connection.controlTransfer(
                        0x01, // bmRequestType (standard, interface recipient, OUT)
                        0x0B, // bRequest (SET_INTERFACE)
                        altSetting, // wValue (alternate setting)
                        intf.getId(), // wIndex (interface number)
                        null, // data
                        0, // wLength
                        1000 // timeout
                );
                Log.d(TAG, "  SET_INTERFACE(alt=" + altSetting + ") result: " + ctrlResult);
            }
        }

        // Recorded before the optional init, so the open connection is in the map while setup
        // continues. The worker removes it after closing.
        activeConnections.put(deviceKey, connection);

        // XInput controller initialization (Microsoft vendor or 8BitDo)
        boolean isXInputDevice = (intf.getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC);
        // This setup runs only for a vendor-specific interface on a device with vendor ID 0x045E
        // or with is8BitDo set. Every other device goes straight to gamepadConnected.
        if (isXInputDevice && (device.getVendorId() == 0x045E || is8BitDo)) {
            Log.d(TAG, "Detected Xbox/XInput controller - attempting initialization");

            // Find OUT endpoint for sending commands
            UsbEndpoint outEndpoint = null;
            // Takes the first OUT endpoint of the claimed interface, whatever its transfer type,
            // to carry the init packets.
            for (int i = 0; i < intf.getEndpointCount(); i++) {
                UsbEndpoint ep = intf.getEndpoint(i);
                if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                    outEndpoint = ep;
                    Log.d(TAG, "Found OUT endpoint: addr=" + ep.getAddress() + ", type=" + ep.getType());
                    break;
                }
            }

            if (outEndpoint != null) {
                // XInput initialization sequences
                Log.d(TAG, "Sending XInput initialization sequences...");

                // Sent in order over the OUT endpoint. The packets go out unchanged and only the
                // transfer results are logged.
                byte[][] initSequences = {
                        {0x01, 0x03},
                        {0x00, 0x08, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00},
                        {0x01, 0x03, 0x00, 0x40, 0x00, 0x00, 0x00, 0x00},
                        {0x05, 0x20},
                        {0x01, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00}
                };

                // Each packet gets 500 ms to send, followed by a 50 ms pause, so this loop blocks
                // the calling thread for at least 250 ms. A failed send is logged and the next
                // packet still goes out.
                for (int i = 0; i < initSequences.length; i++) {
                    byte[] initPacket = initSequences[i];
                    int sent = connection.bulkTransfer(outEndpoint, initPacket, initPacket.length, 500);
                    Log.d(TAG, "  Init[" + i + "]: " + bytesToHex(initPacket) + " -> result=" + sent);
                    try {
                        Thread.sleep(50); // Wait between commands
                    } catch (InterruptedException e) {
                    }
                }

                // Try HID GET_REPORT via control transfer
                byte[] buffer = new byte[32];
                // Requests an input report on interface 0 into a 32-byte buffer. The data is only
                // logged, and a result of 0 or less leaves the buffer unlogged.
                int ctrlResult = connection.controlTransfer(
                        0xA1, // bmRequestType: IN | CLASS | INTERFACE
                        0x01, // bRequest: GET_REPORT
                        0x0101, // wValue: Input report (0x01), Report ID 1
                        0, // wIndex: Interface 0
                        buffer,
                        buffer.length,
                        500);
                Log.d(TAG, "  GET_REPORT(ID=1) result: " + ctrlResult);
                if (ctrlResult > 0) {
                    Log.d(TAG, "  Report data: " + bytesToHex(buffer));
                }

                Log.d(TAG, "XInput initialization complete");
            } else {
                Log.w(TAG, "No OUT endpoint found for XInput init");
            }

            // Also try a vendor-specific control transfer
            byte[] buffer = new byte[20];
            // Sent whether or not an OUT endpoint was found. Any response is only logged, and
            // nothing in setup depends on it.
            int result = connection.controlTransfer(0xC1, 0x01, 0x0100, 0x0000, buffer, buffer.length, 500);

            if (result > 0) {
                Log.d(TAG, "Control transfer response: " + bytesToHex(buffer));
            }
        }

        // Notify connection with proper index
        JSObject gamepadInfo = createGamepadInfo(device, gamepadIndex);
        Log.d(TAG, "========================================");
        Log.d(TAG, "Notifying gamepadConnected for: " + device.getProductName());
        Log.d(TAG, "  Index: " + gamepadIndex);
        Log.d(TAG, "  Device ID: " + gamepadInfo.getString("id"));
        Log.d(TAG, "========================================");
        // Sent before the loop starts, so JavaScript sees the connect event with its index, name
        // and IDs before the first gamepadInput for this device.
        notifyListeners("gamepadConnected", gamepadInfo);

        Log.d(TAG, "Started reading from " + device.getProductName());

        // Start reading thread with the resolved endpoint
        final UsbEndpoint finalEndpoint = endpoint;
        // The lambda needs effectively final copies. endpoint, intf and gamepadIndex are
        // reassigned above, so they can't be captured directly.
        final UsbInterface finalIntf = intf;
        final int finalGamepadIndex = gamepadIndex;
        // Set before execute so the loop's first condition check already reads true. If it were
        // set afterwards, a fast-starting worker could see the default false and exit at once,
        // closing the connection it was just given.
        readingThreads.put(deviceKey, true);

        Log.d(TAG, "Starting read thread for " + device.getProductName());
        Log.d(TAG, "  Endpoint type: " + finalEndpoint.getType());
        Log.d(TAG, "  Endpoint max packet size: " + finalEndpoint.getMaxPacketSize());
        Log.d(TAG, "  Endpoint address: " + finalEndpoint.getAddress());
        Log.d(TAG, "  Endpoint is interrupt type: " + (finalEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT));

        // Each device gets its own loop on a pool thread, which owns the connection from here on.
        // It reads, forwards changes, and on exit releases the interface and closes the
        // connection.
        executor.execute(() -> {
            // Sized to the endpoint's max packet size. Every transfer in the loop, including the
            // GET_REPORT control transfers, reads into this one buffer.
            byte[] buffer = new byte[finalEndpoint.getMaxPacketSize()];
            int readCount = 0;
            int errorCount = 0;
            // readCount counts successful reads and only gates logging. errorCount counts
            // non-timeout errors since the last good read. consecutiveTimeouts counts -1 results
            // for is8BitDo devices and triggers active polling.
            int consecutiveTimeouts = 0;

            Log.d(TAG, ">>> Read thread started for " + device.getProductName() +
                    " [index=" + finalGamepadIndex + ", thread=" + Thread.currentThread().getId() +
                    ", deviceKey=" + deviceKey + "]");

            // Checked once per pass, and a pass can wait on up to three 100 ms transfers. After
            // stopReadingDevice clears the flag, the loop may still read for about 300 ms before
            // the cleanup below runs.
            while (readingThreads.getOrDefault(deviceKey, false)) {
                int bytesRead = -1;

                // The interface never changes, so this is the same on every pass. Vendor-specific
                // interfaces skip the GET_REPORT poll and read only through the endpoint.
                boolean isXInput = (finalIntf.getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC);

                // For HID devices, actively poll the input report via GET_REPORT first
                if (!isXInput) {
                    // HID devices are polled for input report 0 on the claimed interface with a
                    // 100 ms timeout. A result above 0 means the buffer already holds a report,
                    // and the endpoint read below is skipped.
                    bytesRead = connection.controlTransfer(
                            0xA1, // IN | CLASS | INTERFACE
                            0x01, // GET_REPORT
                            0x0100, // Input report, ID 0
                            finalIntf.getId(),
                            buffer,
                            buffer.length,
                            100);
                }

                // Fallback to bulk/interrupt transfer if control didn't work
                if (bytesRead <= 0) {
                    // Reached when the poll gave nothing or was skipped. The loop treats -1 as a
                    // timeout and other negative values as errors.
                    bytesRead = connection.bulkTransfer(finalEndpoint, buffer, buffer.length, 100);
                }

                // For 8BitDo: if no data received but device seems connected, try active
                // polling
                if (bytesRead == -1 && is8BitDo) {
                    // Counted only for is8BitDo devices and only on -1. From the sixth -1 in a row
                    // on, each -1 is followed by a GET_REPORT for report ID 1. If that poll
                    // succeeds, the count is not reset because this branch was taken, so the next
                    // -1 polls again straight away.
                    consecutiveTimeouts++;
                    if (consecutiveTimeouts > 5) {
                        // Try active GET_REPORT after multiple timeouts
                        bytesRead = connection.controlTransfer(
                                0xA1, // IN | CLASS | INTERFACE
                                0x01, // GET_REPORT
                                0x0101, // Input report, ID 1
                                finalIntf.getId(),
                                buffer,
                                buffer.length,
                                100);
                        if (bytesRead > 0) {
                            Log.d(TAG, "Active polling successful for 8BitDo wired");
                        }
                    }
                } else if (bytesRead > 0) {
                    // For is8BitDo devices, a positive read ends the run of timeouts, so the poll
                    // above needs six fresh ones to fire again.
                    consecutiveTimeouts = 0; // Reset on successful read
                }

                if (bytesRead > 0) {
                    readCount++;
                    errorCount = 0; // Reset error count on success

                    // Check if data has changed
                    byte[] lastData = lastDataSent.get(deviceKey);
                    // The full comparison decides whether a report is forwarded: a first report, a
                    // change in length or any differing byte all count. Only the first bytesRead
                    // bytes are compared, since the buffer may hold older data past them.
                    boolean dataChanged = false;

                    if (lastData == null || lastData.length != bytesRead) {
                        dataChanged = true;
                    } else {
                        for (int i = 0; i < bytesRead; i++) {
                            if (buffer[i] != lastData[i]) {
                                dataChanged = true;
                                break;
                            }
                        }
                    }

                    if (dataChanged) {
                        // Check for meaningful changes (byte 2 is ignored for 8BitDo)
                        boolean substantiveChange = false;

                        // substantiveChange only decides logging. gamepadInput below is sent for
                        // every dataChanged report, including an is8BitDo report of at least 20
                        // bytes whose only difference is byte 2.
                        if (is8BitDo && lastData != null && lastData.length == bytesRead && bytesRead >= 20) {
                            // For 8BitDo, compare all bytes EXCEPT byte 2
                            for (int i = 0; i < bytesRead; i++) {
                                if (i == 2)
                                    continue; // Skip index 2
                                if (buffer[i] != lastData[i]) {
                                    substantiveChange = true;
                                    break;
                                }
                            }
                        } else {
                            // For other controllers, any change counts
                            if (lastData == null || lastData.length != bytesRead) {
                                substantiveChange = true;
                            } else {
                                for (int i = 0; i < bytesRead; i++) {
                                    if (buffer[i] != lastData[i]) {
                                        substantiveChange = true;
                                        break;
                                    }
                                }
                            }
                        }

                        // Log substantive changes or the first few reads
                        if (substantiveChange || (readCount <= 5)) {
                            // The first five reads are logged whether or not they count as
                            // substantive, and after that only substantive ones. At most the first
                            // 20 bytes are shown.
                            Log.d(TAG, device.getProductName() + " Read #" + readCount + ": " + bytesRead + " bytes");
                            StringBuilder hex = new StringBuilder();
                            for (int i = 0; i < Math.min(bytesRead, 20); i++) {
                                hex.append(String.format("%02X ", buffer[i]));
                            }
                            Log.d(TAG, "  Full packet: " + hex.toString());
                        }

                        // Store copy for next comparison
                        byte[] newData = new byte[bytesRead];
                        // A copy is stored, not the buffer itself, because the next transfer
                        // overwrites the buffer and the comparison would then always see equal
                        // bytes.
                        System.arraycopy(buffer, 0, newData, 0, bytesRead);
                        lastDataSent.put(deviceKey, newData);

                        // Parsed from the shared buffer with the real length, so stale bytes past
                        // bytesRead are not read as input.
                        JSObject gamepadState = parseGamepadData(device, buffer, bytesRead);
                        notifyListeners("gamepadInput", gamepadState);
                    }
                } else if (bytesRead < 0 && bytesRead != -1) {
                    // Only log real errors, not timeouts (-1)
                    errorCount++;
                    // Negative results other than -1 count as errors, while 0 falls through with
                    // no effect.
                    Log.e(TAG, "❌ USB READ ERROR #" + errorCount + ": code=" + bytesRead +
                            " from " + device.getProductName());
                    // errorCount is reset by any successful read, so this trips only after 11
                    // non-timeout errors with no data in between. The device is then stopped as on
                    // a detach, so its index is freed and JavaScript gets gamepadDisconnected.
                    if (errorCount > 10) {
                        Log.e(TAG, "❌ Too many errors, stopping read thread");
                        stopReadingDevice(device);
                        break;
                    }
                }
                // bytesRead == -1 (timeout) or 0 - just continue
            }
            Log.d(TAG, "========================================");
            Log.d(TAG, ">>> READ THREAD STOPPING");
            Log.d(TAG, "Device: " + device.getProductName());
            Log.d(TAG, "Total successful reads: " + readCount);
            Log.d(TAG, "Total errors: " + errorCount);
            Log.d(TAG, "Thread still marked as running: "
                    + readingThreads.getOrDefault(deviceKey, false));
            Log.d(TAG, "========================================");
            // Runs however the loop ended, so the thread that used the connection releases the
            // interface and closes it. The entry leaves activeConnections last.
            connection.releaseInterface(finalIntf);
            connection.close();
            activeConnections.remove(deviceKey);
            Log.d(TAG, "Connection closed for " + device.getProductName());
        });
    }

    /**
     * Only asks the read loop to stop; closing happens on the worker thread. Called from the
     * detach broadcast and from the worker after too many errors, it frees the slot and tells
     * JavaScript which index went away.
     */
    private void stopReadingDevice(UsbDevice device) {
        String deviceKey = device.getDeviceName();
        // Setting false instead of removing the key still makes startReadingDevice's
        // already-running check fail, so the device can be started again later.
        readingThreads.put(deviceKey, false);

        // Get the index before removing
        Integer gamepadIndex = deviceIndices.get(deviceKey);
        // The payload always has deviceName. index is added only if the device held a slot, so
        // JavaScript must handle its absence.
        JSObject info = new JSObject();
        info.put("deviceName", deviceKey);
        if (gamepadIndex != null) {
            info.put("index", gamepadIndex);
            Log.d(TAG, "Gamepad disconnected at index: " + gamepadIndex);

            // Free up the index
            if (gamepadIndex >= 0 && gamepadIndex < usedIndices.length) {
                // The bounds check keeps an out-of-range value from throwing. With index 2,
                // usedIndices[2] turns false and the next new device can take 2.
                usedIndices[gamepadIndex] = false;
                Log.d(TAG, "Index " + gamepadIndex + " freed for reuse");
            }
        }

        // Sent before the deviceIndices entry is removed below, and after the slot has already
        // been marked free.
        notifyListeners("gamepadDisconnected", info);

        // Clean up device index mapping
        deviceIndices.remove(deviceKey);
    }

    /**
     * Turns one raw report into the gamepadInput object: deviceName, index, id, timestamp, a
     * 16-entry buttons array and an axes array. The button layout is chosen from the bytes
     * themselves: a 0x02 0x20 header, a report of at least 4 bytes, or a 1–3 byte report, each
     * read by its own rule. Axes are read separately afterwards.
     */
    private JSObject parseGamepadData(UsbDevice device, byte[] data, int length) {
        String deviceKey = device.getDeviceName();

        // Get the correct index from deviceIndices map
        int gamepadIndex = deviceIndices.getOrDefault(deviceKey, 0);

        // index comes from the slot map and falls back to 0 when the device has no entry.
        JSObject state = new JSObject();
        state.put("deviceName", deviceKey);
        state.put("index", gamepadIndex);
        state.put("id", device.getProductName());
        state.put("timestamp", System.currentTimeMillis());

        // Initialize buttons array
        JSArray buttons = new JSArray();
        // All 16 buttons start released at 0.0, so each branch below only has to set the pressed
        // ones, and JavaScript always gets 16 entries.
        for (int i = 0; i < 16; i++) {
            JSObject button = new JSObject();
            button.put("pressed", false);
            button.put("value", 0.0);
            buttons.put(button);
        }

        // Log raw data for very short reports (likely button data)
        if (length <= 10) {
            // Logging only: reports of 10 bytes or fewer are dumped in full before parsing.
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < length; i++) {
                hex.append(String.format("%02X ", data[i]));
            }
            Log.d(TAG, device.getProductName() + " SHORT REPORT (" + length + " bytes): " + hex.toString());
        }

        // Reports starting with 0x02 0x20: buttons are read from bytes 10-11
        if (length > 2 && data[0] == 0x02 && data[1] == 0x20) {
            // Decode bytes 10-11 as button bitmask
            if (length >= 12) {
                // Only reached for reports of at least 12 bytes that start 0x02 0x20; shorter ones
                // with that header keep all buttons released. Masking with 0xFF makes the bytes
                // read as 0–255 instead of negative.
                int byte10 = data[10] & 0xFF;
                int byte11 = data[11] & 0xFF;

                // Only use bytes 10-11 if they have non-zero values
                if (byte10 != 0x00 || byte11 != 0x00) {
                    // Bit b of byte 10 is button b, and bit b of byte 11 is button 8 + b. Example:
                    // byte10 = 0x05 and byte11 = 0x80 press buttons 0, 2 and 15. When both bytes
                    // are 0 nothing is set, which gives the same all-released result.
                    for (int i = 0; i < 16; i++) {
                        int buttonByte = (i < 8) ? byte10 : byte11;
                        int bitIndex = i % 8;
                        int mask = 1 << bitIndex;

                        if ((buttonByte & mask) != 0) {
                            try {
                                JSObject btn = (JSObject) buttons.get(i);
                                btn.put("pressed", true);
                                btn.put("value", 1.0);
                            } catch (Exception e) {
                                Log.e(TAG, "Error setting button state", e);
                            }
                        }
                    }
                }
            }

            state.put("buttons", buttons);
        }
        // For controllers with simple button data in early bytes
        else if (length >= 4) {
            // Decode buttons from bytes 2-3
            int buttonByte1 = data[2] & 0xFF;
            // Uses the same bit layout as above but from bytes 2 and 3. Byte 3 is also read again
            // as the first axis further down.
            int buttonByte2 = data[3] & 0xFF;

            int pressedCount = 0;
            StringBuilder pressedButtons = new StringBuilder();

            for (int i = 0; i < 16; i++) {
                int buttonByte = (i < 8) ? buttonByte1 : buttonByte2;
                int bitIndex = i % 8;
                int mask = 1 << bitIndex;

                if ((buttonByte & mask) != 0) {
                    try {
                        JSObject btn = (JSObject) buttons.get(i);
                        btn.put("pressed", true);
                        btn.put("value", 1.0);
                        pressedCount++;
                        if (pressedButtons.length() > 0)
                            pressedButtons.append(",");
                        pressedButtons.append(i);
                    } catch (Exception e) {
                        Log.e(TAG, "Error setting button state", e);
                    }
                }
            }

            // Check triggers in bytes 4-5 (analog values 0-255)
            if (length >= 6) {
                // Bytes 4 and 5 overwrite buttons 6 and 7 with analog values, replacing whatever
                // bits 6 and 7 of byte 2 set.
                int ltValue = data[4] & 0xFF;
                int rtValue = data[5] & 0xFF;

                try {
                    // LT (Left Trigger) - button 6
                    JSObject ltBtn = (JSObject) buttons.get(6);
                    // Pressed only above 128, but value is always raw / 255. Example: 200 gives
                    // pressed with value 0.784, while 128 gives released with value 0.502.
                    if (ltValue > 128) { // Threshold for digital press
                        ltBtn.put("pressed", true);
                        ltBtn.put("value", ltValue / 255.0);
                        if (pressedButtons.length() > 0)
                            pressedButtons.append(",");
                        pressedButtons.append("6(LT)");
                        pressedCount++;
                    } else {
                        ltBtn.put("pressed", false);
                        ltBtn.put("value", ltValue / 255.0);
                    }

                    // RT (Right Trigger) - button 7
                    JSObject rtBtn = (JSObject) buttons.get(7);
                    if (rtValue > 128) { // Threshold for digital press
                        rtBtn.put("pressed", true);
                        rtBtn.put("value", rtValue / 255.0);
                        if (pressedButtons.length() > 0)
                            pressedButtons.append(",");
                        pressedButtons.append("7(RT)");
                        pressedCount++;
                    } else {
                        rtBtn.put("pressed", false);
                        rtBtn.put("value", rtValue / 255.0);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error setting trigger button state", e);
                }
            }

            // Log button changes
            if (pressedCount > 0) {
                Log.d(TAG, device.getProductName() + " buttons [" + pressedButtons +
                        "] bytes: " + String.format("%02X %02X", buttonByte1, buttonByte2));
            }

            state.put("buttons", buttons);
        }
        // Short HID reports (1-3 bytes) - likely button state only
        else if (length >= 1 && length <= 3) {
            // Reached only for 1–3 byte reports without the 0x02 0x20 header. Byte 0 bit b maps to
            // button b, and byte 1 bit b to button 8 + b. Example: the 2-byte report 0x03 0x01
            // presses buttons 0, 1 and 8.
            Log.d(TAG, device.getProductName() + " Parsing short HID report (" + length + " bytes)");

            // Try to decode first 1-2 bytes as button bitfield
            if (length >= 1) {
                int buttonByte = data[0] & 0xFF;
                for (int i = 0; i < 8 && i < 16; i++) {
                    int mask = 1 << i;
                    if ((buttonByte & mask) != 0) {
                        try {
                            JSObject btn = (JSObject) buttons.get(i);
                            btn.put("pressed", true);
                            btn.put("value", 1.0);
                            Log.d(TAG, "  Button " + i + " pressed (byte0 bit " + i + ")");
                        } catch (Exception e) {
                            Log.e(TAG, "Error setting button state", e);
                        }
                    }
                }
            }

            if (length >= 2) {
                int buttonByte2 = data[1] & 0xFF;
                for (int i = 0; i < 8; i++) {
                    int mask = 1 << i;
                    int btnIndex = i + 8;
                    if (btnIndex < 16 && (buttonByte2 & mask) != 0) {
                        try {
                            JSObject btn = (JSObject) buttons.get(btnIndex);
                            btn.put("pressed", true);
                            btn.put("value", 1.0);
                            Log.d(TAG, "  Button " + btnIndex + " pressed (byte1 bit " + i + ")");
                        } catch (Exception e) {
                            Log.e(TAG, "Error setting button state", e);
                        }
                    }
                }
            }

            state.put("buttons", buttons);
        } else {
            state.put("buttons", buttons);
        }

        // Parse axes
        JSArray axes = new JSArray();
        // There are two layouts. A report of at least 16 bytes with a non-zero byte 8 gives four
        // 16-bit axes; anything else gives one 8-bit axis per byte from 3 to 8. A report that
        // doesn't reach byte 3 gets an empty axes array.
        try {
            // For XInput devices (length >= 16 and byte 8 is non-zero), parse 16-bit values
            if (length >= 16 && data[8] != 0) {
                // XInput format: axes start at byte 8
                for (int i = 8; i < 16; i += 2) {
                    if (i + 1 < length) {
                        int low = data[i] & 0xFF;
                        int high = data[i + 1] & 0xFF;
                        // Little-endian and unsigned, low byte first. Bytes 0xFF 0x7F give 32767,
                        // 0x00 0x00 give 0, and 0xFF 0xFF give 65535.
                        int rawValue = (high << 8) | low;
                        // Maps 0..65535 onto -1.0..1.0: 0 gives -1.0, 65535 gives 1.0, and 32767
                        // gives about -0.00002. Pairs start at 8, 10, 12 and 14, so there are
                        // always four axes, since length is at least 16.
                        double axisValue = (rawValue / 32767.5) - 1.0;
                        axes.put(axisValue);
                    }
                }
            } else {
                // Standard parsing for non-XInput devices (bytes 3 to 8)
                for (int i = 3; i < Math.min(length, 9); i++) {
                    int rawValue = data[i] & 0xFF;
                    // Maps 0..255 onto -1.0..1.0: 0 gives -1.0, 255 gives 1.0, and 128 gives about
                    // 0.004. A 6-byte report yields three axes, from bytes 3, 4 and 5; a report of
                    // 9 bytes or more yields six.
                    double axisValue = (rawValue / 127.5) - 1.0;
                    axes.put(axisValue);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error adding axes", e);
        }
        state.put("axes", axes);

        return state;
    }

    /**
     * Payload of gamepadConnected. connected is always true here, and id is the product name,
     * which may be null.
     */
    private JSObject createGamepadInfo(UsbDevice device, int index) {
        JSObject info = new JSObject();
        info.put("index", index);
        info.put("id", device.getProductName());
        info.put("deviceName", device.getDeviceName());
        info.put("vendorId", device.getVendorId());
        info.put("productId", device.getProductId());
        info.put("connected", true);
        return info;
    }

    /**
     * Callable from JavaScript. Asks permission for every connected device that passes isGamepad
     * and resolves at once with how many there were. The call does not wait for any dialog, so
     * gamepadConnected or usbPermissionDenied arrive later as events.
     */
    @PluginMethod
    public void requestUsbPermissions(PluginCall call) {
        Log.d(TAG, "========================================");
        Log.d(TAG, "requestUsbPermissions() called from JavaScript");

        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Log.d(TAG, "Total USB devices: " + deviceList.size());

        int gamepadCount = 0;

        // Request permission for all gamepads
        for (UsbDevice device : deviceList.values()) {
            Log.d(TAG, "Checking device: " + device.getProductName());

            if (isGamepad(device)) {
                gamepadCount++;
                Log.d(TAG, ">>> IS GAMEPAD - requesting permission");
                requestPermission(device);
            } else {
                Log.d(TAG, "    Not a gamepad (class=" + device.getDeviceClass() + ")");
            }
        }

        Log.d(TAG, "Total gamepads found: " + gamepadCount);
        Log.d(TAG, "========================================");

        JSObject result = new JSObject();
        result.put("gamepadCount", gamepadCount);
        call.resolve(result);
    }

    /**
     * Either asks the system for access, with the answer arriving later in usbReceiver, or, when
     * access is already held, starts reading at once on the calling thread.
     */
    private void requestPermission(UsbDevice device) {
        Log.d(TAG, "requestPermission() called for: " + device.getProductName());

        if (!usbManager.hasPermission(device)) {
            Log.d(TAG, ">>> NO PERMISSION - REQUESTING PERMISSION DIALOG <<<");
            Log.d(TAG, "Device: " + device.getProductName());

            // Android requires a mutability flag on PendingIntent from API 31. It must be mutable,
            // as the USB service fills in EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED, and a mutable
            // one must name this app's package. Every device shares request code 0 and the same
            // action, so the receiver tells them apart only by the device extra.
            PendingIntent permissionIntent = PendingIntent.getBroadcast(
                    getContext(), 0,
                    new Intent(ACTION_USB_PERMISSION).setPackage(getContext().getPackageName()),
                    PendingIntent.FLAG_MUTABLE);

            Log.d(TAG, "Calling usbManager.requestPermission()...");
            // The reply comes back as the ACTION_USB_PERMISSION broadcast handled in usbReceiver,
            // carrying the device and the grant flag.
            usbManager.requestPermission(device, permissionIntent);
            Log.d(TAG, "Permission dialog should be shown now!");
        } else {
            Log.d(TAG, ">>> ALREADY HAVE PERMISSION - STARTING DEVICE <<<");
            // startReadingDevice ignores a device whose loop is already running, so repeated scans
            // or calls from JavaScript don't open a running device a second time.
            startReadingDevice(device);
        }
    }

    /**
     * Accepts a device on any of three tests, in this order: vendor ID 0x045E, device class HID,
     * or any interface of class HID or vendor-specific (255). A device with a vendor-specific
     * interface counts even if it has no HID interface.
     */
    private boolean isGamepad(UsbDevice device) {
        // Check for known Microsoft Xbox vendor ID
        int vendorId = device.getVendorId();

        // Accept Microsoft devices (Xbox controllers)
        if (vendorId == 0x045E) {
            Log.d(TAG, "  >>> Found Microsoft device (likely Xbox controller)");
            return true;
        }

        // Check device class for HID
        if (device.getDeviceClass() == UsbConstants.USB_CLASS_HID) {
            return true;
        }

        // Check interfaces for HID or vendor-specific (XInput uses class 255)
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            // The first interface matching either class returns true. USB devices often report
            // class 0 at device level and declare classes per interface, so the interfaces are
            // checked as well.
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_HID) {
                return true;
            }
            // Vendor-specific class can be XInput for Xbox controllers
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC) {
                Log.d(TAG, "  >>> Found vendor-specific interface (possibly XInput)");
                return true;
            }
        }

        return false;
    }

    /**
     * Hex dump for logs: each byte becomes two upper-case digits, separated by spaces, with the
     * trailing space trimmed. {0x01, (byte) 0xAB} gives "01 AB".
     */
    private String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X ", b));
        }
        return sb.toString().trim();
    }

    /**
     * Ends all loops without waiting. shutdown lets running tasks finish, so each loop exits at
     * its next flag check and closes its own connection. No gamepadDisconnected is sent here, and
     * slots are not freed.
     */
    @Override
    protected void handleOnDestroy() {
        // Stop all reading threads
        for (String key : readingThreads.keySet()) {
            // Only the flags are cleared; the loops themselves release their interfaces and close
            // their connections.
            readingThreads.put(key, false);
        }

        executor.shutdown();

        // Pairs with the registration in load. After this, no permission, attach or detach
        // broadcasts reach the plugin.
        getContext().unregisterReceiver(usbReceiver);
    }
}
