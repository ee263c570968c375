/*
 * Checks RecSdkManager's live data calls. getLivingUid is refused by the licence with an error
 * map, and getLivingList gives the live server's users in order. A non-200 code gives an empty
 * list, and null comes back once no server answers.
 */
package com.rd.recsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.rd.auth.LiveServer;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveDataTest {

    @Test
    public void theLicenceRefusesUidLive() {
        assertEquals(RecSdkManager.AT_INVALID, RecSdkManager.getAuthType());
        final List<Map<String, String>> answers = new ArrayList<Map<String, String>>();
        // No idling is needed, because the refusal reaches the callback before getLivingUid
        // returns.
        RecSdkManager.getLivingUid("u1", maps -> answers.add(maps));
        assertEquals("[{error=Uid直播功能已过期}]", answers.toString());
    }

    @Test
    public void theLivingListComesFromTheLiveServer() throws Exception {
        LiveServer liveServer = LiveServer.start();
        try {
            liveServer.addLive("u1", "first");
            liveServer.addLive("u2", "second");
            assertEquals("[u1, u2]", String.valueOf(livingList()));
        } finally {
            liveServer.stop();
        }
        Map<String, String> bodies = new HashMap<String, String>();
        HttpServer server = TestHost.liveServer(bodies);
        try {
            bodies.put("/liveuser", "{\"code\":500,\"data\":[\"u1\"]}");
            // A code of 500 gives an empty list even though the data names u1.
            assertEquals("[]", String.valueOf(livingList()));
        } finally {
            server.stop(0);
        }
        // Both servers are stopped by now, so the request fails and the callback receives null.
        assertNull(livingList());
    }

    private static ArrayList<String> livingList() throws Exception {
        final List<ArrayList<String>> answers = new ArrayList<ArrayList<String>>();
        RecSdkManager.getLivingList(list -> answers.add(list));
        // getLivingList answers asynchronously, so the main looper is idled until the callback
        // fires, for at most five seconds.
        TestHost.idleUntil(() -> !answers.isEmpty());
        return answers.get(0);
    }
}
