/*
 * Base unit of background work run on the TaskManager pool: run() calls doInBackound on a pool
 * thread, then a static Handler calls onPost on its looper's thread. A timeout check queued by
 * TaskManager.submit may instead cancel the task and post a null result with RESULT_TIME_OUT. The
 * task's own lock, together with mIsCanceled and mPosted, makes the normal post and the timeout
 * post exclude each other. Finishing or cancelling removes the task from its manager.
 */
package cn.dradaria.music.sdk.api;

import android.os.Handler;
import android.os.Message;

import cn.dradaria.music.util.BeanLog;

import java.util.HashMap;

public abstract class Task implements Runnable {

	public static final int RESULT_TIME_OUT = 0;
	public static final int RESULT_NOMAL = 1;

	private static final String TAG = "Task";
	private boolean mFinished = false;
	private volatile boolean mIsCanceled = false;
	/** Set with the normal result, under the same lock as the cancel. */
	private boolean mPosted = false;
	/**
	 * Milliseconds; TaskManager.submit schedules the timeout check only when this is above zero.
	 */
	private int mTimeOut = 30000;
	private TaskManager mTaskManager = TaskManager.getInstance();

	/**
	 * The no-argument Handler constructor binds it to the looper of the thread that first loads
	 * Task. Normal messages carry a map holding the task and its result; timeout messages carry
	 * the task itself.
	 */
	private static Handler sUIHandler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case RESULT_NOMAL:
				@SuppressWarnings("unchecked")
				HashMap<String, Object> taskUIResult = (HashMap<String, Object>) msg.obj;
				Task task1 = (Task) taskUIResult.get("task");
				task1.onPost(taskUIResult.get("result"), RESULT_NOMAL);
				BeanLog.w("task", "onPost success---");
				break;
			case RESULT_TIME_OUT:
				Task task2 = (Task) msg.obj;
				task2.onPost(null, RESULT_TIME_OUT);
				BeanLog.w("task", "onPost timeout---");
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void run() {
		// A task cancelled before a pool thread reaches it does no work and posts no normal
		// result.
		if (!mIsCanceled) {
			mFinished = false;

			Object result = doInBackound();
			
			mFinished = true;

			HashMap<String, Object> taskUIResult = new HashMap<String, Object>();
			taskUIResult.put("task", Task.this);
			taskUIResult.put("result", result);
			// Rechecking the flag under the lock means a cancel that lands after doInBackound
			// returns still suppresses the post, and once mPosted is set a later timeout() is
			// dropped.
			synchronized (this) {
				if (!mIsCanceled) {
					mPosted = true;
					sUIHandler.sendMessage(sUIHandler.obtainMessage(
							RESULT_NOMAL, taskUIResult));
				}
			}
			// Removal also clears this task's pending timeout message; mTaskManager is null after
			// resetStatus, hence the singleton fallback.
			if (mTaskManager != null) {
				mTaskManager.removeTask(Task.this);
			} else {                
                mTaskManager = TaskManager.getInstance();
                mTaskManager.removeTask(Task.this);
            }
		}
	}

	public abstract Object doInBackound();

	public abstract void onPost(Object obj, int resultState);

	public boolean isFinished() {
		return mFinished;
	}

	/**
	 * Listeners treat the null result as a failure. A normal result posted before the cancel wins,
	 * and the timeout is then dropped.
	 */
	public void timeout() {
		synchronized (this) {
			if (mPosted) {
				return;
			}
		}
		sUIHandler.sendMessage(sUIHandler.obtainMessage(RESULT_TIME_OUT,
				Task.this));
	}

	/**
	 * Removal cancels the Future with interruption and drops the pending timeout check. The flag,
	 * set before removal, stops any normal onPost.
	 */
	public void cancel() {
		synchronized (this) {
			mIsCanceled = true;
		}
	    if(mTaskManager != null) {
	        BeanLog.d(TAG, "xiami cancel");
	        mTaskManager.removeTask(Task.this);
        } else {
            mTaskManager = TaskManager.getInstance();
            mTaskManager.removeTask(Task.this);
            BeanLog.d(TAG, "xiami cancel2");
        }
	}

	public boolean isCanceled() {
		return mIsCanceled;
	}

	protected void setMaxRunTime(int time) {
		mTimeOut = time;
	}

	public int getMaxRunTime() {
		return mTimeOut;
	}

	protected void setThreadManager(TaskManager threadManager) {
		mTaskManager = threadManager;
	}

	/**
	 * 这个函数只有在maanager.submit不验证finish值时，才需要调用，否则影响函数实现
	 */
	public void resetStatus(){
		mFinished = false;
		mIsCanceled = false;
		mPosted = false;
		mTaskManager = null;
	}
}
