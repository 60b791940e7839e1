package sdk.ble.core.util;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A small replacement for AsyncTask. execute() returns at once: onPreExecute runs on the calling
 * thread, doInBackground on a worker thread, and onPostExecute is posted to the main looper after
 * doInBackground has returned. The owner is held weakly; the hooks are skipped once it is gone.
 */
public abstract class ApiTask<Owner, Params, Result> {

    // Tasks run one after another, in the order they were started.
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "ApiTask");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final WeakReference<Owner> ownerRef;

    protected ApiTask(Owner owner) {
        this.ownerRef = new WeakReference<>(owner);
    }

    protected abstract void onPreExecute(Owner owner);

    protected abstract Result doInBackground(Owner owner, Params... params);

    protected abstract void onPostExecute(Owner owner, Result result);

    @SafeVarargs
    public final ApiTask<Owner, Params, Result> execute(final Params... params) {
        // A collected owner makes execute do nothing but return the task.
        Owner owner = ownerRef.get();
        if (owner == null) {
            return this;
        }
        onPreExecute(owner);
        // The handler is tied to the main looper, so execute works from any thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Checked again: the owner may be collected while the task waits in the queue.
                Owner bgOwner = ownerRef.get();
                if (bgOwner == null) {
                    return;
                }
                // An exception here is not caught, and onPostExecute then never runs.
                final Result result = doInBackground(bgOwner, params);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked a third time, since the owner may go between the worker
                        // finishing and this post running.
                        Owner postOwner = ownerRef.get();
                        if (postOwner != null) {
                            onPostExecute(postOwner, result);
                        }
                    }
                });
            }
        });
        return this;
    }
}
