/*
 * Wraps a single-thread executor whose one daemon worker runs tasks in submission order. waitRead
 * parks that worker on a shared lock until notifyWrite is called, so tasks submitted in the
 * meantime queue behind it.
 */
package com.ralletix.videoglasses.bluetooth;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ThreadExecutor {
    private Object lockObject;
    private ExecutorService threadPool;
    private WaitRunnable waitRunnable;

    public ThreadExecutor() {
        threadPool = Executors.newSingleThreadExecutor(new SingleThreadFactory());
        lockObject = new Object();
    }

    public <T> void submit(Callable<?> task) {
        if (threadPool != null) {
            threadPool.submit(task);
        }
    }

    public void submit(Runnable task) {
        if (threadPool != null) {
            threadPool.submit(task);
        }
    }

    /**
     * shutdownNow interrupts the worker and discards queued tasks; a parked WaitRunnable returns
     * on the interrupt.
     */
    public void shutdown() {
        if (threadPool != null) {
            threadPool.shutdownNow();
        }
    }

    /**
     * Each call replaces waitRunnable, so notifyWrite releases only the latest waiter.
     */
    public void waitRead() {
        waitRunnable = new WaitRunnable(lockObject);
        threadPool.execute(waitRunnable);
    }

    public void notifyWrite() {
        if (waitRunnable != null) {
            waitRunnable.notifyAllWait();
        }
    }

    public class WaitRunnable implements Runnable {
        Object lock = null;
        /**
         * Looping on this flag keeps the wait correct through spurious wakeups and through a
         * notify that arrives before run starts waiting.
         */
        boolean notified = false;

        public WaitRunnable(Object lockObject) {
            this.lock = lockObject;
        }

        @Override
        public void run() {
            synchronized (lock) {
                try {
                    while (!notified)
                        lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        public void notifyAllWait() {
            synchronized (lock) {
                notified = true;
                lock.notify();
            }
        }
    }


    private class SingleThreadFactory implements ThreadFactory {

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            thread.setName("Ble Reader thread");
            thread.setDaemon(true);
            return thread;
        }
    }
}
