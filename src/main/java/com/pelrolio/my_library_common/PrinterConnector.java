package com.pelrolio.my_library_common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

/**
 * Base of the printer plug-ins: keeps the context and builds the ESC/POS commands of each print,
 * which the subclass sends through PrintBytes.
 */
public abstract class PrinterConnector {
    protected String TAG = "PRINTER_PLUGIN";
    /** The application context, so it outlives the Activity that started the printer. */
    protected Context mContext;
    protected String namePrinter;

    public void StartPrinter(Activity activity) {
        mContext = activity.getApplicationContext();
    }

    public abstract void GetListDevice();

    public abstract void Disconnect();

    public abstract void PrintBytes(byte[] bytes);

    protected abstract void BeginListenData();

    /**
     * typeCode is the ESC/POS barcode system (65 UPC-A ... 73 CODE128); align as ESC a.
     */
    public void PrintBarcode(String text, int typeCode, int align, int feedDots) {
        byte[] data = text.getBytes();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Write(out, PrinterCommands.ALIGN, align);
        Write(out, PrinterCommands.BARCODE, typeCode, data.length);
        Write(out, data);
        Send(out, feedDots);
    }

    /** size is the width of one QR module in dots. */
    public void PrintQRcode(String text, int size, int feedDots) {
        byte[] data = text.getBytes();
        int length = data.length + 3;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Write(out, PrinterCommands.QR, 3, 0, 49, PrinterCommands.QR_SIZE, size);
        Write(out, PrinterCommands.QR, length % 256, length / 256, 49, PrinterCommands.QR_STORE, 48);
        Write(out, data);
        Write(out, PrinterCommands.QR, 3, 0, 49, PrinterCommands.QR_PRINT, 48);
        Send(out, feedDots);
    }

    /**
     * Prints a PNG or JPEG scaled to width dots, dark pixels black. A raster image has no text,
     * so fontType has nothing to name in it.
     */
    public void PrintImage(byte[] bytes, int width, String fontType, int feedDots) {
        Bitmap source = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        int height = source.getHeight() * width / source.getWidth();
        Bitmap image = Bitmap.createScaledBitmap(source, width, height, true);
        int rowBytes = (width + 7) / 8;
        byte[] raster = new byte[rowBytes * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = image.getPixel(x, y);
                if (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114 < 128000)
                    raster[y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Write(out, PrinterCommands.RASTER_IMAGE, rowBytes % 256, rowBytes / 256, height % 256, height / 256);
        Write(out, raster);
        Send(out, feedDots);
    }

    private static void Write(ByteArrayOutputStream out, byte[] command, int... params) {
        out.write(command, 0, command.length);
        for (int param : params)
            out.write(param);
    }

    private void Send(ByteArrayOutputStream out, int feedDots) {
        Write(out, PrinterCommands.FEED_DOTS, feedDots);
        PrintBytes(out.toByteArray());
    }
}
