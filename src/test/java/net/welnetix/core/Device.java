package net.welnetix.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.v1.commons.streaming.MediaPlayerService;
import net.welnetix.core.v2.ui.LoginActivity;
import net.welnetix.core.v2.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * What the device does around the app in the tests and the start command: the stand-in server
 * runs with its data as loaded, binding to the player service reaches a real instance of it, and
 * the services the app starts are run; and what a user does on it: reading, tapping and touching
 * views, logging in, opening a category of the main menu.
 */
public final class Device {

    private Device() {
    }

    public static void boot() {
        StubServer.start();
        StubServer.reset();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MediaPlayerService.class),
                Robolectric.setupService(MediaPlayerService.class).onBind(null));
        decodeOnce();
    }

    /**
     * Under native graphics Robolectric's runtime sets up its JNI references on the thread that
     * first decodes a file, and aborts the JVM when that is an image loader's background thread;
     * decoding one here makes it the main thread.
     */
    private static void decodeOnce() {
        try {
            File file = File.createTempFile("pixel", ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            BitmapFactory.decodeFile(file.getPath());
            file.delete();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs the main looper until the condition holds (background work runs on real threads). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Lets the AsyncTasks a test left running finish, with their results, within that test rather
     * than in the next one (AppTestRunner calls it after each test).
     */
    public static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 15000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()
                || !shadowOf(Looper.getMainLooper()).isIdle()) && sleep() < end);
    }

    private static long sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return System.currentTimeMillis();
    }

    /** Creates and starts every service the app asked to start, as the system would. */
    @SuppressWarnings("unchecked")
    public static List<Service> runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        List<Service> services = new ArrayList<Service>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type =
                        (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                services.add(Robolectric.buildService(type, intent).create().startCommand(0, 1).get());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        return services;
    }

    /** The activity of the given class that the screen started last. */
    public static Intent started(Activity from, Class<?> type) {
        Intent intent;
        while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) return intent;
        }
        throw new AssertionError(type.getSimpleName() + " was not started");
    }

    /** The TextView under root (depth first) whose text is exactly that text, or null. */
    public static TextView find(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return (TextView) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps the label with that text: clicks its nearest ancestor (or itself) that has a click listener. */
    public static void tap(View root, String text) {
        View view = find(root, text);
        if (view == null) throw new AssertionError("no \"" + text + "\" to tap");
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The TextViews under root that are shown (they and their parents visible), in order. */
    public static List<TextView> textViews(View root) {
        List<TextView> out = new ArrayList<TextView>();
        if (root.getVisibility() != View.VISIBLE) return out;
        if (root instanceof TextView) out.add((TextView) root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
            out.addAll(textViews(((ViewGroup) root).getChildAt(i)));
        return out;
    }

    /** The texts of the TextViews under root that are shown, in order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<String>();
        for (TextView view : textViews(root)) out.add(view.getText().toString());
        return out;
    }

    /** The text of the TextView with that id under root. */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** A touch at a fraction of the view's width, as a finger sets the stars of a rating bar. */
    public static void touch(View view, float fraction) {
        shadowOf(Looper.getMainLooper()).idle(); // lays the view out
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.getWidth() * fraction, 1, 0));
    }

    /** The values of that column in the rows of the app's provider that match where. */
    public static List<String> rows(Uri uri, String column, String where) {
        List<String> out = new ArrayList<String>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, new String[] {column}, where, null, null)) {
            while (c.moveToNext()) out.add(c.getString(0));
        }
        return out;
    }

    /** Logs ana@example.com in on the login screen, as the user does after the first start. */
    public static void logIn() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> !prefs.getString("X-API-KEY", "").isEmpty()); // the app's public key
        Intent intent = new Intent(app, LoginActivity.class).putExtra("Vengo", "Main");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.editTextNombreUsuario)).setText("ana@example.com");
        ((EditText) login.findViewById(R.id.editTextPassword)).setText("secreto");
        login.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> prefs.getBoolean("is_user_registered", false));
    }

    /** Taps a category of the menu of a new main screen and returns the screen it starts. */
    public static Intent fromMenu(String label) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        tap(main.findViewById(R.id.listaCategoriasLayout), label);
        return shadowOf(main).getNextStartedActivity();
    }
}
