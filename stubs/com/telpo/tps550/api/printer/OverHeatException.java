/*
 * Stand-in for the Telpo printer driver: the printer is a device that is not here.
 */
package com.telpo.tps550.api.printer;

import com.telpo.tps550.api.TelpoException;

public class OverHeatException extends TelpoException {
}
