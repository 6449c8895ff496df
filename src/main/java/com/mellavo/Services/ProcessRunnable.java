/*
 * Keeps a command running. run starts it with ProcessBuilder, drains its standard output and
 * standard error on two helper threads that echo each line to System.out, waits for it to exit,
 * and then starts it again. stopProcess, called from another thread, sets a volatile flag and
 * destroys the current process, so waitFor returns and the loop ends. The process and the flag are
 * volatile because run and stopProcess execute on different threads.
 */
package com.mellavo.Services;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;

class ProcessRunnable implements Runnable {
    private volatile Process mProcess;
    private Thread mOutputThread;
    private Thread mErrorThread;
    private String[] mCommand;
    private volatile boolean ShouldDie = false;

    public void stopProcess() {
        ShouldDie = true;
        if (mProcess != null)
            mProcess.destroy();
    }

    // Reads the private "pid" field of the platform process via reflection
    public synchronized long getPidOfProcess() {
        // The result stays -1 when the process class is not UNIXProcess or the field cannot be
        // read.
        long pid = -1;
        try {
            if (mProcess.getClass().getName().equals("java.lang.UNIXProcess")) {
                Field f = mProcess.getClass().getDeclaredField("pid");

                f.setAccessible(true);
                pid = f.getLong(mProcess);
                f.setAccessible(false);
            }
        } catch (Exception e) {
            pid = -1;
        }
        return pid;
    }

    public ProcessRunnable(String[] cmd) {
        mCommand = cmd;
    }

    @Override
    public void run() {
        // One builder is reused, so each restart runs the same command.
        ProcessBuilder pb = new ProcessBuilder(mCommand);

        // Restarts the process each time it exits until stopProcess is called
        while (!ShouldDie) {
            try {
                mProcess = pb.start();
                // A stop that came while this process was starting missed it.
                if (ShouldDie) mProcess.destroy();

                // The join waits for the previous reader to finish reading the earlier process's
                // output before a new reader is created.
                if (mOutputThread != null) {
                    try {
                        mOutputThread.interrupt();
                        mOutputThread.join();
                    } catch (Exception e) {
                    }
                }
                mOutputThread = new Thread(() -> {
                    try {
                        BufferedReader br = new BufferedReader(new InputStreamReader(mProcess.getInputStream()));
                        String line;

                        while ((line = br.readLine()) != null) {
                            System.out.println(line);
                        }
                        br.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                mOutputThread.start();

                if (mErrorThread != null) {
                    try {
                        mErrorThread.interrupt();
                        mErrorThread.join();
                    } catch (Exception e) {
                    }
                }
                mErrorThread = new Thread(() -> {
                    try {
                        BufferedReader br = new BufferedReader(new InputStreamReader(mProcess.getErrorStream()));
                        String line;

                        while ((line = br.readLine()) != null) {
                            System.out.println(line);
                        }
                        br.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                mErrorThread.start();

                // The logged PID is -1 whenever getPidOfProcess cannot read it.
                Log.d("ProcessRunnable", "Process Started With PID=" + getPidOfProcess());

                // Blocks until the process exits, either on its own or through destroy from
                // stopProcess. The loop then starts it again unless ShouldDie is set.
                mProcess.waitFor();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
