/*
 * Stand-in for the Telpo printer driver: the printer is a device that is not here.
 */
package com.telpo.tps550.api;

public class TelpoException extends Exception {

    public TelpoException() {
    }

    public TelpoException(String pDescription) {
        super(pDescription);
    }

    public String getDescription() {
        return getMessage();
    }
}
