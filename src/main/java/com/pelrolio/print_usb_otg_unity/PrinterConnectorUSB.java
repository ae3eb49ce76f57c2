/*
 * Drives a USB printer through Android's USB host API and reports each outcome to a static
 * PluginCallbackUSB. StartPrinter must run first: it stores the UsbManager and the callback,
 * registers the permission receiver and lists the attached devices. Connect then picks a device
 * from that list by id. It either opens the device at once or waits for the permission broadcast,
 * and mUsbReceiver opens it then. Prepare reopens a closed connection, PrintBytes pushes raw bytes
 * to the first endpoint of the first interface on a background thread, and Disconnect releases the
 * interface and unregisters the receiver.
 */
package com.pelrolio.print_usb_otg_unity;

import android.app.Activity;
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
import android.util.Log;

import com.pelrolio.my_library_common.PrinterCommands;
import com.pelrolio.my_library_common.PrinterConnector;

import java.util.HashMap;
import java.util.Iterator;

public class PrinterConnectorUSB extends PrinterConnector {
    /**
     * Used both for the PendingIntent and for the IntentFilter, so the permission reply reaches
     * mUsbReceiver only while the two match.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    /**
     * Largest payload PrintBytes accepts: 16384 bytes pass, and 16385 are rejected with an error
     * code.
     */
    private static final int MAX_LENGTH_ARR_BYTES = 16384;//16kB
    /**
     * Shared cursor reused by GetListDevice and Connect; each one rebuilds it from mDeviceList
     * before walking it.
     */
    Iterator<UsbDevice> mDeviceIterator;
    /**
     * Snapshot of the attached devices, refreshed by GetListDevice and IsExistDevice; Connect
     * searches only this snapshot, not the live list.
     */
    HashMap<String, UsbDevice> mDeviceList;
    /**
     * Static, so every instance reports to the callback passed by the latest StartPrinter call.
     */
    public static PluginCallbackUSB pluginCallback;
    private UsbManager mUsbManager;
    private UsbDevice mDevice;
    /**
     * A null mInterface or mConnection is how Prepare and the receiver decide that the device
     * still needs opening.
     */
    private UsbInterface mInterface;
    private UsbDeviceConnection mConnection;
    private UsbEndpoint mEndPoint;
    /**
     * Holds the id of the last device GetListDevice walked, or 0 before any listing; HashMap
     * iteration order decides which device that is.
     */
    public int DeviceID = 0;


    private PendingIntent mPermissionIntent;

    /**
     * Handles the permission reply asked for in Connect. OnUSBConnected fires only when permission
     * is granted and the device extra is present; the device Connect chose is opened first if it is
     * not open yet. A refusal reports OnCanNotConnectUSBDevice.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, action);
            if (ACTION_USB_PERMISSION.equals(action)) {
                // Locks the receiver object itself, so two permission replies are handled one at a
                // time.
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    // A reply without the grant extra counts as a refusal.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {

                        if (device != null) {
                            // The receiver is registered twice, so the second reply finds it open.
                            if (device.equals(mDevice) && (mInterface == null || mConnection == null))
                                SetConnect();

                            namePrinter = device.getProductName();
                            // Fields are joined by '+': product P1, id 1002, protocol 0, name N
                            // and manufacturer M give "P1+1002+0+N+M". A null product name prints
                            // as "null".
                            String msg = namePrinter +"+"+ device.getDeviceId()+"+"+ device.getDeviceProtocol() +
                                    "+"+ device.getDeviceName()+ "+"+ device.getManufacturerName();

                            if (pluginCallback != null)
                            {
                                pluginCallback.OnUSBConnected(msg);

                            }
                            Log.i(TAG, "OnConnected - device = " + namePrinter);
                        }

                    } else {
                        Log.i(TAG, "PERMISSION DENIED FOR THIS DEVICE");
                        if (pluginCallback != null)
                            pluginCallback.OnCanNotConnectUSBDevice();
                    }
                }
            }
        }
    };

    public void StartPrinter(PluginCallbackUSB callBack, Activity activity)
    {
        TAG = "PRINTER_PLUGIN_USB";
        super.StartPrinter(activity);
        // Must be set before GetListDevice runs below, because it reads mUsbManager.
        mUsbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        pluginCallback = callBack;
        AddActionUSBPermission();
        BeginListenData();

        GetListDevice();
    }

    /**
     * Starts an activity for ACTION_USB_ACCESSORY_ATTACHED in a new task; startActivity throws
     * ActivityNotFoundException if nothing resolves the intent.
     */
    private void AddActionUSBPermission()
    {
        Intent openApp = new Intent();
        Intent usbIntent = new Intent();
        openApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        openApp.setAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
        usbIntent.setAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        openApp.putExtras(usbIntent);
        mContext.startActivity(openApp);
    }

