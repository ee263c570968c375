/*
 * Drives RdLivePlayer with Robolectric's MediaPlayer shadow. Every MediaPlayer created reports a
 * 1280x720 video and is kept in players, and the player is laid out as a 720x1280 portrait view.
 * Because the licence refuses setVideoPath, play() sets the stream URI by reflection and then
 * hands over a surface. The tests cover that refusal, fill versus fit layout with its
 * screen-location callbacks, release on stop, and how the live server's status for an ended stream
 * chooses between completion and an info event.
 */
package com.rd.live.ijk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;

import com.rd.recsdk.TestHost;
import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RdLivePlayerTest {

    private static final String STREAM = "http://127.0.0.1/live/s1.flv";

    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
    private final List<String> heard = new ArrayList<String>();
    private RdLivePlayer player;
    private LiveVideoView view;

    @Before
    public void setUp() {
        // Registers the stream with the shadow as 1000 ms long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Sets the size of each new MediaPlayer through the shadow's private fields and keeps the
        // player, so tests can inspect its shadow state later.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> {
            ReflectionHelpers.setField(shadow, "videoWidth", 1280);
            ReflectionHelpers.setField(shadow, "videoHeight", 720);
            players.add(mediaPlayer);
        });
        player = new RdLivePlayer(RuntimeEnvironment.getApplication(), null);
        // The 720x1280 measure and layout are the area that every expected bounds string below is
        // computed against.
        player.measure(MeasureSpec.makeMeasureSpec(720, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1280, MeasureSpec.EXACTLY));
        player.layout(0, 0, 720, 1280);
        view = (LiveVideoView) player.getTextureView();
    }

    /** Behind the licence: the stream is set as setVideoURI would keep it, then the surface arrives. */
    private void play() {
        // videoUri is set directly, since setVideoPath leaves it null under the licence, as
        // theLicenceRefusesAVideoPath shows.
        ReflectionHelpers.setField(view, "videoUri", Uri.parse(STREAM));
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 1280);
        // Idling the main looper lets the queued preparation and start run before the test
        // asserts.
        TestHost.idle();
    }

    private String bounds(View v) {
        return v.getLeft() + "," + v.getTop() + "," + v.getRight() + "," + v.getBottom();
    }

    @Test
    public void theLicenceRefusesAVideoPath() {
        player.setVideoPath(STREAM);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 1280);
        // The refused path leaves no URI, so even after a surface arrives no MediaPlayer is
        // created.
        assertNull(ReflectionHelpers.getField(view, "videoUri"));
        assertTrue(players.isEmpty());
    }

    @Test
    public void aStreamPlaysFillsOrFitsTheViewAndIsReleased() {
        player.setScreenLocation((x, y) -> heard.add(x + "," + y));
        play();
        assertTrue(player.isPlaying());
        // Fill scales 1280x720 by 1280/720 to about 2275x1280 and centres it: left (720 - 2275) /
        // 2 gives -777, right -777 + 2275 = 1498.
        assertEquals("-777,0,1498,1280", bounds(view));

        player.enableFullScreen(false);
        // Fit scales by 720/1280 to 720x405 and centres it vertically: top (1280 - 405) / 2 gives
        // 437, bottom 842.
        assertEquals("0,437,720,842", bounds(view));
        // Each reported point lies 45 pixels left of and above the video's bottom-right corner:
        // 1498 - 45, 1280 - 45 when filling, then 720 - 45, 842 - 45 when fitting.
        assertEquals("[1453,1235, 675,797]", heard.toString());

        player.stopPlayback();
        assertFalse(player.isPlaying());
        // After stopPlayback the MediaPlayer must be released, which leaves its shadow in END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }

    @Test
    public void anEndedStreamAsksTheLiveServerForItsStatus() throws Exception {
        Map<String, String> bodies = new HashMap<String, String>();
        // Points the live.server property at a local server that answers each path with the body
        // put in the map.
        HttpServer server = TestHost.liveServer(bodies);
        try {
            player.setOnCompletionListener(mp -> heard.add("completed"));
            player.setOnInfoListener((mp, what, extra) -> heard.add("info " + what));
            // Refused by the licence, but it names the stream.
            player.setVideoPath(STREAM, "s1");

            // A status of 4 from /info is expected to end in onCompletion.
            bodies.put("/info", "{\"code\":200,\"data\":{\"status\":4}}");
            play();
            // Advancing the clock two seconds runs the 1000 ms stream past its end, which leads to
            // the status request; idleUntil then waits for the reply to be handled.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            TestHost.idleUntil(() -> heard.contains("completed"));

            // A status of 3 instead gives info event 103, and the final list shows that completion
            // was not reported a second time.
            bodies.put("/info", "{\"code\":200,\"data\":{\"status\":3}}");
            play();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            TestHost.idleUntil(() -> heard.contains("info 103"));
            assertEquals("[completed, info 103]", heard.toString());
        } finally {
            // The server is stopped even when an assertion fails, so its port is not held for
            // later tests.
            server.stop(0);
        }
    }
}
