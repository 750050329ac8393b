package com.dalvatia.walmartscanner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import productapi.ProductApiServer;

/**
 * The part of the Android system that Robolectric leaves to its host: the manifest's providers,
 * WorkManager's initialization, and handing each started activity on, as a user would see it open.
 */
final class AppHost {
    private AppHost() {
    }

    /** Work that WorkManager has handed to its worker executor, run when a test asks. */
    static final List<Runnable> work = new ArrayList<>();

    static Application start() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(PicassoProvider.class, "com.dalvatia.walmartscanner.com.squareup.picasso");
        // Each test is a new app process: no Picasso from an earlier one (its threads are gone).
        try {
            Field singleton = Picasso.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        WorkManagerImpl previous = WorkManagerImpl.getInstance();
        if (previous != null) previous.getWorkDatabase().close();
        work.clear();
        Executor direct = Runnable::run;
        Configuration config = new Configuration.Builder().setExecutor(work::add).setTaskExecutor(direct).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config, new WorkManagerTaskExecutor(direct), true));
        return app;
    }

    /** Runs the workers that WorkManager has started. */
    static void runWork() {
        idle();
        while (!work.isEmpty()) {
            work.remove(0).run();
            idle();
        }
    }

    /** Starts the product API stand-in on a free port and points the app's setting at it. */
    static ProductApiServer startApi(Path items, String... consumerIds) throws IOException {
        ProductApiServer api = new ProductApiServer(items, 0, Set.of(consumerIds));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("walmartApiHost", api.url()).apply();
        return api;
    }

    /**
     * Writes one item file for the product API stand-in, started before: its image address is on
     * the stand-in, which answers 404 (the notifications are posted without a picture).
     */
    static void item(Path items, String id, String upc, String name, String salePrice, String msrp) throws IOException {
        String image = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("walmartApiHost", null) + "/images/" + id + ".jpg";
        Files.writeString(items.resolve(id + ".json"), "{\"itemId\":" + id + ",\"upc\":\"" + upc + "\",\"name\":\"" + name
                + "\",\"salePrice\":" + salePrice + ",\"msrp\":" + msrp + ",\"customerRating\":\"4.2\",\"largeImage\":\"" + image + "\","
                + "\"affiliateAddToCartUrl\":\"https%3A%2F%2Fstore.example%2Fip%2F" + id + "\"}");
    }

    /** Launches the manifest's launcher activity. */
    static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return open(launcher);
    }

    /** Opens the next activity that the app started, or null when it started none. */
    static Activity next() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : open(intent);
    }

    @SuppressWarnings("unchecked")
    static Activity open(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds (answers of Volley's threads arrive there),
     * letting Robolectric's clock follow real time, as the delayed messages of the libraries'
     * threads (Picasso's batches) need.
     */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** The first view under root that shows exactly this text, or null. */
    static View findText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the view that shows the text, or its nearest clickable parent. */
    static void clickText(Activity activity, String text) {
        View view = findText(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("no view shows " + text);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle();
    }
}
