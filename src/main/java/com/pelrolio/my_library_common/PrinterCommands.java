package com.pelrolio.my_library_common;

/**
 * ESC/POS command prefixes used by PrinterConnector, and the error codes reported to the caller.
 */
public class PrinterCommands {
    /** ESC a n: n = 0 left, 1 centre, 2 right. */
    public static final byte[] ALIGN = {0x1B, 0x61};
    /** ESC J n: prints the buffer and feeds the paper n dots. */
    public static final byte[] FEED_DOTS = {0x1B, 0x4A};
    /** GS k m n d1...dn: barcode of system m (65 UPC-A ... 73 CODE128) holding n bytes. */
    public static final byte[] BARCODE = {0x1D, 0x6B};
    /** GS ( k pL pH 49 fn ...: QR code functions; pL pH count the bytes after themselves. */
    public static final byte[] QR = {0x1D, 0x28, 0x6B};
    public static final byte QR_SIZE = 67, QR_STORE = 80, QR_PRINT = 81;
    /** GS v 0 m xL xH yL yH d1...dk: raster bit image, x bytes a row, y rows, 1 bits printed. */
    public static final byte[] RASTER_IMAGE = {0x1D, 0x76, 0x30, 0x00};

    public enum ErrorCode {
        More_Than_Max_Length
    }
}
