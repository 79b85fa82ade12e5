/*
 * Robolectric tests of the player code: XVideoView's event order and its size across orientations,
 * the back key locking portrait until the accelerometer shows the device upright,
 * XAndroidMediaPlayer reporting a source it cannot open, and XLiveVideoView's 16:9 portrait
 * height. Each view test builds a bare Activity with a RelativeLayout as its content, so the views
 * have layout params to change.
 */
package com.jallaza.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.jallaza.player.thirdparty.XAndroidMediaPlayer;
import com.valbenex.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerViewTest {

    @Test
    public void videoViewRelaysThePlayerEventsAndResizesWithOrientation() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout parent = new RelativeLayout(activity);
        activity.setContentView(parent);
        XVideoView view = new XVideoView(activity);
        // The fixed height of 300 is the value portrait must restore after landscape's
        // MATCH_PARENT.
        parent.addView(view, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
        List<String> events = new ArrayList<>();
        view.init(false, false);
        view.setOnPreparedListener(mp -> events.add("prepared"));
        view.setOnPlayListener(() -> events.add("play"));
        view.setOnStopListener(() -> events.add("stop"));

        view.recreatePlayer("http://127.0.0.1/SD/Normal/a.MP4");
        AppHarness.idleMain();
        // Play is reported before prepared, and both only appear after the main looper has run.
        assertEquals("[play, prepared]", events.toString());
        assertTrue(view.isPlaying());
        view.pause();
        assertFalse(view.isPlaying());
        // Pausing adds stop as the third event.
        assertEquals("stop", events.get(2));

        view.onLandscapeOrientation();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().height);
        view.onPortraitOrientation();
        assertEquals(300, view.getLayoutParams().height);

        // A new source is not prepared yet: play waits for it instead of reporting play.
        view.recreatePlayer("http://127.0.0.1/SD/Normal/b.MP4");
        view.play();
        assertEquals("[play, prepared, stop]", events.toString());
        AppHarness.idleMain();
        // Once the main looper runs, the waiting play and the new preparation follow.
        assertEquals("[play, prepared, stop, play, prepared]", events.toString());
    }

    @Test
    public void backInLandscapeLocksPortraitUntilTheDeviceTurns() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        // Turns the system auto-rotate setting on before the view is made.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        RelativeLayout parent = new RelativeLayout(activity);
        activity.setContentView(parent);
        XVideoView view = new XVideoView(activity);
        parent.addView(view, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
        view.init(false, false);

        view.onLandscapeOrientation();
        // Gravity along x means the device lies on its side; back then leaves landscape and is
        // consumed, returning true.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{9.8f, 0, 0}).build());
        assertTrue(view.onBackPressed());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        // Gravity along y means the device stands upright, and the portrait lock is lifted to
        // UNSPECIFIED.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 9.8f, 0}).build());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void androidBackendReportsASourceItCannotOpen() {
        // EMULATE makes each shadow player report calls in the wrong state through its error
        // listener instead of throwing.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        Context context = RuntimeEnvironment.getApplication();
        Uri missing = Uri.parse("http://127.0.0.1/SD/Normal/missing.MP4");
        // setDataSource for this Uri throws the given IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(context, missing), new IOException("cannot open"));
        XAndroidMediaPlayer player = new XAndroidMediaPlayer(context);
        List<Integer> errors = new ArrayList<>();
        player.setOnErrorListener((mp, what, extra) -> errors.add(extra));

        player.setDataSource(context, missing);
        player.prepare();
        // The listener gets -1004, MediaPlayer.MEDIA_ERROR_IO, twice after the two calls.
        assertEquals("[-1004, -1004]", errors.toString());
    }

    @Test
    public void liveViewKeepsSixteenToNineInPortrait() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout parent = new RelativeLayout(activity);
        activity.setContentView(parent);
        XLiveVideoView view = new XLiveVideoView(activity);
        parent.addView(view);
        view.onLandscapeOrientation();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().height);
        view.onPortraitOrientation();
        // Integer division rounds down, e.g. a width of 1080 gives 9720 / 16 = 607.
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels * 9 / 16, view.getLayoutParams().height);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().width);

        // After release, orientation changes still resize the view to the same 16:9 height.
        view.release();
        view.onLandscapeOrientation();
        view.onPortraitOrientation();
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels * 9 / 16, view.getLayoutParams().height);
    }
}
