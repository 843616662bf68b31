/*
 * Holds the per-process state that Peltabex.getCore builds: the application it was made for, which
 * getCore compares to decide whether to reuse it, the logger, a concurrent extension map, an Otto
 * bus that accepts posts from any thread, and RxJava schedulers for io work and for delivery on
 * the main thread.
 */
package com.peltabex.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.peltabex.android.logger.PeltabexLogger;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import rx.Scheduler;
import rx.schedulers.Schedulers;

/**
 * What every context of the process shares: the event bus, the schedulers, the logger and the
 * extensions.
 */
public class PeltabexCoreComponent {
    final Context mApplication;
    final PeltabexLogger mLogger;
    final Map<String, Object> mExtensions = new ConcurrentHashMap<>();
    private final Bus mBus = new Bus(ThreadEnforcer.ANY);
    private final Scheduler mObserveOnScheduler;

    PeltabexCoreComponent(Context application, PeltabexLogger logger) {
        mApplication = application;
        mLogger = logger;
        // Bound to the main looper, so each command the observe scheduler runs is posted to the
        // main thread's queue instead of running on the caller's thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        mObserveOnScheduler = Schedulers.from(new Executor() {
            @Override
            public void execute(Runnable command) {
                mainHandler.post(command);
            }
        });
    }

    public Bus bus() {
        return mBus;
    }

    /** Background work. */
    public Scheduler subscribeOnScheduler() {
        return Schedulers.io();
    }

    /** The main looper. */
    public Scheduler observeOnScheduler() {
        return mObserveOnScheduler;
    }
}
