/*
 * Starts the app in Robolectric the way a launcher would and prints which activity the first one
 * hands over to.
 */
package com.peltedor.eulen;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command (not part of the test suite): starts the server replacement, gives
 * the phone NFC, creates the launcher activity that the manifest names and prints the screen it
 * reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        Phone.setUp();
        Intent launcher = Phone.context().getPackageManager().getLaunchIntentForPackage(Phone.context().getPackageName());
        // setup() takes the activity through create, start and resume, so a redirect made in any
        // of those steps is recorded.
        Activity first = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        // Waits until the first activity has started another; that started intent is then launched
        // in turn.
        Intent next = Phone.waitFor(() -> org.robolectric.Shadows.shadowOf(first).getNextStartedActivity());
        Activity reached = Phone.launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        System.out.println(first.getLocalClassName() + " reached " + reached.getLocalClassName());
    }
}
