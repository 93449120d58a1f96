package net.jallanor.util.task;

import net.jallanor.util.develop.Debug;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs ApiTasks in order of arrival on taskPoolNum worker threads (daemon threads, so they never keep the
 * process alive). setApi returns at once; clearApi drops the tasks not yet started.
 */
public class ApiTaskManager {
	private ThreadPoolExecutor mExecutor;

	public ApiTaskManager() {
		this(1);
	}

	public ApiTaskManager(int taskPoolNum) {
		int num = Math.max(1, taskPoolNum);
		mExecutor = new ThreadPoolExecutor(num, num, 0L, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
					@Override
					public Thread newThread(Runnable r) {
						Thread thread = new Thread(r, "ApiTaskManager");
						thread.setDaemon(true);
						return thread;
					}
				});
	}

	public void setApi(final ApiTask task) {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					task.doBackground();
				} catch (RuntimeException e) {
					Debug.Exception(e);
				}
			}
		});
	}

	public void clearApi() {
		mExecutor.getQueue().clear();
	}
}
