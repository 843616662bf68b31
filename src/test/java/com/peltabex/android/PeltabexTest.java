/*
 * Checks that Peltabex contexts made from the application and from an activity share one core
 * component and one marketing extension. An unknown extension name gives null, and one session
 * numbered 1 has been started. The core's schedulers must run work off the main thread and deliver
 * its results on it.
 */
package com.peltabex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.peltabex.android.analytics.session.PeltabexSessionInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.functions.Action1;

@RunWith(RobolectricTestRunner.class)
public class PeltabexTest {

    @Test
    public void contextsShareOneCoreThatStartsOneSessionAndObservesOnTheMainLooper() throws Exception {
        PeltabexContext first = Peltabex.createContext(RuntimeEnvironment.getApplication());
        PeltabexContext second = Peltabex.createContext(Robolectric.buildActivity(Activity.class).get());
        assertSame(first.getCoreComponent(), second.getCoreComponent());
        assertSame(first.getPeltabexExtension("com.peltabex.extension.marketing"),
                second.getPeltabexExtension("com.peltabex.extension.marketing"));
        assertNull(first.getPeltabexExtension("com.peltabex.extension.other"));
        assertEquals(1, PeltabexSessionInfo.getLatest(second).sessionNumber);

        final List<Thread> threads = new ArrayList<>();
        Observable.fromCallable(Thread::currentThread)
                .subscribeOn(first.getCoreComponent().subscribeOnScheduler())
                .observeOn(first.getCoreComponent().observeOnScheduler())
                .subscribe(new Action1<Thread>() {
                    @Override
                    public void call(Thread worker) {
                        threads.add(worker);
                        threads.add(Thread.currentThread());
                    }
                });
        // The callable runs on another thread and its result is queued on the main looper, which
        // Robolectric runs only when idled, so this polls up to 500 times, 10 ms apart, until the
        // result arrives.
        for (int i = 0; i < 500 && threads.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The first entry is the thread the callable ran on; the second is the one that received
        // its result.
        assertNotSame(Looper.getMainLooper().getThread(), threads.get(0));
        assertSame(Looper.getMainLooper().getThread(), threads.get(1));
    }
}
