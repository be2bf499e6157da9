/*
 * Runs long-lived CSAFE serial tasks on one lazily created executor behind a synchronized
 * singleton; addTask rebuilds the pool when it is missing or shut down, and ignores null tasks.
 */
package com.galronor.csafe;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * CSAFE 串口任务的线程池: 每个收/发任务一直循环到串口关闭, 所以每个任务一个线程.
 */
public class ThreadPoolManager {
    private static ThreadPoolManager instance;
    private ThreadPoolExecutor mExecutor;

    public static synchronized ThreadPoolManager getInstance() {
        if (instance == null) {
            instance = new ThreadPoolManager();
        }
        return instance;
    }

    private ThreadPoolManager() {
    }

    /**
     * 创建线程池, 已创建时不重复创建.
     */
    public synchronized void createThreadPool() {
        if (mExecutor == null || mExecutor.isShutdown()) {
            // Core size 0 with a SynchronousQueue hands each task straight to an idle or new
            // thread, so tasks never wait in a queue; idle threads end after 60 seconds.
            mExecutor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
                    new SynchronousQueue<Runnable>());
        }
    }

    /**
     * 添加任务, null 任务 (没有发送任务的链路) 忽略.
     */
    public synchronized void addTask(Runnable task) {
        if (task == null) {
            return;
        }
        createThreadPool();
        mExecutor.execute(task);
    }

    /**
     * 移除还没开始的任务; 运行中的任务由 isReadData 置 false 结束.
     */
    public synchronized void removeTask(Runnable task) {
        if (task == null || mExecutor == null) {
            return;
        }
        mExecutor.remove(task);
    }
}
