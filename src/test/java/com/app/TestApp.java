package com.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.like.analyzer.R;
import com.login.LoginActivity;
import com.login.MainActivity;
import com.squareup.picasso.PicassoProvider;
import com.utils.AvatarLoader;
import com.utils.FavoriteManager;
import com.utils.FriendListManager;
import com.utils.LifecycleManager;
import com.utils.PremiumManager;

import org.robolectric.Robolectric;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.Network;

/** Test helper: the stand-in network's data, and the app started the way the launcher starts it. */
public final class TestApp {

    private TestApp() {
    }

    /**
     * A new run, as a new process would start: no receivers or helper singletons left from an earlier
     * test (they are static, so they outlive Robolectric's reset); then writes the network data (JSON
     * text, described in stubs/network.json and the README's Stand-ins section) to a temp file and serves it.
     */
    public static void use(String networkJson) {
        try {
            // Drops every receiver registered in earlier runs. The field is reached by this name,
            // so it must match LocalBroadcastManager's.
            clear(LocalBroadcastManager.class, "mInstance");
            for (Class<?> c : new Class<?>[] {FriendListManager.class, AvatarLoader.class, FavoriteManager.class,
                    PremiumManager.class, LifecycleManager.class}) {
                // Also needed for LifecycleManager and PremiumManager, which never check which
                // AppData they belong to.
                clear(c, "instance");
            }
            File file = File.createTempFile("network", ".json");
            // The file is removed when the JVM exits.
            file.deleteOnExit();
            Files.write(file.toPath(), networkJson.getBytes(StandardCharsets.UTF_8));
            Network.use(file);
        } catch (Exception e) {
            // Wrapped so callers need not declare checked exceptions.
            throw new IllegalStateException(e);
        }
    }

    private static void clear(Class<?> c, String name) throws ReflectiveOperationException {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        // Static fields: no instance is needed.
        field.set(null, null);
    }

    /**
     * use(networkJson), then runs LoginActivity until it opens the home screen: AppData then has its
     * web views, userData, title and the friend list. Returns the intent that opens MainActivity.
     */
    public static Intent login(String networkJson) {
        use(networkJson);
        return launch();
    }

    /** Starts LoginActivity as the launcher does, on the data in use; the intent that opens home. */
    static Intent launch() {
        // Gives Picasso its context, as the app's provider would at start-up.
        Robolectric.setupContentProvider(PicassoProvider.class);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(login).getNextStartedActivity();
        // Fails with the login screen's status text when home was not opened.
        if (next == null || !MainActivity.class.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("home not opened: " + ((TextView) login.findViewById(R.id.status)).getText());
        }
        return next;
    }

    /** login(networkJson), then the home screen, set up and idled. */
    public static MainActivity start(String networkJson) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, login(networkJson)).setup().get();
        // Runs the home screen's queued work before the caller inspects it.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }
}
