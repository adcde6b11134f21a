/*
 * Drives USBPrinterModule against Robolectric's ShadowUsbManager, with devices built by hand and
 * added with or without permission. Each test gets a fresh TestHost and module. The tests pin down
 * how devices are listed and matched, and the permission flow with its grant, denial and 15 s
 * timeout. They also cover printing, read back from the shadow connection's outgoing stream, and
 * attach and detach broadcasts. Permission replies go through the module's own PendingIntent,
 * which is looked up by action, so it must exist before answerPermissionDialog runs.
 */
package com.obvalio;

import static com.obvalio.TestHost.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.util.Base64;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.obvalio.TestHost.Result;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.DataInputStream;
import java.time.Duration;
import java.util.Random;
import java.util.concurrent.CompletableFuture;

@RunWith(RobolectricTestRunner.class)
public class USBPrinterModuleTest {
    /**
     * Address 0x01 has the direction bit clear, so this is a bulk OUT endpoint the module can
     * write to. 0x81 sets bit 7 for IN and is an interrupt endpoint, so a device with only that
     * gives nothing to print to.
     */
    static final UsbEndpoint BULK_OUT = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
    static final UsbEndpoint INTERRUPT_IN = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 10);

    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowUsbManager usbHost = shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE));
    private TestHost host;
    private USBPrinterModule usb;

    @Before
    public void setUp() {
        host = new TestHost(true);
        usb = host.usb;
    }

    /**
     * Each device has one configuration with one interface of the given class, so the interface
     * class and the endpoints alone decide whether it looks like a printer. The product ID is
     * always 0x0202, the same value byIds matches on. The serial is given to the builder and is
     * also returned by the serial-reader stub.
     */
    static UsbDevice device(String path, int vendorId, String product, String serial, int interfaceClass,
                            UsbEndpoint... endpoints) {
        UsbInterface printer = new UsbInterface(0, 0, null, interfaceClass, 1, 2);
        printer.setEndpoints(endpoints);
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 50);
        configuration.setInterfaces(new UsbInterface[] {printer});
        return new UsbDevice.Builder(path, vendorId, 0x0202, 0, 0, 0, "Maker", product, "1.0",
                new UsbConfiguration[] {configuration}, serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override public String getSerial(String packageName) {
                        return serial;
                    }
                });
    }

    /**
     * Two calls with different paths and serials give two units of the same model: same vendor,
     * product ID and name.
     */
    private static UsbDevice printer(String path, String serial) {
        return device(path, 0x04B8, "TM-T20", serial, UsbConstants.USB_CLASS_PRINTER, BULK_OUT);
    }

    private static ReadableMap byIds(String serial) {
        // A null serial still puts the serialNumber key in the map, with a null value; the tests
        // expect that to match on vendor and product ID alone.
        return JavaOnlyMap.of("vendorId", 0x04B8, "productId", 0x0202, "serialNumber", serial);
    }

    /** Answers as Android does: through the module's PendingIntent, adding the grant to it. */
    private void answerPermissionDialog(boolean granted) throws PendingIntent.CanceledException {
        // FLAG_NO_CREATE returns the PendingIntent the module registered for this action and
        // package, or null if there is none, in which case send throws. The fill-in extra reaches
        // the receiver because the intent is mutable.
        PendingIntent reply = PendingIntent.getBroadcast(context, 0, new Intent("com.obvalio.USB_PERMISSION")
                .setPackage(context.getPackageName()), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        reply.send(context, 0, new Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        // The module's receiver runs on the main looper, so the reply only takes effect once the
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsPrinterLikeDevicesElseEveryDeviceAsGeneric() {
        UsbDevice keyboard = device("/dev/bus/usb/001/002", 0x1A, "Keyboard", null, UsbConstants.USB_CLASS_HID, INTERRUPT_IN);
        // With only the keyboard attached, no device looks like a printer, so the list falls back
        // to every device tagged generic. The name is the product plus the vendor ID as four hex
        // digits: 0x1A gives "Keyboard (VID:001A)".
        usbHost.addOrUpdateUsbDevice(keyboard, true);
        ReadableArray generic = (ReadableArray) call(usb::getDeviceList).await();
        assertEquals(1, generic.size());
        assertEquals("Keyboard (VID:001A)", generic.getMap(0).getString("name"));
        assertEquals("generic", generic.getMap(0).getString("info"));

        usbHost.addOrUpdateUsbDevice(printer("/dev/bus/usb/001/003", "A1"), true);
        // Once a printer-class device exists, a vendor-specific interface with only an interrupt
        // endpoint and a CDC data interface with a bulk OUT endpoint are both listed too. That
        // makes three entries, and the keyboard drops out.
        usbHost.addOrUpdateUsbDevice(device("/dev/bus/usb/001/004", 0x0416, "Vendor", null,
                UsbConstants.USB_CLASS_VENDOR_SPEC, INTERRUPT_IN), false);
        usbHost.addOrUpdateUsbDevice(device("/dev/bus/usb/001/005", 0x0483, "Bulk", null,
                UsbConstants.USB_CLASS_CDC_DATA, BULK_OUT), false);
        ReadableArray printers = (ReadableArray) call(usb::getDeviceList).await();
        assertEquals(3, printers.size());
        for (int i = 0; i < printers.size(); i++) {
            ReadableMap found = printers.getMap(i);
            assertFalse(found.getString("name"), found.getString("name").startsWith("Keyboard"));
            if (found.getString("name").equals("TM-T20")) {
                // The interface was built with class 7 and subclass 1 in device(), which is where
                // "class=7 sub=1" comes from.
                assertEquals("class=7 sub=1", found.getString("info"));
                assertEquals("A1", found.getString("serialNumber"));
                assertTrue(found.getBoolean("hasPermission"));
            } else {
                // Devices built with a null serial report it as null, not as an empty string.
                assertTrue(found.isNull("serialNumber"));
            }
        }
    }

    @Test
    public void statusFindsTheDeviceByIdsPreferringTheSerialThenByNames() {
        UsbDevice first = printer("/dev/bus/usb/001/003", "A1");
        UsbDevice second = printer("/dev/bus/usb/001/004", "B2");
        // Both units share vendor and product ID, so only the serial can pick between them. Only
        // the first has permission, and passing false means connectDevice never asks for it.
        usbHost.addOrUpdateUsbDevice(first, true);
        usbHost.addOrUpdateUsbDevice(second, false);
        call(p -> usb.connectDevice(byIds("A1"), false, p)).map();

        ReadableMap status = call(p -> usb.getStatus(byIds("A1"), p)).map();
        assertEquals("/dev/bus/usb/001/003", status.getString("deviceName"));
        assertTrue(status.getBoolean("found") && status.getBoolean("hasPermission") && status.getBoolean("connected"));

        // Granting permission later is picked up on the next lookup; the module keeps no cached
        // list of devices.
        usbHost.addOrUpdateUsbDevice(second, true);
        status = call(p -> usb.getStatus(byIds("B2"), p)).map();
        assertEquals("/dev/bus/usb/001/004", status.getString("deviceName"));
        call(p -> usb.connectDevice(byIds("B2"), false, p)).map();
        // Connecting B2 replaces the A1 connection, since the module holds one connection at a
        // time.
        assertFalse(call(p -> usb.getStatus(byIds("A1"), p)).map().getBoolean("connected"));

        // A deviceName is matched against the USB path, and a productName against the product.
        // TM-T20 is found even though two units share that name.
        status = call(p -> usb.getStatus(JavaOnlyMap.of("deviceName", "/dev/bus/usb/001/004"), p)).map();
        assertEquals("/dev/bus/usb/001/004", status.getString("deviceName"));
        assertTrue(call(p -> usb.getStatus(JavaOnlyMap.of("productName", "TM-T20"), p)).map().getBoolean("found"));
        assertFalse(call(p -> usb.getStatus(JavaOnlyMap.of("productName", "Other"), p)).map().getBoolean("found"));
    }

    @Test
    public void connectAsksForPermissionAndOpensOnTheGrant() throws Exception {
        UsbDevice device = printer("/dev/bus/usb/001/003", "A1");
        usbHost.addOrUpdateUsbDevice(device, false);
        // With no permission and no request to ask for it, the call rejects at once instead of
        // prompting.
        assertEquals("USB_PERMISSION_MISSING", call(p -> usb.connectDevice(byIds(null), false, p)).rejection());

        // Asking for permission leaves the promise open until the dialog is answered. A second
        // request while one is open is rejected with USB_PERMISSION_PENDING, not queued.
        Result granted = call(p -> usb.connectDevice(byIds(null), true, p));
        assertFalse(granted.settled);
        assertEquals("USB_PERMISSION_PENDING", call(p -> usb.connectDevice(byIds(null), true, p)).rejection());
        // The shadow gets the grant before the reply is sent, as Android records a grant before
        // broadcasting it.
        usbHost.addOrUpdateUsbDevice(device, true);
        answerPermissionDialog(true);
        assertEquals("TM-T20", granted.map().getString("name"));
        UsbDeviceConnection opened = host.usbConnection();

        // Connected already: resolves without reopening, even without asking for permission.
        usbHost.addOrUpdateUsbDevice(device, false);
        assertEquals("TM-T20", call(p -> usb.connectDevice(byIds(null), false, p)).map().getString("name"));
        assertSame(opened, host.usbConnection());
    }

    @Test
    public void connectRejectsDenialTimeoutMissingDeviceAndUnprintableDevice() throws Exception {
        usbHost.addOrUpdateUsbDevice(printer("/dev/bus/usb/001/003", "A1"), false);
        // A denied dialog rejects the open promise with USB_PERMISSION_DENIED.
        Result denied = call(p -> usb.connectDevice(byIds(null), true, p));
        answerPermissionDialog(false);
        assertEquals("USB_PERMISSION_DENIED", denied.rejection());

        Result unanswered = call(p -> usb.connectDevice(byIds(null), true, p));
        // After 14 s of looper time the request is still open, and one more second rejects it, so
        // the limit is 15 s measured on the main looper's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertFalse(unanswered.settled);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("USB_PERMISSION_TIMEOUT", unanswered.rejection());

        // An unknown path rejects with USB_NOT_FOUND. The keyboard is found by product name and
        // has permission, but it has no bulk OUT endpoint, so connect rejects with USB_ERROR.
        assertEquals("USB_NOT_FOUND", call(p -> usb.connect("/dev/bus/usb/009/009", p)).rejection());
        usbHost.addOrUpdateUsbDevice(device("/dev/bus/usb/001/002", 0x1A, "Keyboard", null,
                UsbConstants.USB_CLASS_HID, INTERRUPT_IN), true);
        assertEquals("USB_ERROR", call(p -> usb.connect("Keyboard", p)).rejection());
    }

    @Test
    public void connectByPathOrProductNamePrintsInChunksAndDisconnects() throws Exception {
        // With nothing connected, printing rejects with USB_ERROR.
        assertEquals("USB_ERROR", call(p -> usb.printRawData("AAAA", p)).rejection());
        usbHost.addOrUpdateUsbDevice(printer("/dev/bus/usb/001/003", "A1"), true);
        assertEquals("TM-T20", call(p -> usb.connect("/dev/bus/usb/001/003", p)).map().getString("name"));
        UsbDeviceConnection byPath = host.usbConnection();
        // Disconnecting and then connecting by product name opens a new connection, a different
        // object from the one opened by path.
        call(usb::disconnect).await();
        assertEquals("TM-T20", call(p -> usb.connect("TM-T20", p)).map().getString("name"));
        assertNotSame(byPath, host.usbConnection());

        // The seeded Random gives the same 40,000 bytes on every run, which is enough for the
        // module to write them in several chunks. Base64.DEFAULT inserts line breaks that the
        // decoding has to skip.
        byte[] receipt = new byte[40_000];
        new Random(7).nextBytes(receipt);
        DataInputStream printerSide = new DataInputStream(shadowOf(host.usbConnection()).getOutgoingDataStream());
        // readFully blocks until all the bytes arrive, so it runs off the test thread while
        // printRawData writes.
        CompletableFuture<byte[]> received = CompletableFuture.supplyAsync(() -> {
            byte[] bytes = new byte[receipt.length];
            try {
                printerSide.readFully(bytes);
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
            return bytes;
        });
        // printRawData resolves true only after all its writes, and the bytes read back must match
        // the receipt in order.
        assertEquals(true, call(p -> usb.printRawData(Base64.encodeToString(receipt, Base64.DEFAULT), p)).await());
        assertArrayEquals(receipt, received.get());

        assertEquals(true, call(usb::disconnect).await());
        // After disconnect the connection is gone, so printing rejects again.
        assertEquals("USB_ERROR", call(p -> usb.printRawData("AAAA", p)).rejection());
    }

    @Test
    public void hotplugEventsReachJavaScriptAndDetachingClosesTheConnection() throws Exception {
        UsbDevice device = printer("/dev/bus/usb/001/003", "A1");
        usbHost.addOrUpdateUsbDevice(device, true);
        // The attach broadcast becomes a usbPrinterAttached event whose payload includes the
        // device path.
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.events.toString(), host.events.get(0).startsWith("usbPrinterAttached {"));
        assertTrue(host.events.get(0).contains("/dev/bus/usb/001/003"));

        call(p -> usb.connect("TM-T20", p)).map();
        // A detach for another unit of the same model, at a different path, must leave the open
        // connection alone.
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, printer("/dev/bus/usb/001/004", "B2")));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("another unit of the model was detached", host.usbConnection());
        // The device is removed from the shadow before its detach is broadcast, as on real
        // hardware. The event is at index 2 because index 0 is the attach and index 1 is the
        // earlier detach of the other unit.
        usbHost.removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.events.get(2).startsWith("usbPrinterDetached {"));
        // Detaching the connected device closes its connection, so printing rejects with
        // USB_ERROR.
        assertEquals("USB_ERROR", call(p -> usb.printRawData("AAAA", p)).rejection());
    }
}
