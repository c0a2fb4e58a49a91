/*
 * Forwards process-wide foreground and background transitions to the MainActivity most recently
 * passed to setMainActivity. The activity is held through a weak reference, so the static field
 * does not keep it alive. When no activity was set or it has been collected, the events are
 * dropped.
 */
package com.peltetor.hypnospaceoutlaw;

import android.app.Application;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.lang.ref.WeakReference;

public class MyApplication extends Application {
  private static WeakReference<MainActivity> mainActivityRef;

  @Override
  public void onCreate() {
    super.onCreate();

    ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppLifecycleObserver());
  }

  public static void setMainActivity(MainActivity activity) {
    // Each call replaces the previous reference.
    mainActivityRef = new WeakReference<>(activity);
  }

  public static MainActivity getMainActivity() {
    return mainActivityRef != null ? mainActivityRef.get() : null;
  }

  public static class AppLifecycleObserver implements DefaultLifecycleObserver {
    @Override
    public void onStart(LifecycleOwner owner) {
      MainActivity activity = MyApplication.getMainActivity();
      if (activity != null) {
        activity.onAppForegrounded();
      }
    }

    @Override
    public void onStop(LifecycleOwner owner) {
      MainActivity activity = MyApplication.getMainActivity();
      if (activity != null) {
        activity.onAppBackgrounded();
      }
    }
  }
}
