package com.rd.recsdk;

import android.app.Application;

import com.rd.auth.LiveServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app using the SDK: it records the screen to a file, asks for the living list, ends the
 * recording and exits, printing each callback. Robolectric hosts it; TestHost plays Android's part,
 * and LiveServer the live service, with two users living.
 * Run with: mvn -B -q test -Dtest=RecSdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class RecSdkExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestHost host = new TestHost();

        RecSdkManager.initilize(app, "example-app-id", "example-app-key", false);
        // initilize only starts a service intent. deliver hands it to RecSdkService and runs what
        // it posts.
        host.deliver();

        RecSdkConfig config = new RecSdkConfig();
        config.setSavePath(new File(app.getFilesDir(), "example.mp4").getPath());
        RecSdkManager.startRec(app, config, new RecSdkManager.RecSdkMessageListener() {
            public void onRecordFailed(int errorCode, String msg) {
                System.out.println("onRecordFailed(" + errorCode + ", " + msg + ")");
            }

            public void onRequestRootFail() {
                System.out.println("onRequestRootFail()");
            }

            public void onRecordSuccess(String savePath) {
                System.out.println("onRecordSuccess(" + savePath + ")");
            }

            public void onRecordBegin() {
                System.out.println("onRecordBegin()");
            }
        });
        // The listener hears the outcome of startRec only once its intent reaches the service.
        host.deliver();

        LiveServer liveServer = LiveServer.start();
        liveServer.addLive("alice", "Alice's screen");
        liveServer.addLive("bob", "Bob's screen");
        final List<ArrayList<String>> living = new ArrayList<ArrayList<String>>();
        // The list arrives on a later main-looper turn, so the example waits for it for at most
        // five seconds.
        RecSdkManager.getLivingList(list -> {
            System.out.println("getLivingList(" + list + ")");
            living.add(list);
        });
        TestHost.idleUntil(() -> !living.isEmpty());

        RecSdkManager.endRec(app);
        host.deliver();
        liveServer.stop();
        // exit comes last. After it every recording call throws IllegalStateException until the
        // next initilize.
        RecSdkManager.exit(app);
        System.out.println("exit");
    }
}
