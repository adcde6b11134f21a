/*
 * Bridges a React Native app to a USB printer. It lists attached USB devices and finds one from
 * JavaScript options, getting USB permission first if needed (through a system dialog with a
 * timeout). It then opens the device, claims an interface with an OUT endpoint and streams
 * base64-decoded bytes to it in chunks. The connection, device and endpoint fields are set
 * together by openDevice and cleared together by closeConnection, and printRawData needs them set,
 * so a connect call must succeed first. A hotplug receiver, registered at construction, forwards
 * attach and detach events to JavaScript and drops the connection when the connected device is
 * unplugged.
 */
package com.obvalio;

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
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.HashMap;

/**
 * A single instance holds at most one open connection and at most one pending permission request;
 * invalidate unregisters both broadcast receivers when the bridge is torn down.
 */
public class USBPrinterModule extends ReactContextBaseJavaModule {
    /**
     * Used both as the receiver's filter action and as the action of the PendingIntent given to
     * the system, so the two must stay identical.
     */
    private static final String ACTION_USB_PERMISSION = "com.obvalio.USB_PERMISSION";
    private static final String EVT_ATTACHED = "usbPrinterAttached";
    private static final String EVT_DETACHED = "usbPrinterDetached";
    /**
     * After 15 seconds without a permission broadcast, the pending connect promise is rejected
     * with USB_PERMISSION_TIMEOUT.
     */
    private static final long PERMISSION_TIMEOUT_MS = 15000L;
    private static final String TAG = "USBPrinter";

    /**
     * These three fields are non-null together only after openDevice fully succeeds; getStatus and
     * connectDevice treat a non-null connection plus a matching currentDevice as already
     * connected.
     */
    private UsbDeviceConnection connection;
    private UsbDevice currentDevice;
    private UsbEndpoint endpoint;
    /**
     * Guarded by the lock on usbPermissionReceiver; whichever of the receiver or the timeout runs
     * first takes and clears both fields, so the promise is settled once.
     */
    private UsbDevice pendingPermissionDevice;
    private Promise pendingPermissionPromise;
    /**
     * These flags stop double registration and let invalidate unregister only receivers that were
     * actually registered.
     */
    private boolean permissionReceiverRegistered = false;
    private boolean hotplugReceiverRegistered = false;
    /**
     * Runs the permission timeout on the main thread; the receiver cancels it with
     * removeCallbacksAndMessages(null), which drops every callback queued on this handler.
     */
    private final Handler permissionTimeoutHandler = new Handler(Looper.getMainLooper());

