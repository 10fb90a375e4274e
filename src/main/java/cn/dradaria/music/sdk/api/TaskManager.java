/*
 * Process-wide singleton that runs Task objects on a thread pool and enforces their maximum run
 * time. submit queues a delayed TIME_OUT message on a static Handler, hands the task to the
 * executor and records its Future. When the task ends or is cancelled, removeTask clears that
 * message and cancels the Future. If the message fires first, the handler cancels the unfinished
 * task and triggers its timeout post.
 */
package cn.dradaria.music.sdk.api;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import cn.dradaria.music.util.BeanLog;

import java.io.File;
import java.io.IOException;
import java.util.WeakHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskManager {
	private static final int THREAD_PRIORITY = 5; // 线程优先级
	private static final int CORE_POOL_SIZE = 2; // 线程池里面默认线程个数
	private static final int MAX_POOL_SIZE = 8; // 需要时可以创建的最大线程数
	private static final int KEEP_ALIVE_TIME = 2; // 空闲线程存活时间(秒)
	private static final int TIME_OUT = 0; // 超时检查消息类型

	private static volatile TaskManager sInstance = null;
	/**
	 * Weak keys let an abandoned Task be collected along with its entry; every access locks the
	 * map because pool threads and the handler thread both change it.
	 */
	private WeakHashMap<Task, Future<?>> mRunningTasks;
	private LinkedBlockingQueue<Runnable> mBlockingQueue;
	private ThreadPoolExecutor mThreadPool;

	private TaskManager(int corePoolSize, int maxPoolSize, long keeepAliveTime,
			final int priority) {
		mRunningTasks = new WeakHashMap<Task, Future<?>>();
		mBlockingQueue = new LinkedBlockingQueue<Runnable>();
		mThreadPool = null;
		BeanLog.v("TaskManager", "corePoolSize=" + corePoolSize);
		BeanLog.v("TaskManager", "keeepAliveTime=" + keeepAliveTime);
		BeanLog.v("TaskManager", "maxPoolSize=" + maxPoolSize);

		ThreadFactory threadFactory = new ThreadFactory() {
			@Override
			public final Thread newThread(final Runnable arg0) {
				Thread thread = new Thread(arg0);
				thread.setPriority(priority);
				return thread;
			}
		};

		// With an unbounded LinkedBlockingQueue the executor never grows past CORE_POOL_SIZE, so
		// at most two tasks run at once and the rest wait in FIFO order.
		mThreadPool = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE,
				KEEP_ALIVE_TIME, TimeUnit.SECONDS, mBlockingQueue,
				threadFactory);
	}

	public static TaskManager getInstance() {
		if (sInstance != null) {
			return sInstance;
		} else {
			synchronized (TaskManager.class) {
				if (sInstance == null) {
					sInstance = new TaskManager(CORE_POOL_SIZE, MAX_POOL_SIZE,
							KEEP_ALIVE_TIME, THREAD_PRIORITY);
				}
			}
			return sInstance;
		}
	}

	/**
	 * 把某个任务添加进线程池.
	 * 
	 * @param task
	 *            异步任务
	 */
	public void submit(Task task) {
		if (task == null) {
		    BeanLog.d("task", "xiami submit null");
			return;
		}

		int runTime = task.getMaxRunTime();
		// 处理某个任务超时的情况
		if (runTime > 0) {
			// The task itself is the message object, so removeTask can drop this exact message
			// with removeCallbacksAndMessages(task). Example: a task with the default 30000 ms
			// that finishes after 4000 ms has its message removed before it fires.
			Message timeMsg = sTimeCheckHandler.obtainMessage(TIME_OUT, task);
			sTimeCheckHandler.sendMessageDelayed(timeMsg, runTime);
		}

		BeanLog.w("task", "submit---");
		Future<?> f = mThreadPool.submit(task);
		synchronized (mRunningTasks) {
			mRunningTasks.put(task, f);
		}
	}

	/**
	 * Task执行完后删除它
	 * 
	 * @param task
	 */
	protected void removeTask(Task task) {
		if (task != null) {
			// 取消该任务的超时检查
			sTimeCheckHandler.removeCallbacksAndMessages(task);
			Future<?> f;
			synchronized (mRunningTasks) {
				f = mRunningTasks.remove(task);
			}
			if (f != null) {
				// Interrupts the task if it is still running; a future not yet started will never
				// run.
				f.cancel(true);
				mThreadPool.remove(task);
			}
		}
	}

	private static Handler sTimeCheckHandler = new Handler() {

		@Override
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case TIME_OUT:
				Task task = (Task) msg.obj;
				// A finished task has its result posted or suppressed by run(), so no timeout is
				// sent. cancel must come before timeout so the flag blocks a late normal post
				// before timeout checks mPosted.
				if (!task.isFinished()) {
					task.cancel();
					task.timeout();
				}
				break;
			default:
				break;
			}
		}
	};

	public static class TaskTog {

		/**
		 * Recreates an empty task.log in a musiclog folder on external storage, deleting any old
		 * file; does nothing when storage is not mounted.
		 */
		public static void createLog() {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				String dir = Environment.getExternalStorageDirectory()
						.getPath() + File.separator + "musiclog";
				File dirFile = new File(dir);
				File file = new File(dir + File.separator + "task.log");
				if (!dirFile.exists()) {
					dirFile.mkdir();
				}
				if (!file.exists()) {
					try {
						file.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}

				} else {
					file.delete();
					try {
						file.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
			}
		}

		public void d(String s) {
		}
	}
}
