/*
 * Forwards process-wide start, resume and stop events from ProcessLifecycleOwner to native code
 * through a single static observer. The null check on that field makes register and unregister do
 * nothing when repeated.
 */
package com.velsatia.asura;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.arch.lifecycle.ProcessLifecycleOwner;

public class AsuraLifecycleObserver implements LifecycleObserver {

    static private AsuraLifecycleObserver s_xObserver;

    public static void registerObserver() {
        if (s_xObserver == null) {
            s_xObserver = new AsuraLifecycleObserver();
            ProcessLifecycleOwner.get().getLifecycle().addObserver(s_xObserver);
        }
    }

    public static void unregisterObserver() {
        if (s_xObserver != null) {
            ProcessLifecycleOwner.get().getLifecycle().removeObserver(s_xObserver);
            s_xObserver = null;
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStopEvent() {
        AsuraLib.onStop();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResumeEvent() {
        // A process resume is reported to native code as onRestart, not as AsuraLib.onResume.
        AsuraLib.onRestart();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStartEvent() {
        AsuraLib.onStart();
    }
}