    private final BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!ACTION_USB_PERMISSION.equals(intent.getAction())) {
                return;
            }
            // The timeout is cancelled before the lock is taken; if it has already run, the fields
            // read below are null and the method returns without acting.
            permissionTimeoutHandler.removeCallbacksAndMessages(null);
            // Locks on this receiver, the same monitor used by requestPermissionAndOpen.
            synchronized (this) {
                boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                // Reading and clearing under the lock hands the promise to this path alone, so the
                // timeout cannot also reject it.
                Promise promise = pendingPermissionPromise;
                UsbDevice device = pendingPermissionDevice;
                pendingPermissionPromise = null;
                pendingPermissionDevice = null;
                // Null when the timeout already rejected the request, or when the broadcast
                // arrives without a request from this module.
                if (promise == null) {
                    return;
                }
                if (granted && device != null) {
                    Log.i(TAG, "USB-Berechtigung erteilt \u2014 Verbindung wird fortgesetzt");
                    // openDevice settles the promise with the device map or a USB_ERROR rejection.
                    openDevice(device, promise);
                } else {
                    promise.reject("USB_PERMISSION_DENIED",
                            "USB-Berechtigung wurde abgelehnt. Drucker neu einstecken und die Option Standardmaessig fuer dieses USB-Geraet verwenden ankreuzen.");
                }
            }
        }
    };

    private final BroadcastReceiver hotplugReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // Broadcasts without a device or an action are ignored.
            if (device == null || action == null) {
                return;
            }
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                // Only unplugging the connected device closes the connection; any other detached
                // device still produces an event below.
                if (currentDevice != null && sameDevice(currentDevice, device)) {
                    Log.i(TAG, "USB-Drucker abgezogen \u2014 Verbindung geschlossen");
                    closeConnection();
                }
                // Emitted for every detached USB device, printer or not, so JavaScript must filter
                // by the map's identifiers.
                emit(EVT_DETACHED, deviceToMap(device));
                return;
            }
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                Log.i(TAG, "USB-Geraet angeschlossen: " + device.getDeviceName());
                emit(EVT_ATTACHED, deviceToMap(device));
            }
        }
    };

    private UsbManager usbManager;

    public USBPrinterModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Must be set before the hotplug receiver is registered, because its events call
        // deviceToMap, which queries usbManager.
        usbManager = (UsbManager) reactContext.getSystemService(Context.USB_SERVICE);
        // Registered at construction so attach and detach events reach JavaScript without any
        // prior call; a failure is only logged and leaves the flag false.
        ensureHotplugReceiver();
    }

    /**
     * Registered lazily on the first permission request rather than at construction.
     */
    private void ensurePermissionReceiver() {
        if (permissionReceiverRegistered) {
            return;
        }
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        // On API 33 and later the receiver is registered as not exported, so other apps cannot
        // send it this action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getReactApplicationContext().registerReceiver(usbPermissionReceiver, filter,
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            getReactApplicationContext().registerReceiver(usbPermissionReceiver, filter);
        }
        permissionReceiverRegistered = true;
    }

    private void ensureHotplugReceiver() {
        if (hotplugReceiverRegistered) {
            return;
        }
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getReactApplicationContext().registerReceiver(hotplugReceiver, filter,
                        Context.RECEIVER_NOT_EXPORTED);
            } else {
                getReactApplicationContext().registerReceiver(hotplugReceiver, filter);
            }
            // Set only after registration succeeds, so invalidate never unregisters a receiver
            // that failed to register.
            hotplugReceiverRegistered = true;
        } catch (Exception e) {
            Log.w(TAG, "Hotplug-Empfaenger nicht registriert: " + e.getMessage());
        }
    }

    @Override
    public String getName() {
        // JavaScript reaches this module under this name through NativeModules.
        return "USBPrinterModule";
    }

    private void emit(String eventName, WritableMap payload) {
        try {
            ReactApplicationContext reactContext = getReactApplicationContext();
            // Events are dropped, not queued, while no React instance is active.
            if (reactContext.hasActiveReactInstance()) {
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit(eventName, payload);
            }
        } catch (Exception e) {
            Log.w(TAG, "Event " + eventName + " nicht zugestellt: " + e.getMessage());
        }
    }

    /** True when this Java UsbDevice object represents the same physical USB device.
     *  deviceName (/dev/bus/usb/BBB/DDD) is the most reliable key; fall back to VID+PID. */
    private static boolean sameDevice(UsbDevice a, UsbDevice b) {
        if (a == null || b == null) return false;
        if (a.getDeviceName() != null && b.getDeviceName() != null) return a.getDeviceName().equals(b.getDeviceName());
        // VID and PID are compared only when a device name is missing, as two units of one model
        // share them.
        return a.getVendorId() == b.getVendorId() && a.getProductId() == b.getProductId();
    }

    /** Reads the serial number; on Android 10+ this needs USB permission. */
    private String readSerial(UsbDevice device, boolean hasPermission) {
        // Below Android 10 the serial is read even without permission; from Android 10 on, a
        // device without permission yields null instead of a call that could throw.
        if (!hasPermission && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return null;
        }
        try {
            return device.getSerialNumber();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds the device map shared by listing, connect results and hotplug events; serialNumber is
     * always present as a key, null when unreadable.
     */
    private WritableMap deviceToMap(UsbDevice device) {
        WritableMap map = Arguments.createMap();
        String name = device.getProductName();
        // When the product name is missing, the device falls back to the generic label "USB
        // Printer".
        if (name == null) name = "USB Printer";
        map.putString("name", name);
        map.putInt("vendorId", device.getVendorId());
        map.putInt("productId", device.getProductId());
        map.putString("deviceName", device.getDeviceName());
        boolean hasPermission = usbManager.hasPermission(device);
        map.putBoolean("hasPermission", hasPermission);
        String serial = readSerial(device, hasPermission);
        if (serial != null) {
            map.putString("serialNumber", serial);
        } else {
            map.putNull("serialNumber");
        }
        return map;
    }

    /**
     * Returns -1 when the map or key is absent, the value is null or the value is not an int;
     * findDevice only uses ids above zero, so -1 and 0 both skip the id path.
     */
    private static int intOf(ReadableMap map, String key) {
        try {
            if (map != null && map.hasKey(key) && !map.isNull(key)) {
                return map.getInt(key);
            }
        } catch (Exception ignored) {}
        return -1;
    }

    /**
     * Returns null for an absent key, a null value or a value that cannot be read as a string.
     */
    private static String strOf(ReadableMap map, String key) {
        try {
            if (map != null && map.hasKey(key) && !map.isNull(key)) {
                return map.getString(key);
            }
        } catch (Exception ignored) {}
        return null;
    }

    /** Finds an attached USB device using the most stable identifier available. */
    private UsbDevice findDevice(ReadableMap opts) {
        // The map is keyed by device path, which lets the deviceName lookup below use get
        // directly.
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        int vendorId = intOf(opts, "vendorId");
        int productId = intOf(opts, "productId");
        String serialNumber = strOf(opts, "serialNumber");
        String deviceName = strOf(opts, "deviceName");
        String productName = strOf(opts, "productName");
        // The search order is vendor plus product id, then device path, then product name. For
        // example, with two printers sharing ids and serial "B" requested, the first (serial "A")
        // is kept as firstMatch and the second is returned on its serial match.
        if (vendorId > 0 && productId > 0) {
            UsbDevice firstMatch = null;
            for (UsbDevice device : deviceList.values()) {
                if (device.getVendorId() == vendorId && device.getProductId() == productId) {
                    // Prefer an exact serial match when several identical models are attached.
                    if (serialNumber != null && !serialNumber.isEmpty()) {
                        // On Android 10+ a device without permission reports a null serial here,
                        // so it can only be returned through firstMatch.
                        String serial = readSerial(device, usbManager.hasPermission(device));
                        if (serial != null && serial.equals(serialNumber)) {
                            return device;
                        }
                    }
                    if (firstMatch == null) {
                        firstMatch = device;
                    }
                }
            }
            // When no serial matches, the first id match in the map's iteration order is used;
            // HashMap order is unspecified.
            if (firstMatch != null) return firstMatch;
        }
        // Reached only when ids were not given or no attached device has them.
        if (deviceName != null && !deviceName.isEmpty()) {
            UsbDevice device = deviceList.get(deviceName);
            if (device != null) return device;
        }
        if (productName != null && !productName.isEmpty()) {
            // Returns the first device in iteration order whose product name equals the requested
            // one exactly.
            for (UsbDevice device : deviceList.values()) {
                if (productName.equals(device.getProductName())) return device;
            }
        }
        return null;
    }

    /**
     * Used only for listing: printer-class and vendor-specific interfaces qualify without checking
     * their endpoints, while any other class needs a bulk OUT endpoint.
     */
    private boolean isPrinterInterface(UsbInterface intf) {
        int cls = intf.getInterfaceClass();
        if (cls == UsbConstants.USB_CLASS_PRINTER
                || cls == UsbConstants.USB_CLASS_VENDOR_SPEC) {
            return true;
        }
        // Other classes count if they expose a bulk OUT endpoint.
        for (int j = 0; j < intf.getEndpointCount(); j++) {
            UsbEndpoint ep = intf.getEndpoint(j);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                    && ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                return true;
            }
        }
        return false;
    }

    // --- Discover printer: classic printer interface first, raw bulk fallback second ---
    private UsbInterface findPrinterInterface(UsbDevice device) {
        // Pass 1: classic USB printer class devices.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            // A printer-class interface is returned even if it has no bulk OUT endpoint;
            // findBulkOutEndpoint then falls back to any OUT endpoint.
            if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                return intf;
            }
        }
        // Pass 2: any interface that exposes a bulk OUT endpoint.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            // Vendor-specific interfaces are found only here, and only when they expose a bulk OUT
            // endpoint, unlike in isPrinterInterface.
            UsbInterface intf = device.getInterface(i);
            for (int j = 0; j < intf.getEndpointCount(); j++) {
                UsbEndpoint ep = intf.getEndpoint(j);
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                        && ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                    return intf;
                }
            }
        }
        return null;
    }

    private UsbEndpoint findBulkOutEndpoint(UsbInterface intf) {
        // For an interface with an interrupt OUT endpoint at index 0 and a bulk OUT at index 1,
        // the bulk one is returned; with only the interrupt OUT, that one is returned.
        UsbEndpoint firstOut = null;
        for (int j = 0; j < intf.getEndpointCount(); j++) {
            UsbEndpoint ep = intf.getEndpoint(j);
            // Accept any bulk OUT, and if the OUT direction isn't bulk
            // at least return the first OUT endpoint we see.
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                    && ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                return ep;
            }
            if (ep.getDirection() == UsbConstants.USB_DIR_OUT && firstOut == null) firstOut = ep;
        }
        // Null only when the interface has no OUT endpoint at all, which openDevice reports as an
        // error.
        return firstOut;
    }

    // --- JS: List USB printers ---
    @ReactMethod
    public void getDeviceList(Promise promise) {
        try {
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            WritableArray devices = Arguments.createArray();
            // A device counts as a printer if any interface passes isPrinterInterface; info
            // describes the first such interface, for example "class=7 sub=1".
            for (UsbDevice device : deviceList.values()) {
                boolean match = false;
                String info = "";
                for (int i = 0; i < device.getInterfaceCount(); i++) {
                    UsbInterface intf = device.getInterface(i);
                    if (isPrinterInterface(intf)) {
                        match = true;
                        info = "class=" + intf.getInterfaceClass()
                                + " sub=" + intf.getInterfaceSubclass();
                        break;
                    }
                }
                if (match) {
                    WritableMap map = deviceToMap(device);
                    map.putString("info", info);
                    devices.pushMap(map);
                    Log.i(TAG, "Found printer: " + device.getProductName()
                            + " at " + device.getDeviceName() + " (" + info + ")");
                }
            }
            // If no printer-like devices were found, list every USB device
            // so the user can still pick the printer.
            if (devices.size() == 0) {
                for (UsbDevice device : deviceList.values()) {
                    WritableMap map = deviceToMap(device);
                    String name = device.getProductName() != null
                            ? device.getProductName() : "USB Device";
                    // The vendor id is printed as four uppercase hex digits, so vendorId 1155
                    // becomes "0483".
                    map.putString("name", name + " (VID:" + String.format("%04X", device.getVendorId()) + ")");
                    map.putString("info", "generic");
                    devices.pushMap(map);
                    Log.i(TAG, "Listing generic device: " + name + " at " + device.getDeviceName());
                }
            }
            promise.resolve(devices);
        } catch (Exception e) {
            // Any exception rejects the whole list rather than skipping the failing device.
            promise.reject("USB_ERROR", "Ger\u00e4teliste konnte nicht gelesen werden: " + e.getMessage());
        }
    }

    @ReactMethod
    public void getStatus(ReadableMap opts, Promise promise) {
        try {
            // Only reports state: it neither opens the device nor asks for permission.
            UsbDevice device = findDevice(opts);
            WritableMap status = Arguments.createMap();
            boolean found = device != null;
            boolean hasPermission = found && usbManager.hasPermission(device);
            // Connected is true only when the device matched by opts is the open one; another open
            // printer leaves it false.
            boolean connected = found && connection != null && currentDevice != null && sameDevice(currentDevice, device);
            status.putBoolean("found", found);
            status.putBoolean("hasPermission", hasPermission);
            status.putBoolean("connected", connected);
            if (found) {
                status.putString("name", device.getProductName() != null ? device.getProductName() : "USB Printer");
                status.putString("deviceName", device.getDeviceName());
                status.putInt("vendorId", device.getVendorId());
                status.putInt("productId", device.getProductId());
            }
            promise.resolve(status);
        } catch (Exception e) {
            promise.reject("USB_ERROR", "Status konnte nicht gelesen werden: " + e.getMessage());
        }
    }

    @ReactMethod
    public void connectDevice(ReadableMap opts, boolean requestPermissionIfNeeded, Promise promise) {
        try {
            UsbDevice device = findDevice(opts);
            if (device == null) {
                promise.reject("USB_NOT_FOUND", "Ger\u00e4t nicht gefunden. Ist der Drucker per USB-Kabel angeschlossen?");
                return;
            }

            // Reconnecting to the open device resolves at once without reopening or re-claiming
            // it.
            if (connection != null && currentDevice != null && sameDevice(currentDevice, device)) {
                promise.resolve(deviceToMap(device));
                return;
            }

            if (!usbManager.hasPermission(device)) {
                if (requestPermissionIfNeeded) {
                    // The promise is settled later by the permission receiver or the timeout, or
                    // at once if another request is pending.
                    requestPermissionAndOpen(device, promise);
                } else {
                    promise.reject("USB_PERMISSION_MISSING", "USB-Berechtigung fehlt.");
                }
                return;
            }

            openDevice(device, promise);
        } catch (Exception e) {
            // Also catches failures from findDevice and from registering the permission receiver.
            promise.reject("USB_ERROR", "Verbindungsfehler: " + e.getMessage());
        }
    }

    @ReactMethod
    public void connect(String productName, Promise promise) {
        // The one string is tried as a device path and then as a product name; with no ids given
        // the id search is skipped, and permission is always requested when missing.
        WritableMap opts = Arguments.createMap();
        opts.putString("deviceName", productName);
        opts.putString("productName", productName);
        connectDevice(opts, true, promise);
    }

    private void requestPermissionAndOpen(UsbDevice device, Promise promise) {
        // The receiver is registered before the request is sent so the answering broadcast cannot
        // arrive unheard.
        ensurePermissionReceiver();
        synchronized (usbPermissionReceiver) {
            // One dialog at a time: its answer and timeout belong to the promise that asked first.
            if (pendingPermissionPromise != null) {
                promise.reject("USB_PERMISSION_PENDING", "USB-Berechtigung wird bereits angefragt. Bitte zuerst den offenen Dialog beantworten.");
                return;
            }
            pendingPermissionPromise = promise;
            pendingPermissionDevice = device;
        }
        // setPackage keeps the broadcast inside this app, which matches the not-exported
        // registration. The system adds EXTRA_PERMISSION_GRANTED to it, so it must be mutable.
        PendingIntent permissionIntent = PendingIntent.getBroadcast(getReactApplicationContext(), 0,
                new Intent(ACTION_USB_PERMISSION).setPackage(getReactApplicationContext().getPackageName()),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        // The request is asynchronous: the answer arrives later as an ACTION_USB_PERMISSION
        // broadcast handled by usbPermissionReceiver.
        usbManager.requestPermission(device, permissionIntent);
        // Reject the pending promise if no permission answer arrives in time.
        permissionTimeoutHandler.postDelayed(() -> {
            Promise pending;
            // Uses the same lock as the receiver, so exactly one of the two takes the pending
            // promise.
            synchronized (usbPermissionReceiver) {
                pending = pendingPermissionPromise;
                pendingPermissionPromise = null;
                pendingPermissionDevice = null;
            }
            // Null when the receiver already handled the answer, in which case nothing is
            // rejected.
            if (pending != null) {
                Log.w(TAG, "USB-Berechtigung: keine Antwort innerhalb der Frist");
                pending.reject("USB_PERMISSION_TIMEOUT",
                        "Android hat keinen Berechtigungs-Dialog angezeigt (im fixierten Kiosk-Modus unterdrueckt). Bitte den Drucker einmal ab- und wieder anstecken und im Dialog die Option Standardmaessig fuer dieses USB-Geraet verwenden ankreuzen.");
            }
        }, PERMISSION_TIMEOUT_MS);
    }

    /**
     * Close errors are ignored and the three fields are cleared regardless, so the module always
     * ends up disconnected.
     */
    private void closeConnection() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception ignored) {}
        connection = null;
        endpoint = null;
        currentDevice = null;
    }

    private void openDevice(UsbDevice device, Promise promise) {
        try {
            // Any previous connection is closed first, even to another device, so a failed open
            // below leaves nothing connected.
            if (connection != null) {
                closeConnection();
            }

            // Discover usable interface / endpoint.
            UsbInterface printerInterface = findPrinterInterface(device);
            if (printerInterface == null) {
                promise.reject("USB_ERROR",
                    "Kein druckf\u00e4higes Interface gefunden (Klasse "
                    + device.getInterface(0).getInterfaceClass()
                    + "). Bitte anderen USB-Port probieren.");
                return;
            }
            UsbEndpoint out = findBulkOutEndpoint(printerInterface);
            if (out == null) {
                promise.reject("USB_ERROR", "Kein OUT-Endpoint gefunden auf Interface Klasse "
                        + printerInterface.getInterfaceClass());
                return;
            }
            // Returns null when permission is missing or the device cannot be opened.
            UsbDeviceConnection openedConnection = usbManager.openDevice(device);
            if (openedConnection == null) {
                promise.reject("USB_ERROR", "Verbindung fehlgeschlagen \u2014 USB-Berechtigung pr\u00fcfen");
                return;
            }
            // Force is true, which detaches a kernel driver bound to the interface; on failure the
            // fresh connection is closed before rejecting.
            if (!openedConnection.claimInterface(printerInterface, true)) {
                openedConnection.close();
                promise.reject("USB_ERROR", "Interface konnte nicht belegt werden \u2014 wird der Drucker von einer anderen App benutzt?");
                return;
            }

            // The fields are assigned only after every step has succeeded, so earlier rejections
            // leave them null.
            currentDevice = device;
            connection = openedConnection;
            endpoint = out;

            Log.i(TAG, "Connected to " + device.getProductName()
                    + " endpoint=" + out.getAddress()
                    + " type=" + out.getType()
                    + " ifaceClass=" + printerInterface.getInterfaceClass());

            promise.resolve(deviceToMap(device));
        } catch (Exception e) {
            promise.reject("USB_ERROR", "Verbindungsfehler: " + e.getMessage());
        }
    }

    // --- JS: Print ESC/POS to USB ---
    @ReactMethod
    public void printRawData(String base64Data, Promise promise) {
        // Requires a prior successful connectDevice or connect.
        if (connection == null || endpoint == null) {
            promise.reject("USB_ERROR", "Kein USB-Drucker verbunden. Bitte zuerst Drucker suchen und speichern.");
            return;
        }
        try {
            // Malformed base64 throws IllegalArgumentException, which the catch below reports as a
            // print error.
            byte[] rawData = Base64.decode(base64Data, Base64.DEFAULT);
            // Send in 16 KB chunks
            int chunkSize = 16 * 1024;
            // 40000 bytes go out as chunks of 16384, 16384 and 7232; empty data sends nothing and
            // still resolves true.
            for (int offset = 0; offset < rawData.length; offset += chunkSize) {
                int len = Math.min(chunkSize, rawData.length - offset);
                // Each chunk is copied into its own array because this bulkTransfer form reads
                // from index 0 of the buffer.
                byte[] chunk = new byte[len];
                System.arraycopy(rawData, offset, chunk, 0, len);
                // Each chunk gets a 10-second timeout; only a negative result counts as failure.
                int transferred = connection.bulkTransfer(endpoint, chunk, len, 10000);
                if (transferred < 0) {
                    // The reported offset is where the failed chunk starts; the chunks before it
                    // have already been sent to the printer.
                    promise.reject("USB_ERROR", "Daten\u00fcbertragung bei Byte " + offset + " fehlgeschlagen (transferred=" + transferred + ")");
                    return;
                }
            }
            Log.i(TAG, "Printed " + rawData.length + " bytes successfully");
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("USB_ERROR", "Druckfehler: " + e.getMessage());
        }
    }

    // --- JS: Disconnect ---
    @ReactMethod
    public void disconnect(Promise promise) {
        try {
            // Also works when nothing is connected, and resolves true in that case too.
            closeConnection();
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("USB_ERROR", "Trennung fehlgeschlagen: " + e.getMessage());
        }
    }

    /** Bridge teardown: the receivers live on the app context, so they are unregistered here. */
    @Override
    public void invalidate() {
        try {
            // Each receiver is unregistered only if its flag shows it was registered.
            if (hotplugReceiverRegistered) getReactApplicationContext().unregisterReceiver(hotplugReceiver);
            if (permissionReceiverRegistered) getReactApplicationContext().unregisterReceiver(usbPermissionReceiver);
        } catch (Exception e) {
            Log.w(TAG, "Empfaenger nicht abgemeldet: " + e.getMessage());
        }
        // The flags are reset even if unregistering threw, so a later call does not try again.
        hotplugReceiverRegistered = false;
        permissionReceiverRegistered = false;
        super.invalidate();
    }

    // --- Event emitter support ---
    @ReactMethod
    public void addListener(String eventName) {
        // Required for RN event emitter
    }
    /**
     * Like addListener, a no-op that exists so the JavaScript NativeEventEmitter can call it.
     */
    @ReactMethod
    public void removeListeners(Integer count) {
        // Required for RN event emitter
    }
}
