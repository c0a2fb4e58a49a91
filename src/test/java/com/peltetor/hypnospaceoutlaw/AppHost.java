package com.peltetor.hypnospaceoutlaw;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.startup.InitializationProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/** Does Android's part in starting the app, and drives the page's channels as the page would. */
final class AppHost {
    private AppHost() {
    }

    /** Starts the manifest's startup provider, then the launcher activity from the launch intent. */
    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent);
    }

    static MainActivity start() throws ClassNotFoundException {
        return (MainActivity) launch().setup().get();
    }

    /**
     * The process goes to the background and comes to the foreground again. ProcessLifecycleOwner is a singleton
     * that tracks only the sandbox's first Application, so this drives its registry as Android's tracking would.
     */
    static void foreground() {
        LifecycleRegistry registry = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        registry.handleLifecycleEvent(Lifecycle.Event.ON_START);
        idle();
    }

    static WebView webView(Activity activity) {
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (WebView) root.getChildAt(0);
    }

    static WebViewClient client(Activity activity) {
        return shadowOf(webView(activity)).getWebViewClient();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    static void idleUntil(BooleanSupplier condition) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) throw new AssertionError("condition not met in time");
            idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the call on a WebView-like thread while the main looper serves it, and what it posted. */
    static <T> T offMainThread(Supplier<T> call) {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread thread = new Thread(() -> {
            try {
                result.set(call.get());
            } catch (Throwable t) {
                failure.set(t);
            }
        });
        thread.start();
        idleUntil(() -> !thread.isAlive());
        idle();
        if (failure.get() != null) throw new AssertionError(failure.get());
        return result.get();
    }

    /** Fetches a URL through MainActivity's WebViewClient, as the page's requests reach it. */
    static byte[] fetch(Activity activity, String url) {
        return offMainThread(() -> {
            WebResourceResponse response = client(activity).shouldInterceptRequest(webView(activity), request(url));
            if (response == null) return null;
            try (InputStream in = response.getData()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                return out.toByteArray();
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
    }

    static String endpoint(Activity activity, String path) {
        return new String(fetch(activity, "https://appassets.androidplatform.net" + path), StandardCharsets.UTF_8);
    }

    /** A page command: the page navigates to a gscmd URL. */
    static boolean command(Activity activity, String url) {
        boolean handled = client(activity).shouldOverrideUrlLoading(webView(activity), request(url));
        idle();
        return handled;
    }

    static WebResourceRequest request(String url) {
        Uri uri = Uri.parse(url);
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return uri; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