    @Override
    public void GetListDevice()
    {
        // deviceList only feeds the log; productList is what the callback receives.
        String deviceList = "";
        String productList = "";
        mDeviceList = mUsbManager.getDeviceList();
        if (mDeviceList.size() > 0) {
            mDeviceIterator = mDeviceList.values().iterator();
            Log.i(TAG, "Device List Size: " + String.valueOf(mDeviceList.size()));
            while (mDeviceIterator.hasNext()) {
                UsbDevice usbDevice = mDeviceIterator.next();
                deviceList += "\n" +
                        "DeviceID: " + usbDevice.getDeviceId() + "\n" +
                        "DeviceName: " + usbDevice.getDeviceName() + "\n" +
                        "Protocol: " + usbDevice.getDeviceProtocol() + "\n" +
                        "Product Name: " + usbDevice.getProductName() + "\n" +
                        "Manufacturer Name: " + usbDevice.getManufacturerName() + "\n" +
                        "DeviceClass: " + usbDevice.getDeviceClass() + " - "
                        + translateDeviceClass(usbDevice.getDeviceClass()) + "\n" +
                        "DeviceSubClass: " + usbDevice.getDeviceSubclass() + "\n" +
                        "VendorID: " + usbDevice.getVendorId() + "\n" +
                        "ProductID: " + usbDevice.getProductId() + "\n";

                int interfaceCount = usbDevice.getInterfaceCount();
                Log.i(TAG, "INTERFACE COUNT: " + String.valueOf(interfaceCount));
                // Each device adds name#id$. For example, P1 (1002) and P2 (1003) give
                // "P1#1002$P2#1003$", and the id after '#' is what Connect expects.
                productList += usbDevice.getProductName() + "#" + usbDevice.getDeviceId() + "$";
                Log.i(TAG, "Device is attached ");
                // deviceList accumulates, so each log entry repeats every device listed so far.
                Log.i(TAG, deviceList);
                DeviceID = usbDevice.getDeviceId();
            }

            if (pluginCallback != null)
                pluginCallback.OnGetListUSBDeviceSuccess(productList);

        } else {
            Log.i(TAG,"Please attach printer via USB");

            if (pluginCallback != null)
                pluginCallback.OnNotFoundAnyUSBDevice();
        }
    }

