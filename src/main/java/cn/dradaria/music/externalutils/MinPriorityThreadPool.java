/*
 * Lazily created ThreadPool singleton with its own constructor settings, using double-checked
 * locking on a volatile field. submit queues a Job, and close purges pending work and then shuts
 * the pool down. The instance is never cleared, so later calls reach the shut-down pool.
 */
package cn.dradaria.music.externalutils;

public class MinPriorityThreadPool extends ThreadPool {
  protected static final String TAG = "MinPriorityThreadPool";

  private MinPriorityThreadPool() {
    super(1, 1, 0, 1);
  }

  private static volatile MinPriorityThreadPool instance;

  public static MinPriorityThreadPool getInstance() {
    if (instance != null) {
      return instance;
    }
    synchronized (MinPriorityThreadPool.class) {
      if (instance == null) {
        instance = new MinPriorityThreadPool();
      }
    }
    return instance;
  }

  public static void submit(final Job job) {
    MinPriorityThreadPool.getInstance().put(job);
  }

  /**
   * 单线程 使用完毕后必须要关闭线程池
   */
  public static void close() {
    MinPriorityThreadPool.getInstance().purge();
    MinPriorityThreadPool.getInstance().shutdown();
  }
}
