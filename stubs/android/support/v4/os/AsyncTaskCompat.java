// Stand-in for the support library's v4 AsyncTaskCompat (not served): runs a task on the
// framework's parallel executor.
package android.support.v4.os;

import android.os.AsyncTask;

public final class AsyncTaskCompat {
    private AsyncTaskCompat() {
    }

    @SafeVarargs
    public static <Params, Progress, Result> AsyncTask<Params, Progress, Result> executeParallel(
            AsyncTask<Params, Progress, Result> task, Params... params) {
        return task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
