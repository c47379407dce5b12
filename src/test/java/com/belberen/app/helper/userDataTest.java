/*
 * Tests userData storage on the Robolectric application context. Stored user fields must read back
 * exactly as written, and the profile image must be null before one is written and match it
 * afterwards.
 */
package com.belberen.app.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class userDataTest {

    @Test
    public void userIsReadBackAsWrittenAndNoUserWhenNoneStored() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        userData user_data = new userData();
        // When nothing has been stored yet, user_phone and uid read back as the literal strings
        // "phone" and "uid".
        assertEquals("phone uid", user_data.readUserData(context).getString("user_phone") + " "
                + user_data.readUserData(context).getString("uid"));

        // The static writer takes "key=value&..." text. Values containing spaces, '+', '=' and
        // Cyrillic letters must come back unchanged.
        userData.writeUserData(context, "user_name=Анна&user_second_name=Петрова&user_birthday=631152000"
                + "&user_phone=+7 9161234567&uid=42&secret=c2VjcmV0==&ozon_email=ozon_email&ozon_pass=ozon_pass");
        JSONObject obj = user_data.readUserData(context);
        // Eight keys were written, so eight keys are expected and nothing else is expected to be
        // stored.
        assertEquals(8, obj.length());
        assertEquals("Анна", obj.getString("user_name"));
        assertEquals("Петрова", obj.getString("user_second_name"));
        assertEquals("631152000", obj.getString("user_birthday"));
        assertEquals("+7 9161234567", obj.getString("user_phone"));
        assertEquals("42", obj.getString("uid"));
        assertEquals("c2VjcmV0==", obj.getString("secret"));
        assertEquals("ozon_email", obj.getString("ozon_email"));
    }

    @Test
    public void profileImageIsNullUntilStoredThenReadBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        userData user_data = new userData();
        assertNull(user_data.getProfileImage(context));

        // The 30x20 bitmap is filled with one opaque colour. Matching size and a sampled pixel
        // show the image survives storage for this case.
        Bitmap photo = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF336699);
        user_data.writeProfileImage(context, photo);
        Bitmap stored = user_data.getProfileImage(context);
        assertNotNull(stored);
        assertEquals(30, stored.getWidth());
        assertEquals(20, stored.getHeight());
        assertEquals(0xFF336699, stored.getPixel(5, 5));
    }
}
