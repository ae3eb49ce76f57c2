/*
 * The start: plays the Unity game's part, which creates PrinterConnectorUSB (AndroidJavaObject) and
 * hands it a PluginCallbackUSB (AndroidJavaProxy), here under Robolectric with two stand-in
 * printers. Run it with: mvn test -Dtest=ExampleGame
 */
package com.pelrolio.print_usb_otg_unity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;

import usbprinter.UsbPrinter;

/**
 * Plays the game against two UsbPrinter devices: it lists them, connects to the first one listed,
 * sends one job of each kind and hex-dumps what that device received.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {
    /**
     * Filled by OnGetListUSBDeviceSuccess, which StartPrinter reports before it returns, so it is
     * ready before the id is parsed.
     */
    private static String deviceList = "";
    /**
     * The chosen printer's running transfer count, one for each job shown. received is reset after
     * each job, but the transfer count is not.
     */
    private static int prints;

    @Test
    public void play() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // ShadowDevice turns these paths into ids 1002 and 1003 (bus * 1000 + device).
        UsbPrinter[] printers = {UsbPrinter.attach(activity, "/dev/bus/usb/001/002", "Receipt printer"),
                UsbPrinter.attach(activity, "/dev/bus/usb/001/003", "Label printer")};
        PrinterConnectorUSB printer = new PrinterConnectorUSB();
        printer.StartPrinter(new PluginCallbackUSB() {
            public void OnGetListUSBDeviceSuccess(String result) { deviceList = result; say("OnGetListUSBDeviceSuccess " + result); }
            public void OnNotFoundAnyUSBDevice() { say("OnNotFoundAnyUSBDevice"); }
            public void OnCanNotConnectUSBDevice() { say("OnCanNotConnectUSBDevice"); }
            public void OnPrintError(int errorCode) { say("OnPrintError " + errorCode); }
            public void OnUSBConnected(String result) { say("OnUSBConnected " + result); }
            public void OnUSBDettack() { say("OnUSBDettack"); }
        }, activity);

        // For example, "Receipt printer#1002$Label printer#1003$" gives the first entry "Receipt
        // printer#1002", whose part after # is 1002.
        int id = Integer.parseInt(deviceList.split("\\$")[0].split("#")[1]);
        // Matches on the id, so the choice does not depend on which device the list names first.
        UsbPrinter chosen = printers[0].device.getDeviceId() == id ? printers[0] : printers[1];
        say("Connect(" + id + ")");
        printer.Connect(id);
        // Runs the posted permission answer, which grants access and fires OnUSBConnected.
        ShadowLooper.idleMainLooper();
        say("Prepare() = " + printer.Prepare());

        printer.PrintBytes("Hello from the game\n".getBytes());
        show("PrintBytes", chosen);
        // 69 selects a barcode system in the 65 to 73 range. The 1 centres the barcode.
        printer.PrintBarcode("12345678", 69, 1);
        show("PrintBarcode", chosen);
        printer.PrintQRcode("https://example.com", 6);
        show("PrintQRcode", chosen);
        // 16 pixels wide gives 2 bytes per row and 4 rows, each row FF 00. The font name has no
        // effect on an image.
        printer.PrintImage(halfBlackPng(16, 4), 16, "Arial");
        show("PrintImage", chosen);

        printer.Disconnect();
    }

    /** A PNG whose left half is black and right half white. */
    static byte[] halfBlackPng(int width, int height) {
        Bitmap drawing = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++)
            for (int y = 0; y < height; y++)
                drawing.setPixel(x, y, x < width / 2 ? Color.BLACK : Color.WHITE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 does not change the pixels.
        drawing.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    private static void say(String line) {
        System.out.println("[game] " + line);
    }

    /** Each print is sent on its own thread: waits for it to reach the printer. */
    private static void show(String job, UsbPrinter printer) throws InterruptedException {
        StringBuilder hex = new StringBuilder();
        // Waits up to five seconds for this job's transfer, since each print is sent off the test
        // thread.
        for (byte b : printer.receivedAfter(++prints))
            hex.append(String.format("%02X ", b));
        say(job + " -> " + printer.device.getProductName() + " received: " + hex);
        // Clears what was received so the next dump shows only the next job.
        printer.received.reset();
    }
}
