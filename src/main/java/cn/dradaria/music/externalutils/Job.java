package cn.dradaria.music.externalutils;

import android.os.Handler;
import android.os.Message;

import cn.dradaria.music.util.BeanLog;

/**
 * use: Job job = new Job() {
 * 
 * @Override protected void run() { // your code here } }; job.start();
 * 
 * if you need work after run, override onPostRun like below: Job job = new Job() {
 * @Override protected void run() { // your code here }
 * @Override protected void onPostRun() { // your code here } }; job.start();
 * 
 */
public abstract class Job {
	protected static final String TAG = "Job";

	/**
	 * Static counter used for default names "Job-0", "Job-1" and so on.
	 */
	private static int count = 0;

	private String mName = ("Job-" + (count++));

	/**
	 * Jobs use the JobManager pool unless setThreadPool changes it.
	 */
	private ThreadPool mThreadPool = JobManager.getInstance();

	/**
	 * Removes the job from the pool and sets a flag. Code inside run() must check isCanceled
	 * itself.
	 */
	public void cancel() {
		if (mThreadPool != null) {
			mThreadPool.remove(this);
		}

		mCanceled = true;
	}

	private volatile boolean mCanceled;
	private boolean mFinished;

	protected abstract void run();

	protected void onPostRun() {
	}

	/**
	 * A Handler with no Looper argument binds to the thread that first loads Job, and onPostRun
	 * runs there.
	 */
	private static Handler mHandler = new Handler() {
		@Override
		public final void handleMessage(final Message msg) {
			switch (msg.what) {
			case 1:
				((Job) msg.obj).onPostRun();
				break;
			default:
				break;
			}
		}

	};

	public boolean isCanceled() {
		return mCanceled;
	}

	public void start() {
		if (mThreadPool != null) {
			mThreadPool.put(this);
		}
	}

	public int getMaxTime() {
		return mMaxTime;
	}

	/**
	 * 毫秒为单位
	 * 
	 * @param maxTime
	 */
	public void setMaxTime(final int maxTime) {
		this.mMaxTime = maxTime;
	}

	/**
	 * Milliseconds; the default is 30000.
	 */
	private int mMaxTime = 30 * 1000;// 30s

	protected Runnable getRunnable() {
		return mRunnable;
	}

	public boolean isFinish() {
		return mFinished;
	}

	public void onTimeOut() {
	}

	@Override
	protected void finalize() throws Throwable {
		if (mThreadPool != null) {
			mThreadPool.remove(this);
		}
		super.finalize();
	}

	public String getName() {
		return mName;
	}

	public void setName(final String name) {
		this.mName = name;
	}

	/**
	 * Order: run, mark finished, post onPostRun, remove from pool. If run() throws, none of the
	 * later steps happen.
	 */
	private Runnable mRunnable = new Runnable() {
		@Override
		public final void run() {
			Job.this.run();
			Job.this.mFinished = true;

			mHandler.sendMessage(mHandler.obtainMessage(1, Job.this));
			BeanLog.d(TAG, mName + " finished, bye!");

			if (mThreadPool != null) {
				mThreadPool.remove(Job.this);
			}
		}
	};

	protected final void setThreadPool(final ThreadPool threadPool) {
		this.mThreadPool = threadPool;
	}

}