    /**
     * deviceId is compared with getDeviceId, so pass the id from the GetListDevice string. If no
     * list has been fetched yet, the null list throws and is reported as OnCanNotConnectUSBDevice.
     * Without permission yet, the device is opened on the grant.
     */
    public void Connect(int deviceId) {
        Log.i(TAG, "Start Connect");
        try
        {
            mDeviceIterator = mDeviceList.values().iterator();
            // Cleared first, so an id that is no longer attached leads to OnNotFoundAnyUSBDevice
            // rather than reusing the previous device.
            mDevice = null;
            while (mDeviceIterator.hasNext()) {
                UsbDevice usbDevice = mDeviceIterator.next();
                Log.i(TAG, usbDevice.getDeviceId() + "");
                if (usbDevice.getDeviceId() == deviceId) {
                    mDevice = usbDevice;
                }
            }
            if (mDevice != null) {
                mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(
                        ACTION_USB_PERMISSION), 0);
                IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
                mContext.registerReceiver(mUsbReceiver, filter);
                // When permission is already held, the device opens here. Otherwise mInterface is
                // cleared so that the receiver opens the device on the grant.
                if (mUsbManager.hasPermission(mDevice))
                    SetConnect();
                else
                    mInterface = null;
                // Called in both cases. When permission is already held, the system sends the
                // granted reply at once, and that reply is what fires OnUSBConnected.
                mUsbManager.requestPermission(mDevice, mPermissionIntent);
                // Logged as soon as the request is sent, before any reply arrives.
                Log.i(TAG, "Connect success");
            } else {
                Log.i(TAG, "Not found any Device");
                if (pluginCallback != null)
                    pluginCallback.OnNotFoundAnyUSBDevice();
            }
        }
        catch (Exception ex)
        {
            // Any throw from the lookup, the registration or SetConnect lands here.
            Log.i(TAG, ex.toString());
            if (pluginCallback != null)
                pluginCallback.OnCanNotConnectUSBDevice();
        }

    }

    private void SetConnect()
    {
        // Takes interface 0 and its endpoint 0 as the send target. This needs mDevice set by
        // Connect and a device with at least one interface and one endpoint.
        mInterface = mDevice.getInterface(0);
        mEndPoint = mInterface.getEndpoint(0);
        // openDevice returns null when it cannot open the device, and claimInterface then throws.
        mConnection = mUsbManager.openDevice(mDevice);
        // force=true detaches any kernel driver that holds the interface.
        mConnection.claimInterface(mInterface, true);
    }

    @Override
    public void Disconnect() {
        try {
            Log.i(TAG, "Call disconnect function");
            // If nothing was opened, the null connection throws here; the catch still reports
            // OnUSBDettack, and the receiver stays registered.
            mConnection.releaseInterface(mInterface);
            Log.i("Info", "Interface released");
            mConnection.close();
            // Only mInterface is cleared, and that alone makes Prepare open the device again.
            mInterface = null;
            Log.i("Info", "Usb connection closed");
            mContext.unregisterReceiver(mUsbReceiver);
            Log.i("Info", "Brodcast reciever unregistered");
            if (pluginCallback != null)
                pluginCallback.OnUSBDettack();
        }
         catch (Exception ex){
             Log.i(TAG, ex.toString());
             if (pluginCallback != null)
                 pluginCallback.OnUSBDettack();
        }
    }

    /**
     * These three wrappers fill the base methods' last argument with fixed values chosen for this
     * connector.
     */
    public void PrintBarcode(String text, int typeCode, int align)
    {
        super.PrintBarcode(text,typeCode,align, 60);
    }

    public void PrintQRcode(String text,  int size)
    {
        super.PrintQRcode(text,size,43);
    }

    public void PrintImage(byte[] bytes, int width, String fontType)
    {
        super.PrintImage(bytes, width,fontType, 45);
    }

    /**
     * Returns false when no USB device is attached or Connect has found none. Otherwise it opens
     * the connection if it is not open yet.
     */
    public boolean Prepare() {
        // IsExistDevice also refreshes mDeviceList as a side effect.
        if (IsExistDevice() && mDevice != null) {
            if (mInterface == null || mConnection == null) {
                // Exceptions from SetConnect propagate to the caller here, unlike in Connect.
                SetConnect();
            }

        }else {
            Log.i(TAG,"Please attach printer via USB");
            if (pluginCallback != null)
                pluginCallback.OnNotFoundAnyUSBDevice();
            return false;
        }
        return true;
    }
    @Override
    public void PrintBytes(final byte[] bytes) {
        // A null array throws here, before any size check.
        Log.i(TAG, "Length = " + bytes.length);
        if (bytes.length > MAX_LENGTH_ARR_BYTES) {
            if (pluginCallback != null)
                pluginCallback.OnPrintError(PrinterCommands.ErrorCode.More_Than_Max_Length.ordinal());
            return;
        }

        // init copies the arguments into the anonymous Runnable and returns it, so the thread
        // works on the array, offset and length fixed at this call.
        Runnable runnable = new Runnable() {
            private byte[] myParam;
            private int offset;
            private int length;

            public Runnable init(byte[] param,int off, int len){
                myParam=param;
                offset=off;
                length=len;
                return this;
            }

            @Override
            public void run() {
                // A timeout of 0 waits without limit, and the returned count is not checked.
                // mConnection must already be open through Connect or Prepare.
                mConnection.bulkTransfer(mEndPoint, myParam, offset, length, 0);
            }
        }.init(bytes,0,bytes.length);

        // Each call starts its own thread, so this code does not order two quick calls against
        // each other.
        Thread thr = new Thread(runnable);
        thr.start();
    }
    @Override
    protected void BeginListenData() {
        // Builds the same permission intent that Connect builds and registers the receiver once at
        // start-up.
        mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(
                ACTION_USB_PERMISSION), 0);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        mContext.registerReceiver(mUsbReceiver, filter);
    }


    public Boolean IsExistDevice() {
        // Replaces mDeviceList, so a later Connect searches this newer snapshot.
        mDeviceList = mUsbManager.getDeviceList();
        if (mDeviceList.size() > 0)
            return true;
        return false;
    }

    /**
     * Used only to label the class in GetListDevice's log text; values that match no case get the
     * default label.
     */
    private String translateDeviceClass(int deviceClass) {
        switch (deviceClass) {
            case UsbConstants.USB_CLASS_APP_SPEC:
                return "Application specific USB class";
            case UsbConstants.USB_CLASS_AUDIO:
                return "USB class for audio devices";
            case UsbConstants.USB_CLASS_CDC_DATA:
                return "USB class for CDC devices (communications device class)";
            case UsbConstants.USB_CLASS_COMM:
                return "USB class for communication devices";
            case UsbConstants.USB_CLASS_CONTENT_SEC:
                return "USB class for content security devices";
            case UsbConstants.USB_CLASS_CSCID:
                return "USB class for content smart card devices";
            case UsbConstants.USB_CLASS_HID:
                return "USB class for human interface devices (for example, mice and keyboards)";
            case UsbConstants.USB_CLASS_HUB:
                return "USB class for USB hubs";
            case UsbConstants.USB_CLASS_MASS_STORAGE:
                return "USB class for mass storage devices";
            case UsbConstants.USB_CLASS_MISC:
                return "USB class for wireless miscellaneous devices";
            case UsbConstants.USB_CLASS_PER_INTERFACE:
                return "USB class indicating that the class is determined on a per-interface basis";
            case UsbConstants.USB_CLASS_PHYSICA:
                return "USB class for physical devices";
            case UsbConstants.USB_CLASS_PRINTER:
                return "USB class for printers";
            case UsbConstants.USB_CLASS_STILL_IMAGE:
                return "USB class for still image devices (digital cameras)";
            case UsbConstants.USB_CLASS_VENDOR_SPEC:
                return "Vendor specific USB class";
            case UsbConstants.USB_CLASS_VIDEO:
                return "USB class for video devices";
            case UsbConstants.USB_CLASS_WIRELESS_CONTROLLER:
                return "USB class for wireless controller devices";
            default:
                return "Unknown USB class!";
        }
    }

}
