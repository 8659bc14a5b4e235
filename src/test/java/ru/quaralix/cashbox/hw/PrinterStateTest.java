/*
 * Pins how native printer status numbers map to PrinterState: 0 to 3 give Ok, OutOfPaper, Overheat
 * and BufferOverFlow, while 4 and -1 both fall back to Unknown.
 */
package ru.quaralix.cashbox.hw;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PrinterStateTest {

    @Test
    public void nativeStatusNumberingDiffersFromCodes() {
        assertEquals(PrinterState.Ok, PrinterState.getByNative(0));
        assertEquals(PrinterState.OutOfPaper, PrinterState.getByNative(1));
        assertEquals(PrinterState.Overheat, PrinterState.getByNative(2));
        assertEquals(PrinterState.BufferOverFlow, PrinterState.getByNative(3));
        assertEquals(PrinterState.Unknown, PrinterState.getByNative(4));
        assertEquals(PrinterState.Unknown, PrinterState.getByNative(-1));
    }
}
