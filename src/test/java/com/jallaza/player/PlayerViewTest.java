package com.jallaza.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.valbenex.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        parent.addView(view, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
        List<String> events = new ArrayList<>();
        view.init(false, false);
        view.setOnPreparedListener(mp -> events.add("prepared"));
        view.setOnPlayListener(() -> events.add("play"));
        view.setOnStopListener(() -> events.add("stop"));

        view.recreatePlayer("http://127.0.0.1/SD/Normal/a.MP4");
        AppHarness.idleMain();
        assertEquals("[play, prepared]", events.toString());
        assertTrue(view.isPlaying());
        view.pause();
        assertFalse(view.isPlaying());
        assertEquals("stop", events.get(2));

        view.onLandscapeOrientation();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().height);
        view.onPortraitOrientation();
        assertEquals(300, view.getLayoutParams().height);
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
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels * 9 / 16, view.getLayoutParams().height);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().width);
    }
}
