package com.valbenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.bumptech.glide.Glide;
import com.valbenex.constant.FileConstant;
import com.valbenex.main.MainActivity;
import com.valbenex.main.SplashActivity;
import com.valbenex.model.NetClient;
import com.valbenex.permission.ManifestPermission;
import com.valbenex.service.DeviceNotificationService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import recorder.Recorder;

/**
 * Runs the app under Robolectric against the recorder stand-in on 127.0.0.1, doing only the
 * host's part: the launcher intent, handing the real notification service to bindService, and
 * closing what was opened.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    protected Application app;
    protected Recorder recorder;
    protected Path card;
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private ServiceController<DeviceNotificationService> service;
    private final List<Throwable> threadFailures = Collections.synchronizedList(new ArrayList<>());

    private static AppHarness current;

    /** The running test, for helpers shared between test classes. */
    public static AppHarness current() {
        return current;
    }

    @Before
    public void setUp() throws IOException {
        current = this;
        app = RuntimeEnvironment.getApplication();
        Thread.setDefaultUncaughtExceptionHandler((thread, failure) -> threadFailures.add(failure));
        shadowOf(app).grantPermissions(ManifestPermission.Group.STORAGE_LOCATION);
        deleteTree(new File(FileConstant.BASE_STORAGE_PATH));
        card = Files.createTempDirectory("card");
        startRecorder(Path.of("stubs/recorder/cammenu.xml"));
        service = Robolectric.buildService(DeviceNotificationService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DeviceNotificationService.class), service.get().onBind(null));
    }

    @After
    public void closeAll() {
        Collections.reverse(controllers);
        for (ActivityController<?> controller : controllers) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
                // finished by the app itself
            }
        }
        service.destroy();
        RxJavaPlugins.reset();
        // Glide keeps its disk cache folder from the first test's application otherwise.
        Glide.tearDown();
        recorder.stop();
        NetClient.getInstance().getOkHttpClient().connectionPool().evictAll();
        if (!threadFailures.isEmpty()) {
            throw new AssertionError("failed on another thread", threadFailures.get(0));
        }
    }

    /** (Re)starts the recorder stand-in at the app's address, on the same card. */
    protected void startRecorder(Path menu) throws IOException {
        if (recorder != null) {
            recorder.stop();
        }
        URI host = URI.create(System.getProperty("recorder.host"));
        recorder = new Recorder(host.getHost(), host.getPort(), card, menu, DeviceNotificationService.NOTIFICATION_PORT);
        recorder.start();
    }

    /** From now on intervals and delays run on the returned clock, moved by the test alone. */
    protected TestScheduler heartbeatClock() {
        TestScheduler clock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        return clock;
    }

    /** With a heartbeat running on `clock`: one tick fails while the recorder is away, the next reaches it. */
    protected void assertHeartbeatOutlivesAFailedRequest(TestScheduler clock) throws IOException {
        // The interval is subscribed on the io scheduler: give it the time to be.
        runFor(300);
        recorder.stop();
        NetClient.getInstance().getOkHttpClient().connectionPool().evictAll();
        clock.advanceTimeBy(5, TimeUnit.SECONDS);
        idle();
        startRecorder(Path.of("stubs/recorder/cammenu.xml"));
        clock.advanceTimeBy(5, TimeUnit.SECONDS);
        assertEquals(1, recorder.heartbeats());
    }

    /** Starts the app from its launcher intent: the splash screen, then MainActivity after 2 s. */
    protected MainActivity launchApp() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = start(SplashActivity.class, launcher);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return follow(splash, MainActivity.class);
    }

    /** Launches the app and waits until it is connected and the preview has read the recorder's state. */
    protected MainActivity launchConnected() {
        MainActivity main = launchApp();
        waitFor("connected", () -> main.getSharedPreferences("device_state", 0).getBoolean("device_connected", false));
        waitFor("live view", () -> main.findViewById(R.id.rl_not_connected).getVisibility() == View.GONE);
        waitFor("recording state", () -> main.getSharedPreferences("device_state", 0).contains("device_last_record_state"));
        waitFor("mode dialog closed", () -> !ShadowDialog.getLatestDialog().isShowing());
        return main;
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        idle();
        return controller.get();
    }

    @SuppressWarnings("unchecked")
    protected <T extends Activity> ActivityController<T> controllerOf(T activity) {
        for (ActivityController<?> controller : controllers) {
            if (controller.get() == activity) {
                return (ActivityController<T>) controller;
            }
        }
        throw new AssertionError("not started here: " + activity);
    }

    protected void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Starts the activity that `from` asked for, as the system would. */
    public <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            fail("no activity started from " + from);
        }
        assertEquals(type.getName(), next.getComponent().getClassName());
        return start(type, next);
    }

    protected void idle() {
        idleMain();
    }

    public static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void waitFor(String what, BooleanSupplier condition) {
        waitUntil(what, condition);
    }

    /** Runs the main looper until the condition holds; requests run on real threads meanwhile. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // The main looper's clock moves with the real one, so animations and delays run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    /** Keeps the main looper running for a while, for things that must not happen. */
    protected void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor("time", () -> System.currentTimeMillis() > end);
    }

    /** A real JPEG photo on the recorder's card. */
    protected Path cardPhoto(String name, String time) throws IOException {
        Path file = cardFile("Photo", name, time);
        FileTime modified = Files.getLastModifiedTime(file);
        ImageIO.write(new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB), "jpg", file.toFile());
        Files.setLastModifiedTime(file, modified);
        return file;
    }

    /** Puts a file on the recorder's card with the given time, e.g. "2024-01-02 10:11:12". */
    protected Path cardFile(String folder, String name, String time) throws IOException {
        Path file = card.resolve(folder).resolve(name);
        Files.createDirectories(file.getParent());
        Files.write(file, new byte[2048]);
        LocalDateTime local = LocalDateTime.parse(time.replace(' ', 'T'));
        Files.setLastModifiedTime(file, FileTime.from(local.atZone(ZoneId.systemDefault()).toInstant()));
        return file;
    }
}
