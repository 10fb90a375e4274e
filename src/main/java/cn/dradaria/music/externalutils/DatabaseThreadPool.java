/*
 * Lazily created process-wide ThreadPool singleton, using double-checked locking on a volatile
 * field. submit queues a Job on it, and close purges queued work before shutting it down. The
 * field is never cleared, so getInstance keeps returning the shut-down pool.
 */
package cn.dradaria.music.externalutils;

public class DatabaseThreadPool extends ThreadPool {
  private static volatile DatabaseThreadPool instance;

  public static DatabaseThreadPool getInstance() {
    if (instance != null) {
      return instance;
    }
    synchronized (DatabaseThreadPool.class) {
      if (instance == null) {
        instance = new DatabaseThreadPool();
      }
    }
    return instance;
  }

  private DatabaseThreadPool() {
    super(2, 8, 0, 3);
  }

  public static void submit(final Job job) {
    DatabaseThreadPool.getInstance().put(job);
  }

  /**
   * 使用完毕后必须要关闭线程池
   */
  public static void close() {
    DatabaseThreadPool.getInstance().purge();
    DatabaseThreadPool.getInstance().shutdown();
  }

}
