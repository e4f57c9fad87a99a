// Stand-in for the host browser core's thread pools: main-thread, background and IO executors.
package com.tencent.tbscommon.threadpool;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BrowserExecutorSupplier {
    /**
     * Every command is posted, even from the main thread, so it runs later rather than inline.
     */
    private static final Executor MAIN_THREAD = command -> new Handler(Looper.getMainLooper()).post(command);
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool();
    private static final ExecutorService IO = Executors.newCachedThreadPool();

    public static Executor forMainThreadTasks() {
        return MAIN_THREAD;
    }

    public static Executor forBackgroundTasks() {
        return BACKGROUND;
    }

    public static void postForIoTasks(BackgroundRunable r) {
        IO.execute(r);
    }

    public static abstract class BackgroundRunable implements Runnable {
        public abstract void doRun();

        @Override
        public void run() {
            doRun();
        }
    }
}
