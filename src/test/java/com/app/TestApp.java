package com.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.like.analyzer.R;
import com.login.LoginActivity;
import com.login.MainActivity;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.Network;

/** Test helper: the stand-in network's data, and the app started the way the launcher starts it. */
public final class TestApp {

    private TestApp() {
    }

    /** Writes the network data (JSON text, schema in PROTOCOL.md) to a temp file and serves it. */
    public static void use(String networkJson) {
        try {
            File file = File.createTempFile("network", ".json");
            file.deleteOnExit();
            Files.write(file.toPath(), networkJson.getBytes(StandardCharsets.UTF_8));
            Network.use(file);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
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
        Robolectric.setupContentProvider(PicassoProvider.class);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(login).getNextStartedActivity();
        if (next == null || !MainActivity.class.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("home not opened: " + ((TextView) login.findViewById(R.id.status)).getText());
        }
        return next;
    }

    /** login(networkJson), then the home screen, set up and idled. */
    public static MainActivity start(String networkJson) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, login(networkJson)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }
}
