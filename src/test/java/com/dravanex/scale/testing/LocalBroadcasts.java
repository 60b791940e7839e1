/*
 * Records, in arrival order, every local broadcast delivered for the actions given at
 * construction. The of method filters that record by action, and last returns the newest match or
 * fails the test. LocalBroadcastManager delivers through the main looper, so callers idle it
 * before reading.
 */
package com.dravanex.scale.testing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/** What an app registered for the given local broadcasts receives, in order. */
public final class LocalBroadcasts extends BroadcastReceiver {
    /**
     * Public and mutable, so a test may read it directly.
     */
    public final List<Intent> all = new ArrayList<>();

    public LocalBroadcasts(Context context, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        all.add(intent);
    }

    public List<Intent> of(String action) {
        List<Intent> list = new ArrayList<>();
        for (Intent i : all) {
            if (action.equals(i.getAction())) list.add(i);
        }
        return list;
    }

    public Intent last(String action) {
        List<Intent> list = of(action);
        // Throws instead of returning null, so a test that expected a broadcast fails with the
        // action's name.
        if (list.isEmpty()) throw new AssertionError("no " + action);
        return list.get(list.size() - 1);
    }
}
