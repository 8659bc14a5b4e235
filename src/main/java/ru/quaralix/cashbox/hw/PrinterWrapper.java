/*
 * Drives a USB thermal receipt printer through the UsbThermalPrinter API and reports outcomes as
 * PrinterState values. The constructor runs checkPrinter, which scans the kernel's USB device list
 * for a product named "USB Thermal Printer" and restarts the printer when it is missing or on a
 * new device number; failures there leave mUsbThermalPrinter null. A document runs startDocument,
 * then print calls, then finishDocument. Print methods record failures in mLastErrorCode, and
 * finishDocument passes only if it still holds Ok. Text is either drawn into a 384-pixel bitmap or
 * sent as printer text, and each print that succeeds ends with a status query.
 */
package ru.quaralix.cashbox.hw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;

import com.telpo.tps550.api.TelpoException;
import com.telpo.tps550.api.printer.NoPaperException;
import com.telpo.tps550.api.printer.OverHeatException;
import com.telpo.tps550.api.printer.UsbThermalPrinter;
import com.telpo.tps550.api.util.ShellUtils;

public class PrinterWrapper {

    private static final String TAG = "390pr";
    private Context mContext;
    /**
     * Holds a PrinterState code, where 0 is Ok. startDocument clears it, failing print calls and
     * setError set it, and finishDocument and feed test it.
     */
    private int mLastErrorCode = 0;
    /**
     * Device number from the last USB scan: "-2" before any scan, "-1" after a scan without the
     * printer, otherwise the three characters after "Dev#=". checkPrinter compares a fresh scan
     * against it.
     */
    String lastDevId = "-2";
    /**
     * Scan slots, refilled by each getUsbPrinterDev call; entry i of portNum is paired with entry
     * i of productNum by order of appearance in the device list.
     */
    String[] portNum = new String[20];
    String[] productNum = new String[20];
    String[] readerNum = new String[4];
    UsbThermalPrinter mUsbThermalPrinter = null;
    String printVersion = "";

    /**
     * Bits tested in pOptions; text size is packed separately in bits 13 and 14 (mask 0x6000).
     */
    private static final int LF_BOLD = 1 << 27;
    private static final int LF_CENTER = 1 << 26;
    private static final int LF_RIGHT = 1 << 25;
    private static final int LF_LEFT = 1 << 24;

    private static final int LF_ITALIC = 1 << 28;
    private static final int LF_INVERT = 1 << 29;

    public PrinterWrapper(Context pContext) {
        mContext = pContext;
        Log.w(TAG, "PrinterWrapper");
        printerInit();
    }

    /**
     * Drops the printer object, so the next startDocument builds and restarts it through
     * printerInit; an interrupt during the half-second pause after the stop is ignored.
     */
    public void stopPrinter() {
        if (mUsbThermalPrinter != null) {
            mUsbThermalPrinter.stop();
            mUsbThermalPrinter = null;
            try {
                Thread.sleep(500);
            } catch (Exception ex) {
            }
        }
    }


    public void printerInit() {
        checkPrinter(true);
    }

    public boolean startDocument() {
        // 0 is PrinterState.Ok's code, so each document starts with no recorded error.
        mLastErrorCode = 0;

        try {
            // checkPrinter catches its own exceptions, so a failed init leaves mUsbThermalPrinter
            // null instead of reaching the catch below, and that null is what fails the document.
            if (mUsbThermalPrinter == null) {
                printerInit();
            }
            return mUsbThermalPrinter != null;
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "printerInit error=" + ex);
        }

