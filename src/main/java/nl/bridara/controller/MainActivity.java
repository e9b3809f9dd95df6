/*
 * Starts the app's Capacitor host activity and registers UsbGamepadPlugin with it, trying once
 * before and once after super.onCreate builds the bridge, and logging whether each attempt
 * succeeded.
 */
package nl.bridara.controller;

import android.os.Bundle;
import android.util.Log;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    private static final String TAG = "MainActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "========================================");
        Log.d(TAG, "MainActivity.onCreate() called");

        // Register custom plugins BEFORE super.onCreate()
        Log.d(TAG, "Attempting to register UsbGamepadPlugin BEFORE super.onCreate()...");
        // Any exception is caught and logged, so a failed registration never stops super.onCreate
        // from running.
        try {
            registerPlugin(UsbGamepadPlugin.class);
            Log.d(TAG, "✅ UsbGamepadPlugin registered BEFORE super.onCreate()");
        } catch (Exception e) {
            Log.e(TAG, "❌ FAILED to register UsbGamepadPlugin BEFORE super.onCreate()", e);
        }

        super.onCreate(savedInstanceState);

        // Also try AFTER super.onCreate()
        Log.d(TAG, "Attempting to register UsbGamepadPlugin AFTER super.onCreate()...");
        // This second attempt runs after the bridge exists, and a failure here is likewise logged
        // without ending onCreate.
        try {
            registerPlugin(UsbGamepadPlugin.class);
            Log.d(TAG, "✅ UsbGamepadPlugin registered AFTER super.onCreate()");
        } catch (Exception e) {
            Log.e(TAG, "❌ FAILED to register UsbGamepadPlugin AFTER super.onCreate()", e);
        }

        Log.d(TAG, "========================================");
    }
}
