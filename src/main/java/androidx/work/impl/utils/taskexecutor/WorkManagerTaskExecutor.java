package androidx.work.impl.utils.taskexecutor;

import android.os.Handler;
import android.os.Looper;

import androidx.work.impl.utils.SerialExecutor;

import java.util.concurrent.Executor;

/**
 * Wraps {@link Executor} to provide {@link Executor}s for main thread and
 * for the background thread.
 */
public class WorkManagerTaskExecutor implements TaskExecutor {
    /**
     * Bound to the main looper, so anything posted here runs on the UI thread whichever thread
     * calls postToMainThread.
     */
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Main-thread executor view of the handler; every task it receives is forwarded to postToMainThread.
     */
    private final Executor mMainThreadExecutor = new Executor() {
        @Override
        public void execute(Runnable runnable) {
            // Delegates, so this executor and postToMainThread share one handler and queue tasks
            // the same way.
            postToMainThread(runnable);
        }
    };

    /**
     * Always the SerialExecutor built in the constructor. getBackgroundExecutor and
     * executeOnBackgroundThread both hand out this wrapper, never the executor the caller passed
     * in.
     */
    private final Executor mBackgroundExecutor;

    /**
     * Wraps the given executor for background work.
     */
    public WorkManagerTaskExecutor(Executor backgroundExecutor) {
        // The caller's executor is never used directly; all background work goes through the SerialExecutor
        // wrapper built around it.
        mBackgroundExecutor = new SerialExecutor(backgroundExecutor);
    }

    @Override
    public Executor getMainThreadExecutor() {
        return mMainThreadExecutor;
    }

    @Override
    public void executeOnBackgroundThread(Runnable runnable) {
        // Same path as getBackgroundExecutor().execute(runnable).
        mBackgroundExecutor.execute(runnable);
    }

    @Override
    public Executor getBackgroundExecutor() {
        return mBackgroundExecutor;
    }

    /**
     * Queues the runnable on the main looper and returns at once; it never runs the task inline,
     * even when called from the main thread.
     */
    public void postToMainThread(Runnable runnable) {
        mMainThreadHandler.post(runnable);
    }
}
