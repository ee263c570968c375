/*
 * Tests RecordManager's screen recording with the MediaProjection consent flow simulated. The
 * recorder starts VerifyActivity naming RecSdkService, and the test answers that activity's
 * projection request with a Binder wrapping a proxy IMediaProjection. A granted consent restarts
 * RecSdkService with an auth_bundle. Passing that bundle to setAuthBundle and starting again
 * records through the native library into the save file, while events collects the listener
 * callbacks in order. setUp disables the compatibility change that demands a registered projection
 * callback, and tearDown clears that delegate.
 */
package com.rd.sc.base.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.compat.Compatibility;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;
import android.view.Display;

import com.rd.recsdk.RecSdkService;
import com.rd.recsdk.TestHost;
import com.rd.sc.base.activity.VerifyActivity;
import com.rd.sc.base.model.CaptureInfo;
import com.rd.sc.base.utils.NativeUtil;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProjectionRecordingTest {

    /** MediaProjection's demand for a registered callback, which a device enforces from target 34. */
    private static final long PROJECTION_CALLBACK_CHANGE = 269849258L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<String>();
    private RecSdkService service;

    private final RecordManager.RecordListener listener = new RecordManager.RecordListener() {
        public void onUnsupported() {
            events.add("unsupported");
        }

        public void onFailed() {
            events.add("failed");
        }

        public void onSuccess() {
            events.add("success");
        }

        public void onCaptureStopped() {
            events.add("stopped");
        }

        public void onStarted() {
            events.add("started");
        }
    };

    @Before
    public void setUp() {
        // Loads the native libraries that the recording tests reach through NativeUtil, such as
        // isRecording.
        NativeUtil.loadLibraries();
        service = Robolectric.buildService(RecSdkService.class).create().get();
        // Every compatibility change stays enabled except the demand for a registered projection
        // callback, so the proxy projection is accepted without one.
        Compatibility.setBehaviorChangeDelegate(new Compatibility.BehaviorChangeDelegate() {
            @Override
            public boolean isChangeEnabled(long changeId) {
                return changeId != PROJECTION_CALLBACK_CHANGE;
            }
        });
    }

    @After
    public void tearDown() {
        // The behaviour-change delegate is global, so clearing it keeps the altered behaviour out
        // of other tests.
        Compatibility.clearBehaviorChangeDelegate();
    }

    private CaptureInfo capture(int mode, File savePath) {
        CaptureInfo info = new CaptureInfo();
        info.setCapMode(mode);
        info.setSavePath(savePath.getPath());
        return info;
    }

    /** Opens the consent screen as the recorder asks for it and answers it. */
    private ActivityController<VerifyActivity> answerConsent(int resultCode) throws Exception {
        // The consent screen is started asynchronously, so the looper is idled until an activity
        // has been queued.
        TestHost.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent verify = shadowOf(app).getNextStartedActivity();
        assertEquals(VerifyActivity.class.getName(), verify.getComponent().getClassName());
        assertEquals(RecSdkService.class.getName(), verify.getStringExtra("CaptureService"));
        return answer(verify, resultCode);
    }

    private ActivityController<VerifyActivity> answer(Intent verify, int resultCode) {
        ActivityController<VerifyActivity> controller = Robolectric.buildActivity(VerifyActivity.class, verify).create();
        VerifyActivity activity = controller.get();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The projection token is a Binder whose local interface is a proxy IMediaProjection; its
        // methods return a default value chosen by return type.
        Binder projection = new Binder();
        projection.attachInterface((IMediaProjection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IMediaProjection.class}, (proxy, method, args) -> defaultValue(method.getReturnType())),
                IMediaProjection.class.getName());
        // The Binder goes under the extra that the projection is read from when the result is
        // turned into a MediaProjection.
        Intent data = new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", projection);
        // Delivers the answer to the request VerifyActivity started, as the system would once the
        // user responds.
        shadowOf(activity).receiveResult(request, resultCode, data);
        return controller;
    }

    /**
     * Unboxing a null return for boolean, int or long would throw inside the proxy, so those types
     * get false, 0 and 0L; every other type gets null.
     */
    private static Object defaultValue(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        return null;
    }

    @Test
    public void recordsTheScreenOnceConsentIsGiven() throws Exception {
        File saved = new File(app.getFilesDir(), "screen.mp4");
        RecordManager manager = new RecordManager(service, true, true);
        CaptureInfo info = capture(2, saved);
        // The first start only asks for consent, and no listener event fires until a second start
        // brings the auth bundle.
        manager.start(info, listener, null);

        ActivityController<VerifyActivity> consent = answerConsent(Activity.RESULT_OK);
        assertTrue(consent.get().isFinishing());
        TestHost.idle();
        // Consent alone fires no callback; instead it restarts RecSdkService with the auth bundle
        // checked below.
        assertTrue(events.isEmpty());
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(RecSdkService.class.getName(), restart.getComponent().getClassName());
        Bundle authBundle = restart.getBundleExtra("auth_bundle");
        assertNotNull(authBundle);

        // Starting again with the bundle from the restart intent is what begins the recording.
        manager.setAuthBundle(authBundle);
        manager.start(info, listener, null);
        // Waits until the started callback, the native recording flag and a display named
        // ScreenRecord all show that recording is under way.
        TestHost.idleUntil(() -> events.contains("started") && NativeUtil.isRecording() && screenRecord() != null);
        assertTrue(manager.pause());
        assertTrue(manager.resume());

        manager.stopRecorder(true);
        TestHost.idleUntil(() -> events.contains("success"));
        // Stopping with true produces success and no stopped event, and the non-empty file shows
        // that frames were written.
        assertEquals("[started, success]", events.toString());
        assertTrue(saved.length() > 0);
    }

    /**
     * Finds the display the recorder creates by its name, ScreenRecord, or returns null when there
     * is none.
     */
    private Display screenRecord() {
        DisplayManager displays = (DisplayManager) app.getSystemService(Context.DISPLAY_SERVICE);
        for (Display display : displays.getDisplays()) {
            if ("ScreenRecord".equals(display.getName())) {
                return display;
            }
        }
        return null;
    }

    @Test
    public void aRefusedConsentStartsNothing() throws Exception {
        new RecordManager(service, true, true).start(capture(2, new File(app.getFilesDir(), "x.mp4")), listener, null);
        ActivityController<VerifyActivity> consent = answerConsent(Activity.RESULT_CANCELED);
        // A refused consent shows a toast asking for authorisation, finishes the activity and
        // starts no service.
        assertEquals("如果需要录制视频，请授权!", ShadowToast.getTextOfLatestToast());
        assertTrue(consent.get().isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void consentForAMissingOrUnknownServiceStartsNothing() {
        // A null service name and a class that does not exist both just finish the activity
        // without starting anything.
        for (String captureService : new String[] {null, "com.rd.recsdk.NoSuchService"}) {
            Intent verify = new Intent(app, VerifyActivity.class).putExtra("CaptureService", captureService);
            assertTrue(answer(verify, Activity.RESULT_OK).get().isFinishing());
            assertNull(shadowOf(app).getNextStartedService());
        }
    }

    @Test
    public void anUnknownModeFailsAndDisabledVideoIsUnsupported() throws Exception {
        File saved = new File(app.getFilesDir(), "x.mp4");
        // Capture mode 7 makes start fail, and a manager built with false as its second argument
        // reports unsupported for mode 2; each waits because callbacks arrive asynchronously.
        new RecordManager(service, true, true).start(capture(7, saved), listener, null);
        TestHost.idleUntil(() -> !events.isEmpty());
        new RecordManager(service, false, true).start(capture(2, saved), listener, null);
        TestHost.idleUntil(() -> events.size() == 2);
        assertEquals("[failed, unsupported]", events.toString());
    }
}
