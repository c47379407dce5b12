/*
 * Exercises CustomTextEdit's masked and unmasked input, its hardware Back handling, and two list
 * adapters, each on a fresh Robolectric Activity. The edit helper builds a screen holding one
 * CustomTextEdit, focuses it, attaches the watcher and the optional mask, and returns the input
 * connection that type feeds one character at a time. The paste helper goes through the system
 * clipboard and pasteText. The list helper waits until every adapter row is laid out, so the tests
 * can read rows by position and check texts, images and what a contact tap stores in ApiServer.
 */
package com.belberen.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belberen.app.DFClasses.CustomTextEdit;
import com.belberen.app.adapter.AlphabetListAdapter;
import com.belberen.app.adapter.VKAdapter;
import com.belberen.app.helper.VersionServer;
import com.belberen.app.object.VKObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import apistub.ApiServer;

public class ControlsTest extends AppFlow {
    /**
     * Set by edit (or directly by a test) and read by shown and paste; every test replaces both.
     */
    private Activity screen;
    private CustomTextEdit field;

    /** A CustomTextEdit on a screen, set up as a caller does (mask may be null), and its IME link. */
    private InputConnection edit(String mask) {
        screen = Robolectric.buildActivity(Activity.class).setup().get();
        screen.setContentView(field = new CustomTextEdit(screen));
        field.requestFocus();
        // Runs the work that setup and the focus request posted before the watcher is attached.
        shadowOf(Looper.getMainLooper()).idle();
        // The watcher goes on before the mask, in every masked and unmasked test here; only
        // fieldWithoutWatcherDeletesByHardwareKey skips both.
        field.setMyTextWatcher();
        if (mask != null)
            field.setUserData(mask);
        return field.onCreateInputConnection(new EditorInfo());
    }

    private String shown() {
        return field.getText().toString();
    }

    private void type(InputConnection ic, String s) {
        // One commit per character, so the field reacts to each keystroke as from a keyboard
        // rather than to one bulk insert.
        for (char c : s.toCharArray())
            ic.commitText(String.valueOf(c), 1);
    }

