/*
 * Launches the login screen against a PanelStub, reusing the test class's helpers, and prints its
 * title, package, status line and every service name in the spinner.
 */
package com.kb.cinemahq;

import android.app.Activity;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import panel.PanelStub;

/** Starts the app here: the login screen against the panel stand-in, printing what it shows. Not in the default test run. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        PanelStub panel = PanelStub.start();
        // The finally block stops the stub even when launch times out, so the port is freed for a
        // later run.
        try {
            Activity activity = KBLoginActivityTest.launch();
            Spinner services = KBLoginActivityTest.views(activity, Spinner.class).get(0);
            System.out.println(activity.getTitle() + " (" + activity.getPackageName() + ")");
            System.out.println("Status: " + KBLoginActivityTest.status(activity));
            for (int i = 0; i < services.getCount(); i++) {
                System.out.println("Service: " + services.getItemAtPosition(i));
            }
        } finally {
            panel.stop();
        }
    }
}
