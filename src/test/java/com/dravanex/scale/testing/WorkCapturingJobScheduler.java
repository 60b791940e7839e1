package com.dravanex.scale.testing;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A JobScheduler that keeps the work JobIntentService.enqueueWork hands it, so a test can play the
 * system and run that work on the service it was meant for. Use with
 * {@code @Config(shadows = WorkCapturingJobScheduler.class)} and call {@link #forgetQueuedWork()}
 * before each test (JobIntentService keeps its scheduler across the tests of a class).
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class WorkCapturingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    /** The work intents not run yet, each addressed to the service it was enqueued for. */
    public static final List<Intent> QUEUED_WORK = new ArrayList<>();

    @Override
    @Implementation
    public int enqueue(JobInfo job, JobWorkItem work) {
        // The target is taken from the job, so runQueuedWork can pick the work by service class.
        QUEUED_WORK.add(new Intent(work.getIntent()).setComponent(job.getService()));
        // super still records the job in the shadow.
        return super.enqueue(job, work);
    }

    public static void forgetQueuedWork() {
        QUEUED_WORK.clear();
    }

    /** Hands the service, in order, the queued work enqueued for its class; then idles the main looper. */
    public static void runQueuedWork(JobIntentService service) throws ReflectiveOperationException {
        // onHandleWork is protected in JobIntentService; a lookup on the base class still
        // dispatches to the subclass's override.
        Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        List<Intent> work = new ArrayList<>();
        for (Iterator<Intent> queued = QUEUED_WORK.iterator(); queued.hasNext(); ) {
            Intent intent = queued.next();
            // The class name must match exactly; work for a subclass or another service stays
            // queued.
            if (intent.getComponent().getClassName().equals(service.getClass().getName())) {
                work.add(intent);
                // Removed, so the same work never runs twice.
                queued.remove();
            }
        }
        // Run only after collecting, so work enqueued while handling waits for the next call and
        // the iteration is not disturbed.
        for (Intent intent : work) {
            onHandleWork.invoke(service, intent);
        }
        TestHost.idle();
    }
}