    private void paste(String s) {
        ((ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", s));
        field.pasteText();
    }

    /** A list on the screen showing the adapter's rows. */
    private ListView list(ListAdapter adapter) {
        ListView list = new ListView(screen);
        screen.setContentView(list);
        list.setAdapter(adapter);
        // Rows are laid out later, not by setAdapter; without this wait getChildAt may still
        // return null.
        await(() -> list.getChildCount() == adapter.getCount());
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static Object avatar(ListView list, int row) {
        return ((ImageView) list.getChildAt(row).findViewById(R.id.VKImg)).getDrawable();
    }

    @Test
    public void maskedFieldFillsSlotsFromTypingBackAndPaste() {
        InputConnection ic = edit("+7 (***) ***-**");
        assertEquals("+7 (***) ***-**", shown());
        // The mask has eight '*' slots; typing 9161 fills the first four in order and leaves the
        // literals in place.
        type(ic, "9161");
        assertEquals("+7 (916) 1**-**", shown());
        // Deleting one character empties the last filled slot back to '*'.
        ic.deleteSurroundingText(1, 0);
        assertEquals("+7 (916) ***-**", shown());
        // The ten pasted digits refill from the first slot rather than after 916, and the last two
        // find no slot: 90312345 fills all eight.
        paste("9031234567");
        assertEquals("+7 (903) 123-45", shown());
        assertEquals("90312345", field.myTextWatch.getStringWithoutMask());
    }

    @Test
    public void maskRules() {
        InputConnection ic = edit("**-**");
        // Back past the first slot stays at the start
        ic.deleteSurroundingText(1, 0);
        ic.deleteSurroundingText(1, 0);
        type(ic, "1");
        assertEquals("1*-**", shown());
        // Unfilled slots stay as '*' here, so one filled slot of four gives "1***"; the Limited
        // form stops at the first empty slot and gives "1".
        assertEquals("1***", field.myTextWatch.getStringWithoutMask());
        assertEquals("1", field.myTextWatch.getStringWithoutMaskLimited());
        // a hardware Back key removes one on its release
        type(ic, "2");
        // Key down alone leaves "12-**" untouched.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals("12-**", shown());
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        assertEquals("1*-**", shown());
        // a new mask has only its own slots
        field.setUserData("***");
        // Only three slots exist, so the '4' is dropped.
        type(ic, "1234");
        assertEquals("123", shown());
        assertTrue(field.myTextWatch.allMaskWrite());
    }

    @Test
    public void withoutMaskTypingAppends() {
        InputConnection ic = edit(null);
        // With no mask, each character is appended; the delete then removes the 'c' and the paste
        // appends after "ab".
        type(ic, "abc");
        ic.deleteSurroundingText(1, 0);
        paste("de");
        assertEquals("abde", shown());
        assertEquals("abde", field.myTextWatch.getStringWithoutMaskLimited());
        // cleared by the screen, then typed again
        field.setText("");
        type(ic, "f");
        assertEquals("f", shown());
    }

    @Test
    public void fieldWithoutWatcherDeletesByHardwareKey() {
        screen = Robolectric.buildActivity(Activity.class).setup().get();
        screen.setContentView(field = new CustomTextEdit(screen));
        field.requestFocus();
        // No watcher and no mask here, so only the field's own key handling removes the 'b'.
        type(field.onCreateInputConnection(new EditorInfo()), "ab");
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        assertEquals("a", shown());
    }

    @Test
    public void contactTapAddsChosenNumberAsFriend() throws Exception {
        signIn("+79001112233", "Анна", "Петрова");
        screen = Robolectric.buildActivity(Activity.class).setup().get();
        AlphabetListAdapter adapter = new AlphabetListAdapter();
        // One section header row, then one contact with two numbers and a base64 picture of an 8x8
        // bitmap.
        adapter.setRows(Arrays.asList(new AlphabetListAdapter.Section("Б"), new AlphabetListAdapter.Item(new JSONObject()
                .put("name", "Борис").put("phone_number", new JSONArray().put("+79015550000").put("+7 901 555-12 34"))
                .put("img", AlphabetListAdapter.encodeTobase64(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))))));
        // viewContext is set before init, as a caller would.
        adapter.viewContext = screen;
        adapter.init();
        ListView list = list(adapter);
        assertEquals("Б", text(list.getChildAt(0), R.id.textView1));
        View row = list.getChildAt(1);
        assertEquals("Борис", text(row, R.id.txtCName));
        // A contact with several numbers shows the first one followed by ", ...".
        assertEquals("+79015550000, ...", text(row, R.id.txtCBdate));
        assertNotNull(((ImageView) row.findViewById(R.id.imgPhoto)).getDrawable());
        row.performClick();
        // Item 1 is the second number; the stored sid "+79015551234" is that number with its
        // spaces and dash removed.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        await(() -> "Приглашение отправлено".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject friend = ApiServer.user("+79001112233").getJSONArray("friends").getJSONObject(0);
        assertEquals("+79015551234 Борис", friend.getString("sid") + " " + friend.getString("name"));
    }

    @Test
    public void vkRowsShowNameBirthdayAndAvatar() {
        screen = Robolectric.buildActivity(Activity.class).setup().get();
        VKObject[] vk = new VKObject[3];
        // A full date, a day.month with no year, and no date at all.
        String[] dates = {"5.11.1990", "7.3", ""};
        for (int i = 0; i < 3; i++) {
            vk[i] = new VKObject();
            vk[i].name = "Иван" + i;
            vk[i].surname = "Петров";
            vk[i].date = dates[i];
            // Row 0 has only a full image path, row 1 only a small one, and row 2 neither.
            vk[i].imgPath = i == 0 ? VersionServer.apiUrl.concat("/img/vk0.png") : "";
            vk[i].smallImgPath = i == 1 ? VersionServer.apiUrl.concat("/img/vk1.png") : "";
        }
        ListView list = list(new VKAdapter(screen, Arrays.asList(vk)));
        assertEquals("Иван0 Петров", text(list.getChildAt(0), R.id.VKName));
        // "5.11.1990" is shown as the day, two spaces, the month name and the year; "7.3" is the
        // same without a year.
        assertEquals("5  Ноября 1990", text(list.getChildAt(0), R.id.VKDate));
        assertEquals("7  Марта", text(list.getChildAt(1), R.id.VKDate));
        assertEquals("Дата скрыта", text(list.getChildAt(2), R.id.VKDate));
        // Avatars load asynchronously from either path, so the test waits; row 2, with no path,
        // stays without a drawable.
        await(() -> avatar(list, 0) != null && avatar(list, 1) != null);
        assertNull(avatar(list, 2));
    }
}
