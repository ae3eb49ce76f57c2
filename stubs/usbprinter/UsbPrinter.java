/*
 * Stand-in for a USB printer on the phone's OTG port, and for Android's USB permission dialog, under
 * Robolectric's Android (no device here). The shadows below are registered once, in
 * src/test/resources/robolectric.properties.
 */
package usbprinter;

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
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

/** A printer-class device with one bulk OUT endpoint on interface 0, recording what it receives. */
public class UsbPrinter {
    /** What the user answers in the permission dialog. */
    public static boolean userGrants = true;
    private static final HashMap<String, UsbPrinter> attached = new HashMap<>();

    public final UsbDevice device;
    /** Every byte received, in order. */
    public final ByteArrayOutputStream received = new ByteArrayOutputStream();
    /** The thread that made the last transfer. */
    public Thread sender;
    private int transfers;

    /** Plugs a printer into path, such as "/dev/bus/usb/001/002" (id 1002, as Android gives). */
    public static UsbPrinter attach(Context context, String path, String product) {
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface printer = new UsbInterface(0, 0, "Printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printer.setEndpoints(new Parcelable[] {out});
        UsbConfiguration configuration = new UsbConfiguration(1, "Printer", 0xC0, 50);
        configuration.setInterfaces(new Parcelable[] {printer});
        UsbDevice device = new UsbDevice.Builder(path, 0x0416, 0x5011, 0, 0, 0, "Stand-in", product, "1.0",
                new UsbConfiguration[] {configuration}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
        UsbPrinter usbPrinter = new UsbPrinter(device);
        attached.put(path, usbPrinter);
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, false);
        return usbPrinter;
    }

    private UsbPrinter(UsbDevice device) {
        this.device = device;
    }

    /** Waits up to five seconds for the count-th transfer, taken or refused, and gives every byte received. */
    public synchronized byte[] receivedAfter(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (transfers < count && System.currentTimeMillis() < end)
            wait(100);
        return received.toByteArray();
    }

    /** Android's id of a device path: bus * 1000 + device number. */
    @Implements(UsbDevice.class)
    public static class ShadowDevice {
        @Implementation
        protected static int native_get_device_id(String name) {
            String[] parts = name.split("/");
            return Integer.parseInt(parts[parts.length - 2]) * 1000 + Integer.parseInt(parts[parts.length - 1]);
        }
    }

    /**
     * The permission dialog: the user answers as userGrants says once the main looper runs, and the
     * answer goes to the PendingIntent. Like Android, openDevice refuses a device without permission.
     */
    @Implements(UsbManager.class)
    public static class ShadowManager extends ShadowUsbManager {
        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pi) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (userGrants)
                    grantPermission(device);
                try {
                    pi.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                            .putExtra(UsbManager.EXTRA_DEVICE, device)
                            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, hasPermission(device)));
                } catch (PendingIntent.CanceledException e) {
                    throw new IllegalStateException(e);
                }
            });
        }

        @Implementation
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            if (!hasPermission(device))
                throw new SecurityException("User has not given permission to device " + device.getDeviceName());
            return super.openDevice(device);
        }
    }

    /** The printer's end of a connection: takes every bulk transfer until the connection closes. */
    @Implements(UsbDeviceConnection.class)
    public static class ShadowConnection extends ShadowUsbDeviceConnection {
        @RealObject
        private UsbDeviceConnection connection;
        private boolean closed;

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            UsbDevice device = ReflectionHelpers.getField(connection, "mDevice");
            UsbPrinter printer = attached.get(device.getDeviceName());
            synchronized (printer) {
                printer.sender = Thread.currentThread();
                printer.transfers++;
                printer.notifyAll();
                if (closed)
                    return -1;
                printer.received.write(buffer, offset, length);
            }
            return length;
        }

        @Implementation
        protected void close() {
            closed = true;
        }
    }
}
