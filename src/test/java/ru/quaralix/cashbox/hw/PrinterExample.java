/*
 * Drives PrinterWrapper end to end as a demonstration. It loads a native logging library, opens
 * the printer, queries status and paper, and prints a heading, item lines, a total and an inverted
 * text line. It then prints a barcode, a QR code and a picture, feeds paper, closes the document
 * and stops the printer. Each call's result is echoed to standard output rather than asserted, so
 * the run fails only when something throws.
 */
package ru.quaralix.cashbox.hw;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * The host's part: creates PrinterWrapper and prints a short receipt through every print job.
 * Run it with mvn test -Dtest=PrinterExample; the paper lands in target/paper/.
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterExample {

    /**
     * These are flag bits OR-ed into the first argument of printLine and printTextLine. The sizes
     * use bits 13 and 14 and the styles bits 25 to 29, so any combination keeps them apart.
     */
    private static final int SIZE_2 = 0x4000;
    private static final int SIZE_3 = 0x6000;
    private static final int RIGHT = 1 << 25;
    private static final int CENTER = 1 << 26;
    private static final int BOLD = 1 << 27;
    private static final int INVERT = 1 << 29;

    @Test
    public void printReceipt() {
        // System.load needs an absolute path, so the relative path is resolved against the working
        // directory. A missing library raises UnsatisfiedLinkError before anything is printed.
        System.load(new File("target/libprinterlog.so").getAbsolutePath());
        PrinterWrapper.printerLog("example receipt starts");

        PrinterWrapper printer = new PrinterWrapper(RuntimeEnvironment.getApplication());
        System.out.println("startDocument: " + printer.startDocument());
        System.out.println("getStatus: " + printer.getStatus());
        System.out.println("ifHavePaper: " + printer.ifHavePaper());

        System.out.println("printLine: " + printer.printLine(SIZE_3 | BOLD | CENTER, "SHOP No 1"));
        // One call carries three lines separated by \n, and the last one is far longer than the
        // others, so the multi-line and long-line handling are both exercised.
        System.out.println("printLine: " + printer.printLine(SIZE_2,
                "Bread 1 x 45.00\nMilk 2 x 62.50\nA line for a very long item name that is wider than the paper 99.90"));
        System.out.println("printLine: " + printer.printLine(SIZE_2 | BOLD | RIGHT, "TOTAL 170.00"));
        System.out.println("printTextLine: " + printer.printTextLine(SIZE_3 | BOLD | INVERT | CENTER, "THANK YOU"));
        System.out.println("printBarCode: " + printer.printBarCode("4600000000008", 7, CENTER));
        System.out.println("printQrCode: " + printer.printQrCode("t=20261217T2350&s=170.00&fn=1", CENTER));
        System.out.println("printBitMap: " + printer.printBitMap(picture(), CENTER));
        System.out.println("feed: " + printer.feed());

        // Per PrinterWrapperTest, this returns false if any print error was kept since
        // startDocument, so it summarises every call above.
        System.out.println("finishDocument: " + printer.finishDocument());
        printer.stopPrinter();
    }

    /**
     * Builds a 96x48 white image with a black 64x32 block (x 16 to 79, y 8 to 39). It is returned
     * as PNG bytes because printBitMap takes encoded image data, not a Bitmap.
     */
    private static byte[] picture() {
        Bitmap bmp = Bitmap.createBitmap(96, 48, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        for (int y = 8; y < 40; y++) {
            for (int x = 16; x < 80; x++) {
                bmp.setPixel(x, y, Color.BLACK);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
