package androidx.work.impl.utils.taskexecutor;

import android.os.Handler;
import android.os.Looper;

import androidx.work.impl.utils.f_2;

import java.util.concurrent.Executor;

/**
 * Wraps {@link Executor} to provide {@link Executor}s for main thread and
 * for the background thread.
 */
public class b_2 implements a_2 {
    /**
     * Bound to the main looper, so anything posted here runs on the UI thread whichever thread
     * calls d.
     */
    private final Handler b = new Handler(Looper.getMainLooper());
    /**
     * Main-thread executor view of the handler; every task it receives is forwarded to d.
     */
    private final Executor c = new Executor() {
        @Override
        public void execute(Runnable runnable) {
            d(runnable);
        }
    };

    private final Executor a;

    /**
     * Wraps the given executor for background work.
     */
    public b_2(Executor thread) {
        // The caller's executor is never used directly; all background work goes through the f_2
        // wrapper built around it.
        a = new f_2(thread);
    }

    @Override
    public Executor a() {
        return c;
    }

    @Override
    public void b(Runnable runnable) {
        a.execute(runnable);
    }

    @Override
    public Executor c() {
        return a;
    }

    /**
     * Queues the runnable on the main looper and returns at once; it never runs the task inline,
     * even when called from the main thread.
     */
    public void d(Runnable runnable) {
        b.post(runnable);
    }
}
