/*
 * Callbacks through which the USB printer connector reports device listing, connection results,
 * print errors and detachment to its caller.
 */
package com.pelrolio.print_usb_otg_unity;

public interface PluginCallbackUSB {
    public void OnGetListUSBDeviceSuccess(String result);
    public void OnNotFoundAnyUSBDevice();
    public void OnCanNotConnectUSBDevice();
    public void OnPrintError(int errorCode);
    public void OnUSBConnected(String result);
    public void OnUSBDettack();
}
