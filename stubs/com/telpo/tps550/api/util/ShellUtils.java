/*
 * Stand-in for the Telpo driver's shell helper: it runs the command through sh for real, as the
 * current user, and hands back what it wrote to standard output.
 */
package com.telpo.tps550.api.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class ShellUtils {

    public static CommandResult execCommand(String pCommand, boolean pIsRoot) {
        try {
            Process process = new ProcessBuilder("sh", "-c", pCommand)
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            process.waitFor();
            return new CommandResult(out);
        } catch (IOException | InterruptedException ex) {
            return new CommandResult(null);
        }
    }

    public static class CommandResult {
        public String successMsg;

        public CommandResult(String pSuccessMsg) {
            successMsg = pSuccessMsg;
        }
    }
}
