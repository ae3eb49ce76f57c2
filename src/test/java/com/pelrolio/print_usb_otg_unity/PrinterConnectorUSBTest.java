/*
 * Drives PrinterConnectorUSB through the same callback interface the game uses, and checks the
 * callback events and the exact bytes that reach the UsbPrinter devices. JUnit builds a new
 * instance for each test, so the activity, connector and event list start empty every time. The
 * connected() helper gives the byte tests an open link to device 1002 with its events cleared.
 * Prints are sent on another thread, so byte checks read through receivedAfter, which waits for
 * the transfer.
 */
package com.pelrolio.print_usb_otg_unity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.usb.UsbManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import usbprinter.UsbPrinter;

@RunWith(RobolectricTestRunner.class)
public class PrinterConnectorUSBTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final PrinterConnectorUSB connector = new PrinterConnectorUSB();
    private final List<String> events = new ArrayList<>();
    private final PluginCallbackUSB callback = new PluginCallbackUSB() {
        public void OnGetListUSBDeviceSuccess(String result) { events.add("list " + result); }
        public void OnNotFoundAnyUSBDevice() { events.add("not found"); }
        public void OnCanNotConnectUSBDevice() { events.add("can not connect"); }
        public void OnPrintError(int errorCode) { events.add("print error " + errorCode); }
        public void OnUSBConnected(String result) { events.add("connected " + result); }
        public void OnUSBDettack() { events.add("dettack"); }
    };

    /**
     * userGrants is static, so a test that refuses permission would otherwise refuse it in every
     * later test too.
     */
    @After
    public void userGrantsAgain() {
        UsbPrinter.userGrants = true;
    }

    /**
     * Attaches /001/002 (id 1002), connects, and runs the main looper so the posted grant arrives.
     * It then clears events so each test sees only its own callbacks.
     */
    private UsbPrinter connected() {
        UsbPrinter printer = UsbPrinter.attach(activity, "/dev/bus/usb/001/002", "Receipt");
        connector.StartPrinter(callback, activity);
        connector.Connect(1002);
        ShadowLooper.idleMainLooper();
        events.clear();
        return printer;
    }

    /**
     * Casts each int to a byte, so values such as 0xFF can be written as in the ESC/POS tables.
     */
    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            result[i] = (byte) values[i];
        return result;
    }

    @Test
    public void startListsDevicesAndAsksToOpenTheAppOnAttach() {
        UsbPrinter.attach(activity, "/dev/bus/usb/001/002", "Receipt");
        UsbPrinter.attach(activity, "/dev/bus/usb/001/003", "Label");
        connector.StartPrinter(callback, activity);
        // The list reads name#id$ for each device, in the order they were attached here.
        // StartPrinter also starts an activity with the accessory-attached action.
        assertEquals(Arrays.asList("list Receipt#1002$Label#1003$"), events);
        assertEquals(UsbManager.ACTION_USB_ACCESSORY_ATTACHED,
                shadowOf(activity.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void listAgainAndExistSeeANewDevice() {
        UsbPrinter.attach(activity, "/dev/bus/usb/001/002", "Receipt");
        connector.StartPrinter(callback, activity);
        // Bus 2, device 5 gives id 2005. events.get(1) is the second list, since StartPrinter
        // produced the first.
        UsbPrinter.attach(activity, "/dev/bus/usb/002/005", "Label");
        connector.GetListDevice();
        assertTrue(events.get(1).contains("Label#2005$"));
        assertTrue(connector.IsExistDevice());
    }

    @Test
    public void nothingAttachedOrConnectedReportsNotFound() {
        connector.StartPrinter(callback, activity);
        assertFalse(connector.IsExistDevice());
        assertFalse(connector.Prepare());
        connector.Connect(1002);
        UsbPrinter.attach(activity, "/dev/bus/usb/001/002", "Receipt");
        assertFalse(connector.Prepare());
        // Four not found events and nothing else: no list, and no connection even after a printer
        // is attached without a new Connect.
        assertEquals(Arrays.asList("not found", "not found", "not found", "not found"), events);
    }

    @Test
    public void connectOpensTheChosenPrinterAndReportsItOnGrant() throws InterruptedException {
        UsbPrinter receipt = UsbPrinter.attach(activity, "/dev/bus/usb/001/002", "Receipt");
        UsbPrinter label = UsbPrinter.attach(activity, "/dev/bus/usb/001/003", "Label");
        connector.StartPrinter(callback, activity);
        events.clear();
        connector.Connect(1003);
        // The grant is only delivered when the looper runs. The connected string carries the
        // product name, the id, the device path and the manufacturer name given in attach, and it
        // is reported twice.
        ShadowLooper.idleMainLooper();
        String connected = "connected Label+1003+0+/dev/bus/usb/001/003+Stand-in";
        assertEquals(Arrays.asList(connected, connected), events);
        connector.PrintBytes(bytes(1));
        assertArrayEquals(bytes(1), label.receivedAfter(1));
        // Only the chosen device receives; the other one stays empty.
        assertEquals(0, receipt.received.size());
    }

    @Test
    public void connectRefusedUnknownOrUnlistedReportsNoConnection() {
        UsbPrinter.attach(activity, "/dev/bus/usb/001/002", "Receipt");
        UsbPrinter.userGrants = false;
        connector.StartPrinter(callback, activity);
        connector.Connect(1002);
        // The refusal produces both can not connect events before the second connector's list.
        // After that, id 4004, which is not attached, gives not found, and a connector that was
        // never started gives can not connect.
        ShadowLooper.idleMainLooper();
        PrinterConnectorUSB other = new PrinterConnectorUSB();
        other.StartPrinter(callback, activity);
        other.Connect(4004);
        new PrinterConnectorUSB().Connect(1002);
        assertEquals(Arrays.asList("list Receipt#1002$", "can not connect", "can not connect", "list Receipt#1002$", "not found",
                "can not connect"), events);
    }

    @Test
    public void prepareOpensAgainAfterDisconnect() throws InterruptedException {
        UsbPrinter printer = connected();
        assertTrue(connector.Prepare());
        connector.Disconnect();
        // Prepare opens the device again after Disconnect without a new Connect, because the
        // permission granted in connected() still holds.
        assertTrue(connector.Prepare());
        connector.PrintBytes(bytes(7));
        assertArrayEquals(bytes(7), printer.receivedAfter(1));
    }

    @Test
    public void printBytesSendsUpToTheMaxLengthOnItsOwnThread() throws InterruptedException {
        UsbPrinter printer = connected();
        // One byte over 16384 is refused with error 0, the ordinal of More_Than_Max_Length (the
        // only ErrorCode). Nothing reaches the printer.
        connector.PrintBytes(new byte[16385]);
        assertEquals(Arrays.asList("print error 0"), events);
        assertEquals(0, printer.received.size());
        connector.PrintBytes(new byte[16384]);
        assertEquals(16384, printer.receivedAfter(1).length);
        // The transfer ran on a thread other than the test's.
        assertNotEquals(Thread.currentThread(), printer.sender);
    }

    @Test
    public void printBarcodeSendsAlignBarcodeAndFeed() throws InterruptedException {
        UsbPrinter printer = connected();
        connector.PrintBarcode("4006381", 69, 2);
        // Traced: ESC a 2 (right), GS k 69 with 7 data bytes, the seven digits, then ESC J with
        // the 60 dots this overload is expected to feed.
        assertArrayEquals(bytes(0x1B, 0x61, 2, 0x1D, 0x6B, 69, 7, '4', '0', '0', '6', '3', '8', '1', 0x1B, 0x4A, 60),
                printer.receivedAfter(1));
    }

    @Test
    public void printQRcodeSendsSizeStorePrintAndFeed() throws InterruptedException {
        UsbPrinter printer = connected();
        connector.PrintQRcode("hi", 5);
        // pL 3 counts 49, 67 and 5. In the store command, pL 5 is the 2 text bytes plus 3, and pH
        // is 0. The final feed is 43 dots.
        assertArrayEquals(bytes(0x1D, 0x28, 0x6B, 3, 0, 49, 67, 5, 0x1D, 0x28, 0x6B, 5, 0, 49, 80, 48, 'h', 'i',
                0x1D, 0x28, 0x6B, 3, 0, 49, 81, 48, 0x1B, 0x4A, 43), printer.receivedAfter(1));
    }

    @Test
    public void printImageSendsTheScaledPixelsAsRaster() throws InterruptedException {
        UsbPrinter printer = connected();
        // The 8x2 image scaled to width 16 gives height 2*16/8 = 4 and rowBytes (16+7)/8 = 2. Each
        // row's first 8 pixels are black, giving FF 00, and the header's xL 2 and yL 4 match. The
        // feed is 45 dots.
        connector.PrintImage(ExampleGame.halfBlackPng(8, 2), 16, "Arial");
        assertArrayEquals(bytes(0x1D, 0x76, 0x30, 0, 2, 0, 4, 0, 0xFF, 0, 0xFF, 0, 0xFF, 0, 0xFF, 0, 0x1B, 0x4A, 45),
                printer.receivedAfter(1));
    }

    @Test
    public void disconnectClosesStopsListeningAndAlwaysReportsDettack() throws InterruptedException {
        UsbPrinter printer = connected();
        connector.Disconnect();
        connector.PrintBytes(bytes(1));
        new PrinterConnectorUSB().Disconnect();
        // After Disconnect nothing is written, so receivedAfter returns no bytes, and the USB
        // receivers are unregistered. A connector that was never started still reports dettack.
        assertEquals(0, printer.receivedAfter(1).length);
        assertEquals(0, shadowOf(activity.getApplication()).getRegisteredReceivers().size());
        assertEquals(Arrays.asList("dettack", "dettack"), events);
    }
}
