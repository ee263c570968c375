/*
 * Exercises RecSdkManager's static API against RecSdkService through TestHost, which hands each
 * started service intent to a single service and idles the looper. Callbacks reach a listener that
 * records each one as text in heard. setUp and tearDown call exit, so each test starts with the
 * manager uninitialised. The tests cover the licence refusal, error codes, IllegalStateException
 * outside initilize and exit, the service notification and debug logging.
 */
package com.rd.recsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RecSdkManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final TestHost host = new TestHost();
    private final List<String> heard = new ArrayList<String>();

    /**
     * Each callback becomes a string in heard, so one toString comparison checks both the order
     * and the content of every callback.
     */
    private final RecSdkManager.RecSdkMessageListener listener = new RecSdkManager.RecSdkMessageListener() {
        public void onRecordFailed(int errorCode, String msg) {
            heard.add(errorCode + " " + msg);
        }

        public void onRequestRootFail() {
            heard.add("root");
        }

        public void onRecordSuccess(String savePath) {
            heard.add("saved " + savePath);
        }

        public void onRecordBegin() {
            heard.add("begin");
        }
    };

    @Before
    public void setUp() {
        // Calling exit before and after each test clears any static manager state left by another
        // test.
        RecSdkManager.exit(app);
    }

    @After
    public void tearDown() {
        RecSdkManager.exit(app);
    }

    private RecSdkConfig config(String savePath) {
        RecSdkConfig config = new RecSdkConfig();
        config.setSavePath(savePath);
        return config;
    }

    @Test
    public void recordingEndsInTheLicenceRefusal() {
        RecSdkManager.initilize(app, "id", "key", false);
        // initilize starts RecSdkService with message type 1; peek leaves the intent queued for
        // host.deliver to run.
        Intent init = shadowOf(app).peekNextStartedService();
        assertEquals(RecSdkService.class.getName(), init.getComponent().getClassName());
        assertEquals(1, init.getIntExtra("com.rd.car.messageType", 0));

        RecSdkManager.startRec(app, config(app.getFilesDir() + "/rec.mp4"), listener);
        // deliver runs the queued intents in the service, which refuses recording under the
        // licence with code -9.
        host.deliver();
        assertEquals("[-9 录屏功能不可用,请开通]", heard.toString());
    }

    @Test
    public void errorsReachTheListener() {
        RecSdkManager.initilize(app, "id", "key", false);
        RecSdkManager.startRec(app, config(""), listener);
        RecSdkManager.pauseRec(app);
        RecSdkManager.continueRec(app);
        host.deliver();
        // An empty save path fails with -1, and pause and continue then give -3 and -4, each with
        // a null message.
        assertEquals("[-1 视频输出路径不能为空, -3 null, -4 null]", heard.toString());
    }

    @Test
    public void callsOutsideInitilizeAndExitThrow() {
        // Each call must throw IllegalStateException before initilize; the fail inside the try is
        // not swallowed, because it raises an AssertionError and not that exception.
        Runnable[] calls = {
                () -> RecSdkManager.startRec(app, config("x"), listener),
                () -> RecSdkManager.pauseRec(app),
                () -> RecSdkManager.continueRec(app),
                () -> RecSdkManager.endRec(app),
                () -> RecSdkManager.setNotification(app, new Notification())
        };
        for (Runnable call : calls) {
            try {
                call.run();
                fail("no IllegalStateException before initilize");
            } catch (IllegalStateException expected) {
            }
        }

        RecSdkManager.initilize(app, "id", "key", false);
        RecSdkManager.startRec(app, config(""), listener);
        RecSdkManager.exit(app);
        try {
            RecSdkManager.pauseRec(app);
            fail("no IllegalStateException after exit");
        } catch (IllegalStateException expected) {
        }
        // After exit, a broadcast carrying a result of -3 must not reach the listener.
        app.sendBroadcast(new Intent("com.rd.recsdk.ACTION_MSG").putExtra("com.rd.car.messageType", 6)
                .putExtra("result", -3));
        host.deliver();
        assertTrue(heard.isEmpty());
    }

    @Test
    public void theServiceUsesTheNotificationSet() {
        RecSdkManager.initilize(app, "id", "key", false);
        Notification notification = new Notification();
        RecSdkManager.setNotification(app, notification);
        // deliver returns the service that handled the intents, and its notification must be the
        // very object that was set.
        assertSame(notification, host.deliver().getNotification());
    }

    @Test
    public void withoutANotificationTheServiceBuildsOne() {
        // The service is built directly, without setNotification, so its notification is the one
        // it builds itself.
        Notification built = Robolectric.buildService(RecSdkService.class).create().get().getNotification();
        assertEquals("录屏服务", built.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("正在录制屏幕", built.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("正在录制屏幕", built.tickerText);
        // Tapping the built notification sends a broadcast with the same ACTION_MSG action the
        // manager's messages use.
        assertTrue(shadowOf(built.contentIntent).isBroadcast());
        assertEquals("com.rd.recsdk.ACTION_MSG", shadowOf(built.contentIntent).getSavedIntent().getAction());
    }

    @Test
    public void debugLinesShowOnlyInADebugBuild() {
        RecSdkManager.initilize(app, "id", "key", true);
        host.deliver();
        assertTrue(debugLines("FileUtil") > 0);
        RecSdkManager.exit(app);

        // Logs are cleared so that only the second initilize is counted, and a new TestHost is
        // used because the old one still holds the service from the debug run.
        ShadowLog.clear();
        RecSdkManager.initilize(app, "id", "key", false);
        new TestHost().deliver();
        assertEquals(0, debugLines("FileUtil"));
    }

    /**
     * Counts only DEBUG-level entries for the tag; entries at any other level are ignored.
     */
    private static int debugLines(String tag) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.type == Log.DEBUG) {
                count++;
            }
        }
        return count;
    }
}
