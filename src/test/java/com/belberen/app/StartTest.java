/*
 * Checks what the launcher activity does when it starts, always beginning from the package's
 * launch Intent as a launcher would. With no stored user, it shows a welcome button that leads to
 * registration. With a signed-in user, it goes straight to the hub and on to the gift list, and a
 * cancelled hub must not be reopened. Two further checks cover the welcome icon's size on a wide
 * screen and the logging of an exception thrown on a background thread under the tag "wini".
 */
package com.belberen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.belberen.app.activity.appViewActivity;
import com.belberen.app.activity.giftsActivity;
import com.belberen.app.activity.main;
import com.belberen.app.activity.regViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

public class StartTest extends AppFlow {
    private main start() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return launch(main.class, intent);
    }

    @Test
    public void launcherShowsWelcomeThenSignUp() {
        main welcome = start();
        assertTrue(welcome.findViewById(R.id.btnContinue).isShown());
        // Nothing may start before the button is pressed, so the welcome screen stays until the
        // user acts.
        assertEquals(null, shadowOf(welcome).peekNextStartedActivity());
        welcome.findViewById(R.id.btnContinue).performClick();
        next(welcome, regViewActivity.class);
    }

    @Test
    public void storedUserOpensHubWithGiftList() throws Exception {
        signIn("+79001112233", "Анна", "Петрова");
        appViewActivity hub = next(start(), appViewActivity.class);
        giftsActivity gifts = next(hub, giftsActivity.class);
        assertEquals("Анна Петрова", ((TextView) gifts.findViewById(R.id.txtGName)).getText().toString());
    }

    @Test
    public void hubLeftWithoutResultLeavesTheWelcomeScreenShowing() throws Exception {
        signIn("+79001112233", "Анна", "Петрова");
        // Built with Robolectric directly rather than launch, so the controller can drive pause
        // and resume after the hub's result has been delivered.
        ActivityController<main> started = Robolectric.buildActivity(main.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        ShadowActivity welcome = shadowOf(started.get());
        Intent hub = welcome.getNextStartedActivity();
        assertEquals(appViewActivity.class.getName(), hub.getComponent().getClassName());
        // A cancelled result with no data is what the hub returns when it is left; the pause and
        // resume that follow must not start the hub a second time.
        welcome.receiveResult(hub, Activity.RESULT_CANCELED, null);
        started.pause().resume();
        assertNull(welcome.peekNextStartedActivity());
    }

    @Test
    @Config(qualifiers = "w900dp-h1600dp")
    public void welcomeIconTakesAThirdOfAWideScreen() {
        ActivityController<main> started = Robolectric.buildActivity(main.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        View icon = started.get().findViewById(R.id.imgIco);
        // Two focus cycles make sure the icon keeps its size when focus is lost and regained
        // again, not only the first time.
        for (int focus = 0; focus < 2; focus++) {
            started.windowFocusChanged(false).windowFocusChanged(true);
            icon.requestLayout();
            await(() -> true);
            // The w900dp qualifier gives 900 dp of width at the default density, so a third of it
            // is 300 pixels on each side.
            assertEquals("300x300", icon.getWidth() + "x" + icon.getHeight());
        }
    }

    @Test
    public void crashOnAnotherThreadIsLoggedWithItsCause() throws Exception {
        start();
        IllegalStateException crash = new IllegalStateException("crash");
        // The exception escapes run, so it reaches the default uncaught-exception handler; start()
        // runs first so the app's own setup has happened, and the check compares the logged
        // Throwable by identity, not by message.
        Thread thread = new Thread(() -> {
            throw crash;
        });
        thread.start();
        thread.join();
        assertTrue(ShadowLog.getLogsForTag("wini").stream().anyMatch(log -> log.throwable == crash));
    }
}