        return false;
    }

    public boolean finishDocument() {
        // Only errors recorded in catch blocks or by setError fail here; a print call that
        // returned false because its later status check was not Ok leaves the code unchanged.
        return mLastErrorCode == PrinterState.Ok.getCode();
    }

    public boolean ifHavePaper() {
        // Any state but OutOfPaper counts as paper present, including Unknown when no printer
        // object exists.
        return printerState() != PrinterState.OutOfPaper;
    }

    public int getStatus() {
        // Returns the enum code, not the driver's number: raw status 1 maps to OutOfPaper and so
        // returns 2.
        return printerState().getCode();
    }

    PrinterState printerState() {
        if (mContext == null) {
            Log.e(TAG, "getPrinterStatus error. null contex");
            return PrinterState.Unknown;
        }

        if (mUsbThermalPrinter == null) {
            Log.e(TAG, "mUsbThermalPrinter is null");
            return PrinterState.Unknown;
        }

        try {
            int status = mUsbThermalPrinter.checkStatus();
            Log.w(TAG, "status = " + status);
            return PrinterState.getByNative(status);

        } catch (NoPaperException ex) {
            Log.e(TAG, "EXCEPTION_11: " + ex.toString());
            return PrinterState.OutOfPaper;
        } catch (OverHeatException ex) {
            Log.e(TAG, "EXCEPTION_12: " + ex.toString());
            return PrinterState.Overheat;
        } catch (Exception ex) {

            Log.e(TAG, "EXCEPTION_13: " + ex.toString());
            // Status query failed: probe the printer with a test print instead
            try {
                // The probe really prints the text "printer error" on the paper, and a print
                // without an exception is taken as Ok.
                mUsbThermalPrinter.addString("printer error");
                mUsbThermalPrinter.printString();
                Log.w(TAG, "PRINT_IN_STATUS_AFTER_EXCEPTION: OK");
                return PrinterState.Ok;
            } catch (Exception ex2) {

                String s = ex2.toString();
                Log.e(TAG, "STATUS_EX_2: " + s);
                // Throwable.toString gives the bare class name only when the exception has no
                // message, so only then can these branches match; any other case ends as Unknown.
                if (s.equals("com.telpo.tps550.api.printer.NoPaperException")) {
                    return PrinterState.OutOfPaper;
                } else if (s.equals("com.telpo.tps550.api.printer.OverHeatException")) {
                    return PrinterState.Overheat;
                }
            }
            return PrinterState.Unknown;
        }
    }

    public int lastErrorCode() {
        return mLastErrorCode;
    }

    /**
     * Advances the paper by 15 in walkPaper's units, then needs paper present and no recorded
     * error; a walk that throws returns false without recording an error.
     */
    public boolean feed() {
        try {
            if (mUsbThermalPrinter != null) {
                mUsbThermalPrinter.walkPaper(15);
            }
        } catch (Exception ex) {
            Log.e(TAG, "STATUS_EX_2: " + ex.toString());
            return false;
        }

        boolean pr = ifHavePaper();

        Log.w("PRINT", "feed " + pr);

        Log.w("PRINT", "feed " + pr + ":" + mLastErrorCode);
        return pr && mLastErrorCode == PrinterState.Ok.getCode();
    }

    public void setError(int pErrorCode) {
        mLastErrorCode = pErrorCode;
    }

    public boolean printLine(int pOptions, String pText) {
        try {
            return printTextLineBmp(pOptions, pText);
        } catch (Exception ex) {
            Log.e("PRINT", ex.toString());
            return false;
        }
    }

    public boolean printTextLineBmp(int pOptions, String pText) {
        Log.e("PRINT", "printTextLineBmp\n"+pText);
        // Each newline-separated part becomes one drawn line; split drops trailing empty parts, so
        // "A\n\n" gives one line.
        String[] lines = pText.split("\n");
        // Bits 13 and 14 give a size from 0 to 3: 0 gives 16 px, 1 or 2 gives 20 px, and 3 gives
        // 26 px. For example 0x6000 yields 3 and 26 px.
        int sz = (pOptions & 0x6000) >> 13;
        Log.e("PRINT", sz + "\n");
        int fontSize = 20;
        if(sz < 1) {
            fontSize = 16;
        }
        else if(sz >= 3) {
            fontSize = 26;
        }
        Log.e("PRINT", String.valueOf(fontSize));

        Paint.Align align = Paint.Align.LEFT;
        // Center is tested first, so options with both LF_CENTER and LF_RIGHT are centered.
        if ((pOptions & LF_CENTER) == LF_CENTER) {
            align = Paint.Align.CENTER;
        } else if ((pOptions & LF_RIGHT) == LF_RIGHT) {
            align = Paint.Align.RIGHT;
        }


        try {
            Bitmap.Config conf = Bitmap.Config.ARGB_8888;
            double lineHeight = fontSize * 1.2;
            // The width of 384 matches paperWidth(). Height is lines times 1.2*fontSize: three
            // lines at 20 px give 72 px. Line i has its baseline at lineHeight*(i+1) less the
            // font's descent, so the first line sits at 19 and the last line's descenders stay
            // inside.
            Bitmap bmp = Bitmap.createBitmap(paperWidth(), (int)(lines.length*lineHeight), conf); // this creates a MUTABLE bitmap

            Canvas canvas = new Canvas(bmp);
            canvas.drawColor(Color.WHITE);

            for(int i=0; i<lines.length; ++i) {
                int y = (int)(lineHeight*(i+1));

                // A new Paint for each line resets the horizontal scale to 1, so squeezing one
                // line does not carry into the next; text is drawn left-aligned from x, and x
                // carries the chosen alignment.
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setColor(Color.BLACK);
                p.setTextSize(fontSize);
                p.setTypeface(Typeface.MONOSPACE);
                p.setTextAlign(Paint.Align.LEFT);
                p.setFakeBoldText((pOptions & (LF_BOLD)) == (LF_BOLD));

                Rect bounds = new Rect();
                p.getTextBounds(lines[i], 0, lines[i].length(), bounds);
                // Squeeze the line horizontally until it fits the paper width
                double scale = 0.99;
                // Each pass scales down from the scale in force and measures again. The loop only
                // exits once the measured width fits 384.
                while(bounds.width() > bmp.getWidth()) {
                    Log.e("PRINT", "printTextLineBmp bounds" + bounds.width() + " / " + bmp.getWidth() + ": " + scale);
                    // fitScale is the scale at which the measured width would be exactly 384. If
                    // it is below the pending scale it is applied and the pending scale is kept;
                    // otherwise the pending scale is applied and the next one is 0.01 smaller. For
                    // example, 480 px at scale 1.0 gives 0.8, applied at once; 386 px gives about
                    // 0.995, so 0.99 is applied and 0.98 waits.
                    double fitScale = p.getTextScaleX() * bmp.getWidth() / bounds.width();
                    double next;
                    if(fitScale >= scale) {
                        next = scale - 0.01;
                    }
                    else {
                        next = scale;
                        scale = fitScale;
                    }
                    // A non-positive scale ends the call with false and records no error code.
                    if(scale <= 0) return false;
                    p.setTextScaleX((float)scale);

                    p.getTextBounds(lines[i], 0, lines[i].length(), bounds);
                    scale = next;
                }


                int x = 0;
                if(align == Paint.Align.CENTER) {
                    // Centering uses the measured width: 200 px of text starts at (384 - 200) / 2
                    // = 92.
                    x = (bmp.getWidth() - bounds.width())/2;
                }
                else if(align == Paint.Align.RIGHT) {
                    x = bmp.getWidth() - bounds.width();
                }
                Log.e(TAG, "X = " + bmp.getWidth() + " " + bounds.width() + " " + x + " : " + lines[i]);
                Log.e(TAG, "Y = " + bmp.getHeight() + " " + bounds.height() + " " + y + " : " + lines[i]);


                canvas.drawText(lines[i], x, (int)(y - p.descent()), p);
            }

            // The alignment is already drawn into the full-width bitmap, so the printer gets
            // alignment 0, the value a left-aligned text line also uses.
            mUsbThermalPrinter.setGray(7);
            mUsbThermalPrinter.setAlgin(0);
            mUsbThermalPrinter.printLogo(bmp, false);
        } catch (Exception ex) {
            Log.e("PRINT", ex.toString());
            // Any failure while rendering or printing, including a null printer object, records
            // Unknown.
            mLastErrorCode = PrinterState.Unknown.getCode();
            return false;
        }


        // Success needs a fresh status query to return Ok.
        PrinterState state = printerState();
        Log.w("PRINT", state.toString());
        return state == PrinterState.Ok;
    }

    public boolean printTextLine(int pOptions, String pText) {
        Log.w("PRINT", pText);

        // Uses the same size bits as the bitmap path, but only size 3 gets the printer's font 2;
        // sizes 0 to 2 use font 1.
        int sz = (pOptions & 0x6000) >> 13;
        Log.w("PRINT", sz + "\n");
        int fontSize = 1;
        if(sz < 3) {
            fontSize = 1;
        }
        else {
            fontSize = 2;
        }
        Log.w("PRINT", String.valueOf(fontSize));

        // 0 stands for left, 1 for LF_CENTER and 2 for LF_RIGHT, and center wins when both bits
        // are set.
        int align = 0;
        if ((pOptions & LF_CENTER) == LF_CENTER) {
            align = 1;
        } else if ((pOptions & LF_RIGHT) == LF_RIGHT) {
            align = 2;
        }

        try {
            // All settings are sent before any text is added, so every line of this call shares
            // one font, bold, inverse and alignment.
            mUsbThermalPrinter.setFontSize(fontSize);
            mUsbThermalPrinter.setMonoSpace(true);
            Log.w(TAG, "setFontSize");

            mUsbThermalPrinter.setBold((pOptions & LF_BOLD) == LF_BOLD);
            Log.w(TAG, "setBold");

            mUsbThermalPrinter.setHighlight((pOptions & LF_INVERT) == LF_INVERT);
            Log.w(TAG, "setHighlight");

            mUsbThermalPrinter.setGray(7);
            Log.w(TAG, "setGray");

            mUsbThermalPrinter.setAlgin(align);
            Log.w(TAG, "setAlgin");

            String[] lines = pText.split("\n");
            for(int i=0; i<lines.length; ++i) {
                // Lines are queued one at a time and sent together by the single printString
                // below.
                mUsbThermalPrinter.addString(lines[i]);
                Log.w(TAG, lines[i]);
            }

            Log.w(TAG, "addString");

            mUsbThermalPrinter.printString();
            Log.w(TAG, "printString");

        } catch (NoPaperException ex) {
            Log.e(TAG, "EXCEPTION_11: " + ex.toString());
            mLastErrorCode = PrinterState.OutOfPaper.getCode();
            return false;
        } catch (OverHeatException ex) {

            Log.e(TAG, "EXCEPTION_12: " + ex.toString());
            mLastErrorCode = PrinterState.Overheat.getCode();
            return false;
        } catch (TelpoException ex) {
            Log.e(TAG, ex.toString() + " - " + ex.getDescription());
            mLastErrorCode = PrinterState.Unknown.getCode();
            return false;
        } catch (Exception ex) {
            Log.e(TAG, "EXCEPTION_13: " + ex.toString());
            mLastErrorCode = PrinterState.Unknown.getCode();
            return false;
        }

        PrinterState st = printerState();
        if (st != PrinterState.Ok) {
            return false;
        }
        return true;
    }

    public boolean printBarCode(String pData, int pType, int pOptions) {
        int align = 0;

        if ((pOptions & LF_CENTER) == LF_CENTER) {
            align = 1;
        } else if ((pOptions & LF_RIGHT) == LF_RIGHT) {
            align = 2;
        }
        try {
            // The bitmap is requested at 320 by 120, with pType passed through unchanged; unlike
            // bitmap text, its position comes from setAlgin.
            Bitmap bmp = QRUtil.getBarcodeBmp(pData, 320, 120, pType);
            mUsbThermalPrinter.setGray(7);
            mUsbThermalPrinter.setAlgin(align);
            mUsbThermalPrinter.printLogo(bmp, false);
        } catch (Exception ex) {
            Log.e("PRINT", ex.toString());
            mLastErrorCode = PrinterState.Unknown.getCode();
            return false;
        }

        PrinterState st = printerState();
        if (st != PrinterState.Ok) {
            return false;
        }
        return true;
    }

    public boolean printQrCode(String pData, int pOptions) {
        int align = 0;

        if ((pOptions & LF_CENTER) == LF_CENTER) {
            align = 1;
        } else if ((pOptions & LF_RIGHT) == LF_RIGHT) {
            align = 2;
        }
        Log.w("PRINT", align + "\n"+pData);
        try {
            // The QR bitmap is requested at size 240 and, like the barcode, is placed by setAlgin.
            Bitmap bmp = QRUtil.getQrBmp(pData, 240);
            mUsbThermalPrinter.setGray(7);
            mUsbThermalPrinter.setAlgin(align);
            mUsbThermalPrinter.printLogo(bmp, false);
        } catch (Exception ex) {
            Log.e("PRINT", ex.toString());
            mLastErrorCode = PrinterState.Unknown.getCode();
            return false;
        }

        PrinterState st = printerState();
        if (st != PrinterState.Ok) {
            return false;
        }
        return true;
    }

    public boolean printBitMap(byte[] pData, int pOptions) {
        int align = 0;

        if ((pOptions & LF_CENTER) == LF_CENTER) {
            align = 1;
        } else if ((pOptions & LF_RIGHT) == LF_RIGHT) {
            align = 2;
        }

        try {
            // pData must hold an encoded image; a null array throws at pData.length and is
            // recorded as Unknown.
            Bitmap bmp = BitmapFactory.decodeByteArray(pData, 0, pData.length);

            mUsbThermalPrinter.setGray(7);
            mUsbThermalPrinter.setAlgin(align);
            mUsbThermalPrinter.printLogo(bmp, false);
        } catch (Exception ex) {
            Log.e("PRINT", ex.toString());
            mLastErrorCode = PrinterState.Unknown.getCode();
            return false;
        }

        PrinterState st = printerState();
        if (st != PrinterState.Ok) {
            return false;
        }
        return true;
    }

    /**
     * Fixed at 384; paperWidth returns the same value, and printTextLineBmp uses it as the bitmap
     * width.
     */
    public int imgBlockSize() {
        return 384;
    }

    public int paperWidth() {
        return 384;
    }


    private String checkPort(String[] pPorts, String[] pProducts) {
        // Scans productNum in slot order; the first exact match wins, and its port, such as "003",
        // is stored in readerNum[0] and lastDevId and returned.
        for (int i = 0; i < productNum.length; i++) {
            if (productNum[i] != null) {
                if (productNum[i].equals("USB Thermal Printer")) {
                    readerNum[0] = portNum[i];
                    lastDevId = readerNum[0];
                    return readerNum[0];
                }
            }
        }

        // With no match, lastDevId becomes "-1" and "-2" is returned, which checkPrinter treats as
        // a missing printer.
        lastDevId = "-1";
        return "-2";
    }

    /**
     * The offsets skip the key: "Dev#=" is 5 characters, and the 3 that follow are taken.
     * "Product=" is 8 characters, and 19 are taken, the exact length of "USB Thermal Printer". A
     * 21st match or a value cut off by the end of the text throws, and checkPrinter catches that.
     * getUsbPrinterDev clears the slots of earlier scans first.
     */
    private void searchAllIndex(String str, String key, int field) {
        if (str == null || str.equals("")) {
            return;
        }

        int index1 = str.indexOf(key);
        int i = -1;
        while (index1 != -1) {
            i += 1;
            if (field == 1) {
                portNum[i] = str.substring(index1 + 5, index1 + 8);
                Log.w(TAG, "portNum[" + i + "]:" + portNum[i]);
            } else if (field == 2) {
                productNum[i] = str.substring(index1 + 8, index1 + 27);
                Log.w(TAG, "productNum[" + i + "]:" + productNum[i]);
            }
            index1 = str.indexOf(key, index1 + 1);
        }
    }


    private String getUsbPrinterDev() {
        // Reads the kernel's USB device list through a shell command; both searches below scan
        // this text.
        String str = ShellUtils.execCommand("cat /proc/bus/usb/devices", false).successMsg;
        Log.w(TAG, str);
        // Fresh arrays clear the slots of an earlier scan, so a device that has gone cannot still
        // match.
        portNum = new String[20];
        productNum = new String[20];
        searchAllIndex(str, "Dev#=", 1);
        searchAllIndex(str, "Product=", 2);
        return checkPort(portNum, productNum);
    }

    /**
     * With isRestart set, a changed or missing device triggers a restart; with it clear, lastDevId
     * goes back to its value from before the scan.
     */
    private void checkPrinter(boolean isRestart) {
        if (mContext == null) {
            Log.w(TAG, "exit from check ");
            return;
        }

        // A failed creation is only logged; if a restart follows, it throws on the null object and
        // the outer catch keeps it null.
        if (mUsbThermalPrinter == null) {
            try {
                mUsbThermalPrinter = new UsbThermalPrinter(mContext);
                Log.w(TAG, "printer object created");
            } catch (Exception ex) {
                Log.e(TAG, "create object exception: " + ex.toString());
            }
        }

        try {
            String prevDev = lastDevId;

            String printerDevCurrent = getUsbPrinterDev();

            Log.w(TAG, "printerDevCurrent=" + printerDevCurrent + " prevDev=" + prevDev);

            if (!isRestart) {
                lastDevId = prevDev;
            }

            // Restart the printer when it is not found or its USB device has changed
            if (isRestart && (printerDevCurrent.equals("-2") || !printerDevCurrent.equals(prevDev))) {

                // On the first call lastDevId is "-2", so finding the printer on "003" counts as a
                // change and restarts it. A later call that still finds "003" skips the restart,
                // while a missing printer is restarted on every call.
                mUsbThermalPrinter.stop();
                Log.w(TAG, "PRINTER STOPPED");
                // The restart runs stop, a 2.5 second pause, start and reset, in that order. It
                // then stores the version and scans again, which updates lastDevId, then logs the
                // status.
                Thread.sleep(2500);
                Log.w(TAG, "PRINTER AFTER SLEEP");
                mUsbThermalPrinter.start(0);
                Log.w(TAG, "printer restarted");
                mUsbThermalPrinter.reset();
                Log.w(TAG, "PRINTER AFTER RESET");

                printVersion = mUsbThermalPrinter.getVersion();
                Log.w(TAG, "printer version= " + printVersion);
                printerDevCurrent = getUsbPrinterDev();
                Log.w(TAG, "printerDevCurrent=" + printerDevCurrent + " prevDev=" + prevDev);
                int status = getStatus();
                Log.w(TAG, "status=" + status);
            }
        } catch (Exception ex) {
            Log.e(TAG, "check exception: " + ex.toString());
            // Any failure here, including a restart on a null object, drops the printer object, so
            // startDocument returns false and a later startDocument tries again.
            mUsbThermalPrinter = null;
        }
    }

    public native static void printerLog(String data);
}
