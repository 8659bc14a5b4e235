/*
 * Stand-in for the Telpo USB thermal printer driver: the printer is a device that is not here.
 * It keeps what it was sent, writes each printed bitmap as a PNG under target/paper/ and each
 * printed text line to standard output. A test sets mStatus or mStatusError for checkStatus, and
 * mPrintError to make the printing calls throw.
 */
package com.telpo.tps550.api.printer;

import android.content.Context;
import android.graphics.Bitmap;

import com.telpo.tps550.api.TelpoException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UsbThermalPrinter {

    private static int sPageCount = 0;

    public final List<String> mLines = new ArrayList<>();
    public final List<Bitmap> mLogos = new ArrayList<>();
    private final List<String> mQueue = new ArrayList<>();
    public int mWalked = 0;
    public boolean mStarted = false;
    public int mStatus = 0;
    public TelpoException mStatusError = null;
    public TelpoException mPrintError = null;

    public int mGray;
    public int mAlign;
    public int mFontSize = 1;
    public boolean mMonoSpace;
    public boolean mBold;
    public boolean mHighlight;

    public UsbThermalPrinter(Context pContext) {
    }

    /**
     * In this stub, start only sets a flag and ignores the mode, whereas the device driver opens
     * the printer and can fail.
     */
    public void start(int pMode) throws TelpoException {
        mStarted = true;
    }

    public void stop() {
        mStarted = false;
    }

    public void reset() throws TelpoException {
        mQueue.clear();
    }

    /**
     * This stub returns a fixed string, whereas the device driver asks the printer for its
     * version.
     */
    public String getVersion() throws TelpoException {
        return "stand-in 1.0";
    }

    public int checkStatus() throws TelpoException {
        failIfSet(mStatusError);
        return mStatus;
    }

    public void setGray(int pGray) throws TelpoException {
        mGray = pGray;
    }

    public void setAlgin(int pAlign) throws TelpoException {
        mAlign = pAlign;
    }

    public void setFontSize(int pSize) throws TelpoException {
        mFontSize = pSize;
    }

    public void setMonoSpace(boolean pMonoSpace) throws TelpoException {
        mMonoSpace = pMonoSpace;
    }

    public void setBold(boolean pBold) throws TelpoException {
        mBold = pBold;
    }

    public void setHighlight(boolean pHighlight) throws TelpoException {
        mHighlight = pHighlight;
    }

    public void addString(String pText) throws TelpoException {
        mQueue.add(pText);
    }

    public void printString() throws TelpoException {
        failIfSet(mPrintError);
        for (String line : mQueue) {
            System.out.println("paper [size " + mFontSize + (mBold ? " bold" : "")
                    + (mHighlight ? " invert" : "") + " align " + mAlign + "] " + line);
        }
        mLines.addAll(mQueue);
        mQueue.clear();
    }

    public void walkPaper(int pLines) throws TelpoException {
        failIfSet(mPrintError);
        mWalked += pLines;
    }

    public void printLogo(Bitmap pBitmap, boolean pOption) throws TelpoException {
        failIfSet(mPrintError);
        File file = new File("target/paper", String.format("%03d-%dx%d.png", ++sPageCount,
                pBitmap.getWidth(), pBitmap.getHeight()));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            pBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException ex) {
            throw new TelpoException(ex.toString());
        }
        System.out.println("paper [align " + mAlign + "] " + file);
        mLogos.add(pBitmap);
    }

    private static void failIfSet(TelpoException pError) throws TelpoException {
        if (pError != null) {
            throw pError;
        }
    }
}
