/*
 * Checks PrinterWrapper under Robolectric against the UsbThermalPrinter driver it creates. Each
 * test gets a fresh wrapper in setUp and reaches its driver through mUsbThermalPrinter. It then
 * sets the driver's status and error fields to steer the wrapper and inspects what the driver
 * recorded: text lines, bitmaps, alignment, font settings and paper walked. Printed bitmaps are
 * judged by ink(), which gives the dark column span and dark pixel count, and codes are judged by
 * decoding them back with ZXing in read().
 */
package ru.quaralix.cashbox.hw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.telpo.tps550.api.TelpoException;
import com.telpo.tps550.api.printer.NoPaperException;
import com.telpo.tps550.api.printer.OverHeatException;
import com.telpo.tps550.api.printer.UsbThermalPrinter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PrinterWrapperTest {

    /**
     * These are the same flag bits as in PrinterExample. Size values such as 0x4000 and 0x6000 are
     * written inline in the tests.
     */
    private static final int RIGHT = 1 << 25;
    private static final int CENTER = 1 << 26;
    private static final int BOLD = 1 << 27;
    private static final int INVERT = 1 << 29;

    private PrinterWrapper mPrinter;
    private UsbThermalPrinter mDriver;

    @Before
    public void setUp() {
        mPrinter = new PrinterWrapper(RuntimeEnvironment.getApplication());
        // The constructor must already have created and started the driver. mDriver keeps pointing
        // at this first instance, so after stopPrinter a test has to re-read
        // mPrinter.mUsbThermalPrinter.
        mDriver = mPrinter.mUsbThermalPrinter;
    }

    @Test
    public void startsStopsAndStartsAgainOnNextDocument() {
        assertTrue(mDriver.mStarted);
        assertEquals("stand-in 1.0", mPrinter.printVersion);

        mPrinter.stopPrinter();
        assertFalse(mDriver.mStarted);
        // stopPrinter drops the driver, so startDocument must build and start a new one, which is
        // what the next assertions check.
        assertNull(mPrinter.mUsbThermalPrinter);

        assertTrue(mPrinter.startDocument());
        assertTrue(mPrinter.mUsbThermalPrinter.mStarted);
    }

    @Test
    public void statusComesFromNativeCodeOrDriverException() {
        assertEquals(0, mPrinter.getStatus());
        assertTrue(mPrinter.ifHavePaper());

        // With native status 1, getStatus is expected to translate through PrinterState and return
        // OutOfPaper's code, not the raw number.
        mDriver.mStatus = 1;
        assertEquals(PrinterState.OutOfPaper.getCode(), mPrinter.getStatus());
        assertFalse(mPrinter.ifHavePaper());

        // When checkStatus throws, the exception type decides the result: NoPaperException gives
        // OutOfPaper and OverHeatException gives Overheat.
        mDriver.mStatusError = new NoPaperException();
        assertEquals(PrinterState.OutOfPaper.getCode(), mPrinter.getStatus());
        mDriver.mStatusError = new OverHeatException();
        assertEquals(PrinterState.Overheat.getCode(), mPrinter.getStatus());
    }

    @Test
    public void failedStatusQueryProbesWithATestPrint() {
        // A plain TelpoException from checkStatus makes getStatus print a probe line, "printer
        // error". If the probe succeeds the result is Ok. Otherwise the probe's exception is
        // mapped, and anything other than no paper or overheat gives Unknown.
        mDriver.mStatusError = new TelpoException("no answer");
        assertEquals(PrinterState.Ok.getCode(), mPrinter.getStatus());
        assertEquals("printer error", mDriver.mLines.get(0));

        mDriver.mPrintError = new NoPaperException();
        assertEquals(PrinterState.OutOfPaper.getCode(), mPrinter.getStatus());
        mDriver.mPrintError = new OverHeatException();
        assertEquals(PrinterState.Overheat.getCode(), mPrinter.getStatus());
        mDriver.mPrintError = new TelpoException("jammed");
        assertEquals(PrinterState.Unknown.getCode(), mPrinter.getStatus());
    }

    @Test
    public void printLineDrawsSizedAndAlignedText() {
        // printLine draws text into bitmaps that reach the driver through printLogo, one bitmap
        // per call. The driver's alignment stays 0 because alignment is drawn into the bitmap
        // itself.
        assertTrue(mPrinter.printLine(0x6000 | CENTER, "Total"));
        assertTrue(mPrinter.printLine(RIGHT, "Total\nCash"));
        assertTrue(mPrinter.printLine(0, "Total"));
        assertTrue(mPrinter.printLine(BOLD, "Total"));

        Bitmap center = mDriver.mLogos.get(0);
        assertEquals(mPrinter.paperWidth(), center.getWidth());
        // A height of 31 for one 0x6000 line and 38 for two default-size lines pins the wrapper's
        // font metrics and line spacing.
        assertEquals(31, center.getHeight());
        int[] ink = ink(center);
        // Left margin and right margin, taking 383 as the last column, must differ by under 8
        // pixels. For example, ink spanning columns 150 to 233 gives margins of 150 and 150.
        assertTrue(Math.abs(ink[0] - (383 - ink[1])) < 8);

        Bitmap right = mDriver.mLogos.get(1);
        assertEquals(38, right.getHeight());
        assertTrue(ink(right)[1] > 375);

        int[] plain = ink(mDriver.mLogos.get(2));
        int[] bold = ink(mDriver.mLogos.get(3));
        // Default alignment puts plain text within 4 pixels of the left edge, and bold must lay
        // down more dark pixels than plain for the same word.
        assertTrue(plain[0] < 4);
        assertTrue(bold[2] > plain[2]);
        assertEquals(0, mDriver.mAlign);

        // The last line keeps its descenders: two equal lines carry twice the ink of one
        assertTrue(mPrinter.printLine(0x4000, "Change, gjpqy"));
        assertTrue(mPrinter.printLine(0x4000, "Change, gjpqy\nChange, gjpqy"));
        assertEquals(2 * ink(mDriver.mLogos.get(4))[2], ink(mDriver.mLogos.get(5))[2]);
    }

    @Test
    public void longLinesAreSqueezedIntoThePaper() throws Exception {
        // Each text is "Item ", n x's and " 12.50", which is 39, 33 and 39 characters. printLine
        // must still succeed, and its ink must reach past column 340, so the text is fitted across
        // the line rather than cut short.
        int[] sizes = {0, 0x4000, 0x6000};
        int[] lengths = {28, 22, 28};
        boolean[] printed = new boolean[sizes.length];
        // Printing runs on a daemon thread with a 30-second join, so a fitting loop that never
        // ends fails with a message instead of hanging the build. join also makes the printed[]
        // writes visible to this thread.
        Thread print = new Thread(() -> {
            for (int i = 0; i < sizes.length; i++) {
                printed[i] = mPrinter.printLine(sizes[i], "Item " + "x".repeat(lengths[i]) + " 12.50");
            }
        });
        print.setDaemon(true);
        print.start();
        print.join(30000);
        assertFalse("printLine never returned", print.isAlive());
        for (int i = 0; i < sizes.length; i++) {
            assertTrue(printed[i]);
            assertTrue(ink(mDriver.mLogos.get(i))[1] > 340);
        }
    }

    @Test
    public void printTextLineSendsDriverSettings() {
        // printTextLine uses the driver's own text path. 0x6000 sets font size 2 and 0x4000 sets
        // 1, BOLD sets bold, INVERT sets highlight, CENTER sets align 1 and RIGHT sets 2, and each
        // \n-separated part becomes its own line.
        assertTrue(mPrinter.printTextLine(0x6000 | BOLD | INVERT | CENTER, "THANK YOU\nCOME AGAIN"));
        assertEquals(2, mDriver.mFontSize);
        assertTrue(mDriver.mBold);
        assertTrue(mDriver.mHighlight);
        assertEquals(1, mDriver.mAlign);
        assertEquals(2, mDriver.mLines.size());
        assertEquals("COME AGAIN", mDriver.mLines.get(1));

        // Bold and highlight must return to false when their flags are absent, so every call has
        // to set all settings, not just the requested ones.
        assertTrue(mPrinter.printTextLine(0x4000 | RIGHT, "x"));
        assertEquals(1, mDriver.mFontSize);
        assertFalse(mDriver.mBold);
        assertFalse(mDriver.mHighlight);
        assertEquals(2, mDriver.mAlign);
    }

    @Test
    public void printErrorsAreKeptForTheDocument() {
        // Within a document, lastErrorCode follows the most recent print exception and
        // finishDocument then reports failure. A new startDocument clears the kept error, and
        // setError marks the document failed the same way.
        assertTrue(mPrinter.startDocument());
        mDriver.mPrintError = new NoPaperException();
        assertFalse(mPrinter.printTextLine(0, "a"));
        assertEquals(PrinterState.OutOfPaper.getCode(), mPrinter.lastErrorCode());
        mDriver.mPrintError = new OverHeatException();
        assertFalse(mPrinter.printTextLine(0, "a"));
        assertEquals(PrinterState.Overheat.getCode(), mPrinter.lastErrorCode());
        mDriver.mPrintError = new TelpoException("jammed");
        assertFalse(mPrinter.printTextLine(0, "a"));
        assertEquals(PrinterState.Unknown.getCode(), mPrinter.lastErrorCode());
        assertFalse(mPrinter.finishDocument());

        assertTrue(mPrinter.startDocument());
        assertTrue(mPrinter.finishDocument());
        mPrinter.setError(PrinterState.Busy.getCode());
        assertFalse(mPrinter.finishDocument());
        // setError keeps the code as given, so reading back 1 shows Busy's code is 1.
        assertEquals(1, mPrinter.lastErrorCode());
    }

    @Test
    public void printsBarcodeThatReadsBack() throws Exception {
        // The barcode goes out as a bitmap with the driver aligned to 1 for CENTER, and read()
        // must decode the same digits from it.
        assertTrue(mPrinter.printBarCode("4600000000008", 7, CENTER));
        assertEquals(1, mDriver.mAlign);
        assertEquals("4600000000008", read(mDriver.mLogos.get(0)));

        // Five digits cannot be encoded as this type, so printBarCode must return false and record
        // Unknown instead of throwing.
        assertFalse(mPrinter.printBarCode("12345", 7, 0));
        assertEquals(PrinterState.Unknown.getCode(), mPrinter.lastErrorCode());
    }

    @Test
    public void printsQrCodeThatReadsBack() throws Exception {
        assertTrue(mPrinter.printQrCode("t=20261217T2350&s=170.00", RIGHT));
        assertEquals(2, mDriver.mAlign);
        assertEquals("t=20261217T2350&s=170.00", read(mDriver.mLogos.get(0)));
    }

    @Test
    public void printsPictureFromImageBytes() {
        // A 40x20 black PNG must arrive at its own width, not stretched to the paper, with its
        // colour kept. Bytes that are no image give false and Unknown.
        Bitmap picture = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLACK);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);

        assertTrue(mPrinter.printBitMap(png.toByteArray(), 0));
        Bitmap printed = mDriver.mLogos.get(0);
        assertEquals(40, printed.getWidth());
        assertEquals(Color.BLACK, printed.getPixel(10, 10));

        assertFalse(mPrinter.printBitMap(new byte[] {1, 2, 3}, 0));
        assertEquals(PrinterState.Unknown.getCode(), mPrinter.lastErrorCode());
    }

    @Test
    public void feedWalksPaperAndReportsPaperOut() {
        // feed walks 15 lines, and it must return false once the status reports no paper.
        assertTrue(mPrinter.feed());
        assertEquals(15, mDriver.mWalked);

        mDriver.mStatus = 1;
        assertFalse(mPrinter.feed());
        mDriver.mPrintError = new NoPaperException();
        assertFalse(mPrinter.feed());
    }

    /** Leftmost and rightmost dark columns, and the count of dark pixels. */
    private static int[] ink(Bitmap pBmp) {
        // Starting at {width, -1, 0} means a blank bitmap returns those values. Columns are
        // scanned left to right, so ink[1] ends on the last dark column. A pixel counts as dark
        // when its red channel is below 128.
        int[] ink = {pBmp.getWidth(), -1, 0};
        for (int x = 0; x < pBmp.getWidth(); x++) {
            for (int y = 0; y < pBmp.getHeight(); y++) {
                if (Color.red(pBmp.getPixel(x, y)) < 128) {
                    ink[0] = Math.min(ink[0], x);
                    ink[1] = x;
                    ink[2]++;
                }
            }
        }
        return ink;
    }

    /**
     * The pixels are copied into an int array for RGBLuminanceSource. If no code is found, decode
     * throws NotFoundException, which fails the test.
     */
    private static String read(Bitmap pBmp) throws Exception {
        int[] pixels = new int[pBmp.getWidth() * pBmp.getHeight()];
        pBmp.getPixels(pixels, 0, pBmp.getWidth(), 0, 0, pBmp.getWidth(), pBmp.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(pBmp.getWidth(), pBmp.getHeight(), pixels);
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }
}
