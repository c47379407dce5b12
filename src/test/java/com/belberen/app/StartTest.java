package com.belberen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.belberen.app.activity.appViewActivity;
import com.belberen.app.activity.giftsActivity;
import com.belberen.app.activity.main;
import com.belberen.app.activity.regViewActivity;

import org.junit.Test;

public class StartTest extends AppFlow {
    private main start() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return launch(main.class, intent);
    }

    @Test
    public void launcherShowsWelcomeThenSignUp() {
        main welcome = start();
        assertTrue(welcome.findViewById(R.id.btnContinue).isShown());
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
}
