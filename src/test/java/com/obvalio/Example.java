package com.obvalio;

import static com.obvalio.TestHost.call;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbManager;
import android.util.Base64;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.obvalio.TestHost.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import standin.StandInTerminal;

/**
 * What an app's JavaScript does with both modules, with Robolectric as the Android host: a USB
 * printer on Robolectric's USB host, and the stand-in payment terminal on a free loopback port.
 * Left out of the normal test run; see the README for the command.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    private static Object show(String call, Result result) {
        Object value = result.await();
        System.out.println(call + " -> " + (result.code != null ? "rejected " + result.code + ": " + result.message : value));
        return value;
    }

    @Test
    public void run() throws Exception {
        TestHost app = new TestHost(true);
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(USBPrinterModuleTest.device("/dev/bus/usb/001/003", 0x04B8,
                "TM-T20", "A1", UsbConstants.USB_CLASS_PRINTER, USBPrinterModuleTest.BULK_OUT), true);

        show("USBPrinterModule.getDeviceList()", call(app.usb::getDeviceList));
        show("USBPrinterModule.connect('TM-T20')", call(p -> app.usb.connect("TM-T20", p)));
        byte[] text = "Hello, printer\n\n\n\u001dV\u0001".getBytes(StandardCharsets.US_ASCII);
        show("USBPrinterModule.printRawData(base64)",
                call(p -> app.usb.printRawData(Base64.encodeToString(text, Base64.NO_WRAP), p)));
        byte[] received = new byte[text.length];
        new DataInputStream(shadowOf(app.usbConnection()).getOutgoingDataStream()).readFully(received);
        System.out.println("bytes at the printer: " + new String(received, StandardCharsets.US_ASCII).replace("\n", "\\n"));
        show("USBPrinterModule.disconnect()", call(app.usb::disconnect));

        try (StandInTerminal terminal = new StandInTerminal(0, 0)) {
            String ip = InetAddress.getLoopbackAddress().getHostAddress();
            show("WorldlineTimModule.connect(" + ip + ", " + terminal.getPort() + ", {tipAllowed: true})",
                    call(p -> app.tim.connect(ip, terminal.getPort(), JavaOnlyMap.of("tipAllowed", true), p)));
            ReadableMap sale = (ReadableMap) show("WorldlineTimModule.purchase(1250, 'CHF', 200)",
                    call(p -> app.tim.purchase(1250, "CHF", 200, p)));
            System.out.println("merchant receipt:\n" + sale.getString("merchantReceipt"));
            System.out.println("cardholder receipt:\n" + sale.getString("cardholderReceipt"));
            show("WorldlineTimModule.disconnect()", call(app.tim::disconnect));
        }
    }
}
