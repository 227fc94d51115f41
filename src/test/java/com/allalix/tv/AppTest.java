package com.allalix.tv;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.allalix.tv.stub.StandInServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Runs the app through TvHost against the stand-in server on a copy of its data. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public abstract class AppTest {
    @Rule public final TemporaryFolder temp = new TemporaryFolder();
    final TvHost host = new TvHost();
    StandInServer server;
    String address;
    File data;
    File updates;

    /** Starts the stand-in on a copy of its data files; no update is offered unless one is copied in. */
    String serve() throws Exception {
        data = temp.newFolder("data");
        updates = temp.newFolder("updates");
        Path from = new File("stubs/server/data").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path to = data.toPath().resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(to);
                else Files.copy(file, to);
            }
        }
        server = new StandInServer(data, updates);
        address = "http://127.0.0.1:" + server.start(0) + "/";
        return address;
    }

    /** Opens the app and signs in as the stand-in's user with a library. */
    void signIn() throws Exception {
        host.launch(address == null ? serve() : address);
        for (String step : new String[] {"text:viewer", "DPAD_DOWN", "text:sonali-demo", "ENTER"}) {
            host.step(step);
        }
        until(() -> host.top() instanceof BrowseActivity && screen().contains("Kids Corner"));
    }

    /** Signs in through Net alone, against the stand-in. */
    void login() throws Exception {
        TvHost.androidNetworking();
        Net.setServer(host.app, address == null ? serve() : address);
        Net.call(host.app, "POST", "api/auth/login",
                new JSONObject().put("username", "viewer").put("password", "sonali-demo"));
    }

    void write(String name, String text) throws Exception {
        Files.write(new File(data, name).toPath(), text.getBytes("UTF-8"));
    }

    String screen() {
        return String.join("\n", TvHost.texts(host.top().getWindow().getDecorView(), new ArrayList<>()));
    }

    static String dialog() {
        Dialog dialog = TvHost.shownDialog();
        return dialog == null ? "" : String.join("\n", TvHost.texts(dialog.getWindow().getDecorView(), new ArrayList<>()));
    }

    void until(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) host.settle(100);
        assertTrue(host.top().getClass().getSimpleName() + ":\n" + screen() + "\n" + dialog(), done.getAsBoolean());
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }
}
