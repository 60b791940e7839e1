package com.dravanex.qnble.blemanage.profile;

import androidx.core.app.JobIntentService;

/**
 * Base of the services that start and stop a profile's connection. Work is queued with
 * enqueueWork and handled one item at a time, in order, on a background thread; the connection
 * itself is kept by the profile's {@link BleProfileServiceManager}, not by the service.
 */
public abstract class BleProfileService extends JobIntentService {
}
