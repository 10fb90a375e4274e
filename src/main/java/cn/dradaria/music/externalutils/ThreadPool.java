/*
 * Runs submitted Jobs on a ThreadPoolExecutor with an unbounded queue, and checks each one once
 * for overrunning through a single watchdog thread that every pool shares. put binds the job to
 * this pool, submits its runnable and keeps the returned Future keyed by the job. remove later
 * uses that Future to cancel the job.
 */
package cn.dradaria.music.externalutils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import cn.dradaria.music.util.BeanLog;

/**
 * Runs Jobs on a pool of threads of the given java.lang.Thread priority. A job still unfinished
 * after its getMaxTime() milliseconds is told by onTimeOut.
 */
public class ThreadPool {
    protected static final String TAG = "ThreadPool";

    /**
     * Static, so one scheduler thread serves every ThreadPool; as a daemon it does not keep the
     * process from exiting.
     */
    private static final ScheduledExecutorService sWatchdog = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "ThreadPool-watchdog");
                    thread.setDaemon(true);
                    return thread;
                }
            });

    private final ThreadPoolExecutor mExecutor;
    private final Map<Job, Future<?>> mFutures = new ConcurrentHashMap<Job, Future<?>>();

    public ThreadPool(int corePoolSize, int maxPoolSize, long keepAliveSeconds, final int threadPriority) {
        final String name = getClass().getSimpleName();
        // Counts threads per pool from 1, giving names such as ThreadPool-1 and ThreadPool-2;
        // getClass() gives a subclass its own prefix.
        final AtomicInteger count = new AtomicInteger();
        mExecutor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveSeconds, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
                        thread.setPriority(threadPriority);
                        return thread;
                    }
                });
    }

    public void put(final Job job) {
        job.setThreadPool(this);
        // Futures are only taken out of the map by remove, so a job that finished without being
        // removed stays mapped.
        mFutures.put(job, mExecutor.submit(job.getRunnable()));
        sWatchdog.schedule(new Runnable() {
            @Override
            public void run() {
                // The watchdog fires only once, getMaxTime milliseconds after put, even if the job
                // is still queued then; a job finished or canceled by that time is skipped.
                if (!job.isFinish() && !job.isCanceled()) {
                    BeanLog.w(TAG, job.getName() + " timed out");
                    job.onTimeOut();
                }
            }
        }, job.getMaxTime(), TimeUnit.MILLISECONDS);
    }

    /** Takes the job out of the queue if it has not started; a running job is left to finish. */
    public void remove(Job job) {
        Future<?> future = mFutures.remove(job);
        if (future != null) {
            future.cancel(false);
        }
    }

    /** Drops every job still waiting in the queue. */
    public void purge() {
        // Cleared jobs keep their entries in mFutures.
        mExecutor.getQueue().clear();
    }

    public void shutdown() {
        // Jobs already queued still run; the shared watchdog thread keeps running after shutdown.
        mExecutor.shutdown();
    }
}
