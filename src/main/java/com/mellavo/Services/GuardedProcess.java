/*
 * Runs a command on its own named thread, restarting it each time it exits, until stop ends the
 * process and waits for that thread to finish. Call start only once, since a Thread cannot be
 * started twice.
 */
package com.mellavo.Services;

public class GuardedProcess {
    private Thread mProcessThread;
    private ProcessRunnable mProcessRunnable;

    public GuardedProcess(String Name, String... cmd) {
        mProcessRunnable = new ProcessRunnable(cmd);
        mProcessThread = new Thread(mProcessRunnable, "Thread-" + Name);
    }

    void start() {
        if (mProcessThread != null) {
            mProcessThread.start();
        }
    }

    void stop() {
        if (mProcessRunnable != null) {
            mProcessRunnable.stopProcess();
        }

        try {
            if (mProcessThread != null) {
                mProcessThread.interrupt();
                // Blocks until the restart loop sees the stop flag and returns.
                mProcessThread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

}
