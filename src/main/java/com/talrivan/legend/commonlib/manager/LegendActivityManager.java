/*
 * Tracks the app's own activities in the order they were added, so that one can be finished from
 * elsewhere (the main screen once the game starts, the splash once it has routed, everything on
 * exit). Nothing removes an activity when it is destroyed, so entries are weak references and
 * those of destroyed activities are dropped as they are met.
 */
package com.talrivan.legend.commonlib.manager;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class LegendActivityManager {
    private static final LegendActivityManager INSTANCE = new LegendActivityManager();

    private final List<WeakReference<Activity>> activities = new ArrayList<>();

    private LegendActivityManager() {
    }

    public static LegendActivityManager getInstance() {
        return INSTANCE;
    }

    public synchronized void addActivity(Activity activity) {
        prune();
        for (WeakReference<Activity> ref : activities) {
            if (ref.get() == activity) {
                return;
            }
        }
        activities.add(new WeakReference<>(activity));
    }

    /** Finishes the activity added last that is still alive. */
    public synchronized void finishActivity() {
        prune();
        if (!activities.isEmpty()) {
            Activity activity = activities.remove(activities.size() - 1).get();
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    public synchronized void finishActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        Iterator<WeakReference<Activity>> it = activities.iterator();
        while (it.hasNext()) {
            if (it.next().get() == activity) {
                it.remove();
            }
        }
        if (!activity.isFinishing()) {
            activity.finish();
        }
    }

    public synchronized void finishAllActivity() {
        for (WeakReference<Activity> ref : activities) {
            Activity activity = ref.get();
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }

    private void prune() {
        Iterator<WeakReference<Activity>> it = activities.iterator();
        while (it.hasNext()) {
            Activity activity = it.next().get();
            if (activity == null || activity.isDestroyed()) {
                it.remove();
            }
        }
    }
}
