package io.garravio.bitradio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.design.widget.BottomNavigationView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ActivityController;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import apiserver.ApiServer;
import io.garravio.bitradio.BitradioPlayer.BitradioPlayerService;

/**
 * Starts the API stand-in and MainActivity, and waits for the app's background work. The stand-in
 * runs on the JDK's TLS, whose start fails with Conscrypt as the first security provider.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    ActivityController<MainActivity> controller;
    MainActivity activity;
    BitradioPlayerService service;

    @BeforeClass
    public static void startServer() {
        ApiServer.start("target/test-tls.p12", "changeit".toCharArray());
    }

    /**
     * Android's part for the player service: one instance, bound by whoever binds it, and the
     * intents started so far delivered to it (see deliverServiceIntents).
     */
    MainActivity startApp() {
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(BitradioPlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BitradioPlayerService.class), service.onBind(null));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /**
     * The requests a test started end in it, and not in the next test's singleton screens. Twice,
     * as an answer may send one more request (the profile's push ID).
     */
    @After
    public void closeApp() throws Exception {
        finishRequests();
        finishRequests();
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    void deliverServiceIntents() {
        Intent intent;
        Intent delivered = null;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Robolectric lists a bound intent as started too; Android gives it to onBind alone
            if (intent != delivered) {
                service.onStartCommand(intent, 0, 1);
            }
            delivered = intent;
        }
        idle();
    }

    void navigate(int itemId) {
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(itemId);
        idle();
    }

    /** The API stand-in's data file. */
    static JsonObject data() throws IOException {
        try (Reader reader = new FileReader("stubs/api-server/api-data.json")) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    static List<JsonObject> stations() throws IOException {
        List<JsonObject> stations = new ArrayList<>();
        for (JsonElement station : data().getAsJsonArray("stations")) {
            stations.add(station.getAsJsonObject());
        }
        return stations;
    }

    /**
     * A pull to refresh. Robolectric draws no frames, so the spinner's animation, whose end calls
     * the layout's listener, never ends: the test calls the listener.
     */
    static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        idle();
    }

    /** Waits for the requests sent so far and their answers: the readers run one at a time on AsyncTask's serial executor. */
    static void finishRequests() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for 15 s at most. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle();
        }
    }
}
