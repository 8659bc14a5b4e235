/*
 * Lists printer states, each with its own int code, and turns both those codes and the driver's
 * raw status into a state; any number it does not know becomes Unknown.
 */
package ru.quaralix.cashbox.hw;

enum PrinterState {
    Ok(0),
    Busy(1),
    OutOfPaper(2),
    Overheat(3),
    TimeOut(4),
    Malfunction(5),
    NoInstalledFont(6),
    BufferOverFlow(7),
    Unknown(8);

    private int code;

    PrinterState(int pCode) {
        this.code = pCode;
    }

    public int getCode() {
        return code;
    }

    /**
     * Inverse of getCode by a linear scan: getByCode(3) gives Overheat, while 9 or -1 gives
     * Unknown.
     */
    public static PrinterState getByCode(int pCode) {

        for (PrinterState state : PrinterState.values()) {
            if (pCode == state.getCode()) {
                return state;
            }
        }
        return Unknown;
    }

    // Maps the status code returned by the printer driver
    public static PrinterState getByNative(int pNativeStatus) {

        // Raw driver numbers differ from the enum codes: raw 1 gives OutOfPaper (code 2), while
        // getByCode(1) gives Busy.
        switch (pNativeStatus) {
            case 0:
                return PrinterState.Ok;
            case 1:
                return PrinterState.OutOfPaper;
            case 2:
                return PrinterState.Overheat;
            case 3:
                return PrinterState.BufferOverFlow;
        }
        return PrinterState.Unknown;
    }
}
