/*
 * Lazily created ThreadPool singleton that each Job uses by default for start() and cancel().
 * submit queues a job, and stop shuts the pool down without clearing the instance.
 */
package cn.dradaria.music.externalutils;

public class JobManager extends ThreadPool {
  protected static final String TAG = "JobManager";

  private JobManager() {
    super(2, 8, 3L, 5);
  }

  private static volatile JobManager instance;

  public static JobManager getInstance() {
    if (instance != null) {
      return instance;
    }
    synchronized (JobManager.class) {
      if (instance == null) {
        instance = new JobManager();
      }
    }
    return instance;
  }

  public static void submit(final Job job) {
    JobManager.getInstance().put(job);
  }

  public static void stop() {
    JobManager.getInstance().shutdown();
  }

}
