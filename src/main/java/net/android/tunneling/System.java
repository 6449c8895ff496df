/*
 * Runs a command line as a child process, discards its output and returns the exit code.
 */
package net.android.tunneling;

import java.io.File;

public class System {

    // Runs the command line and waits for it; the daemons it starts fork into the background.
    public static int exec(String command) {
        try {
            // Splitting on whitespace means no shell runs and quoted arguments are not kept
            // together.
            ProcessBuilder pb = new ProcessBuilder(command.trim().split("\\s+"));
            pb.redirectErrorStream(true);
            pb.redirectOutput(new File("/dev/null"));
            return pb.start().waitFor();
        } catch (Exception ex) {
            // Covers both a failed start and an interrupted wait.
            return -1;
        }
    }
}
