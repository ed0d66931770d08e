package androidx.work.impl.utils.taskexecutor;

import java.util.concurrent.Executor;

/**
 * Supplies one executor for background work and one for the main thread, plus a shortcut that
 * submits straight to the background one.
 */
public interface TaskExecutor
{
	/** 
	 * @return An {@link Executor} that can be used for running task actions on a
	 * background thread.
	 */
	public Executor getBackgroundExecutor();
	
	/** @return An {@link Executor} that runs tasks on the main thread. */
	public Executor getMainThreadExecutor();

	/** Runs the given runnable on the background executor. */
	public abstract void executeOnBackgroundThread(Runnable runnable);
	
}
