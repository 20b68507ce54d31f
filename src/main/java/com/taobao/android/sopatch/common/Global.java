/*
 * Holds one process-wide instance, created lazily by the holder class, that stores the Android
 * context, the app version string and the executor used for background work. The executor is built
 * on first use with double-checked locking on the volatile field. A caller may swap in its own
 * executor at any time. If the one being replaced is the built-in executor, it is shut down.
 */
package com.taobao.android.sopatch.common;

import android.content.Context;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Global {

    private String appVersion;
    private Context context;
    private volatile Executor executor;

    private Global() {

    }

    private static class Holder {
        private static final Global INSTANCE = new Global();
    }

    public static Global instance() {
        return Holder.INSTANCE;
    }

    public Context context() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public String appVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public Executor executor() {
        // The second null check inside the lock stops two threads that both saw null from each
        // creating a pool.
        if (executor == null) {
            synchronized (this) {
                if (executor == null) {
                    executor = new InnerExecutor();
                }
            }
        }
        return executor;
    }

    public void setExecutor(Executor executor) {
        // A null argument is ignored, so the current executor stays in place.
        if (executor == null) {
            return;
        }
        synchronized (this) {
            // Only the built-in pool is shut down. Its queued tasks still finish, while executors
            // supplied by callers are left running.
            if (this.executor != null && this.executor instanceof InnerExecutor) {
                ((InnerExecutor) this.executor).shutdown();
            }
            this.executor = executor;
        }
    }

    private static class InnerExecutor implements Executor {

        /**
         * With a core size of 0, a maximum of 1 and an unbounded queue, tasks run one at a time on
         * at most one "sopatch" thread. That thread exits as soon as the queue is empty, because
         * the keep-alive is 0.
         */
        ThreadPoolExecutor threadPool = new ThreadPoolExecutor(0, 1, 0, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "sopatch");
            }
        });

        @Override
        public void execute(Runnable task) {
            threadPool.execute(task);
        }

        public void shutdown() {
            threadPool.shutdown();
        }
    }
}
