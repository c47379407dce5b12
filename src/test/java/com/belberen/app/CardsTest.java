/*
 * Tests the Presents screen against ApiServer. The list goes from groups to cards to one open
 * card, and the adapter object is replaced at each step. Each row shows two cards, so a tap sends
 * ACTION_DOWN with an x near the left or right edge before performItemClick. In setup, Anna signs
 * in last, so she is the current user, and Boris is added to her friends by phone number. The
 * tests cover sending to a friend and to a phone contact, searching, server error messages, the
 * received and sent tabs, and moving between screens through appViewActivity.
 */
package com.belberen.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belberen.app.activity.*;
import com.belberen.app.adapter.AlphabetListFAdapter;
import com.belberen.app.object.friend;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import apistub.ApiServer;

/** Cards: Anna (signed in) has Boris in her friends; the phone holds one contact, Вера. */
public class CardsTest extends AppFlow {
    JSONObject anna, boris;

    @Before
    public void users() throws Exception {
        // One contact with one number; it appears in the friend picker next to the friends loaded
        // from the server.
        phoneBook("Вера Контакт=+7 916 555-44-33");
        boris = signIn("+79002223344", "Борис", "Иванов");
        // The last signIn decides the stored user, so Anna is current.
        anna = signIn("+79001112233", "Анна", "Петрова");
        // Adds Boris by his phone number under the name "Боря".
        api(anna, "PATCH", "user/friends", "type=phone&friends!arr=[{\"sid\":\"+79002223344\",\"name\":\"Боря\"}]");
    }

    private static void idle(long ms) {
        // idleFor moves the main looper's clock ahead by ms and runs the delayed posts that fall
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Presents as the hub opens it (showPresents / showPresents(item)). */
    private Presents open(friend f) {
        Intent i = new Intent(app, Presents.class);
        // A null friend opens the screen as the plain hub does; otherwise the friend travels in
        // the Intent as an AlphabetListFAdapter.Item.
        if (f != null) i.putExtra("item", new AlphabetListFAdapter.Item(f));
        Presents p = launch(Presents.class, i);
        // The adapter stays null until the first list arrives from the server.
        await(() -> p.adapter != null);
        return p;
    }

    /** Taps the left or right card of a row. */
    private static void tap(Presents p, int row, boolean right) {
        // The short wait lets the pending layout run, so getChildAt returns a laid-out row.
        idle(50);
        View v = p.list.getChildAt(row);
        // The x of the down event tells left from right: 1 for left, width-1 for right.
        p.list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, right ? v.getWidth() - 1 : 1, 1, 0));
        p.list.performItemClick(v, row, row);
        // Long enough for delayed steps after a tap, such as the card text that shows 1200 ms
        // after layout.
        idle(2000);
    }

    /** Opens the first card of the first group. */
    private Presents card(friend f) {
        Presents p = open(f);
        Object top = p.adapter;
        tap(p, 0, false);
        // A new adapter object marks the arrival of the group's cards.
        await(() -> p.adapter != top);
        tap(p, 0, false);
        return p;
    }

    /** Waits for the tab and taps the row's card. */
    private static void list(Presents p, int tab, Presents.Type type, int row, boolean right) {
        Object before = p.adapter;
        p.findViewById(tab).performClick();
        // Waits for both the type and a new adapter, so the taps never hit the previous list.
        await(() -> p.type == type && p.adapter != before);
        tap(p, row, right);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(Presents p, int id) {
        return text(p.getWindow().getDecorView(), id);
    }

    private static String alert() {
        await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog extends AlertDialog, so it is excluded to keep a loading spinner from
            // being read as the message.
            return d != null && d.isShowing() && !(d instanceof ProgressDialog);
        });
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void toast(String s) {
        // Waits until the latest toast has exactly this text.
        await(() -> s.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void browseGroupsThenCardOpensWithItsText() {
        Presents p = open(null);
        assertEquals("Праздники", text(p.list.getChildAt(0), R.id.text22));
        Object top = p.adapter;
        // The right card of the first row of groups is opened, then the right card of the first
        // row of its cards.
        tap(p, 0, true);
        await(() -> p.adapter != top);
        assertEquals("Новогодняя ёлка", text(p.list.getChildAt(0), R.id.text12));
        tap(p, 0, true);
        assertEquals("Поздравляю с праздником!", text(p, R.id.text));
        assertTrue(p.findViewById(R.id.buttonSend).isShown());
    }

    @Test
    public void groupTappedTwiceBeforeItsCardsArriveListsThem() {
        Presents p = open(null);
        Object top = p.adapter;
        idle(50);
        View v = p.list.getChildAt(0);
        for (int i = 0; i < 2; i++) {
            p.list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, v.getWidth() - 1, 1, 0));
            p.list.performItemClick(v, 0, 0);
        }
        // A second tap during loading must not leave touch disabled.
        assertFalse(p.disableTouch);
        await(() -> p.adapter != top);
        // Level 2 is the card list: the two taps led one level down, not two.
        assertEquals(2, p.level);
        assertEquals("Новогодняя ёлка", text(p.list.getChildAt(0), R.id.text12));
    }

    @Test
    public void sendToFriendShowsAmongTheirReceived() throws Exception {
        friend f = new friend();
        f.uid = boris.getString("uid");
        f.name = "Борис Иванов";
        // The birthday is now in epoch seconds, so the screen shows "Сегодня".
        f.db = "" + System.currentTimeMillis() / 1000;
        Presents p = card(f);
        assertEquals("Борис Иванов", text(p, R.id.txtCName));
        assertEquals("Сегодня", text(p, R.id.textViewDaysBirthday));
        EditText msg = (EditText) p.findViewById(R.id.text);
        msg.performClick();
        // The tab bar collapses to height 0 while the message is being edited, and the back key
        // before the IME restores it.
        assertEquals(0, p.findViewById(R.id.gTabBar).getLayoutParams().height);
        msg.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, p.findViewById(R.id.gTabBar).getLayoutParams().height);
        // The '&' and '=' check that the text arrives unchanged on Boris's side.
        msg.setText("Привет, Боря! 2+2=4 & ещё");
        p.findViewById(R.id.buttonSend).performClick();
        assertEquals("Открытка успешно отправлена!", alert());

        // The stored user becomes Boris, so the next screen shows his received cards.
        signIn("+79002223344", "Борис", "Иванов");
        Presents q = open(null);
        list(q, R.id.tf1, Presents.Type.Me, 0, false);
        assertEquals("Анна Петрова", text(q.list.getChildAt(0), R.id.text11));
        assertEquals("Анна Петрова", text(q, R.id.txtCName));
        assertEquals("Привет, Боря! 2+2=4 & ещё", text(q, R.id.text));
        // A received card opens read-only.
        assertFalse(q.findViewById(R.id.text).isEnabled());
    }

    @Test
    public void searchedContactGetsCardThroughPopUp() throws Exception {
        Presents p = card(null);
        EditText search = (EditText) p.findViewById(R.id.friends_search1);
        search.requestFocus();
        ListView friends = (ListView) p.findViewById(R.id.list3);
        // Waits for the full picker list of 4 rows.
        await(() -> friends.getAdapter() != null && friends.getAdapter().getCount() == 4);
        search.setText("Вер");
        // "Вер" leaves 2 rows, and row 1 is the one clicked, Вера.
        await(() -> friends.getAdapter().getCount() == 2);
        idle(50);
        friends.getChildAt(1).performClick();
        assertEquals("Вера Контакт", text(p, R.id.txtCName));
        p.findViewById(R.id.buttonSend).performClick();
        idle(50);
        // Sending to a contact first asks for confirmation, showing the name and number.
        assertEquals("Вера Контакт\n+7 916 555-44-33", text(p, R.id.txtPopUpName));
        p.findViewById(R.id.btnPopUpOk).performClick();
        assertEquals("Открытка успешно отправлена!", alert());
        idle(50);
        // After a successful send the pop-up is gone from the layout.
        assertNull(p.findViewById(R.id.txtPopUpName));
        // The recipient reaches the server as digits only: "+7 916 555-44-33" becomes
        // "79165554433".
        assertEquals("79165554433", ApiServer.cards().getJSONObject(0).getString("to"));
    }

    @Test
    public void typingWhileTheFriendsLoadListsEachOfThemOnce() throws Exception {
        Presents p = card(null);
        EditText search = (EditText) p.findViewById(R.id.friends_search1);
        search.requestFocus();
        // Two edits made while the friends are still loading.
        search.setText("В");
        search.setText("Ве");
        ListView friends = (ListView) p.findViewById(R.id.list3);
        await(() -> friends.getAdapter() != null && friends.getAdapter().getCount() == 2);
        // Lets late replies arrive; the assertion below checks that they did not add the rows
        // again.
        replies();
        assertEquals(2, friends.getAdapter().getCount());
        search.setText("");
        // Clearing the search brings back all 4 rows.
        assertEquals(4, friends.getAdapter().getCount());
    }

    @Test
    public void leavingACardBeforeItsTextShows() {
        // Built through a controller so the test can take the activity through pause, stop and
        // destroy.
        ActivityController<Presents> c = Robolectric.buildActivity(Presents.class, new Intent(app, Presents.class)).setup();
        Presents p = c.get();
        await(() -> p.adapter != null);
        Object top = p.adapter;
        tap(p, 0, false);
        await(() -> p.adapter != top);
        idle(50);
        View v = p.list.getChildAt(0);
        p.list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        p.list.performItemClick(v, 0, 0);
        idle(100); // the card shows its text 1200 ms after its layout
        p.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        c.pause().stop().destroy();
        // Lets the delayed text step fall due after destroy; the test passes if nothing throws.
        idle(2000);
        assertTrue(p.isDestroyed());
    }

    @Test
    public void sendWithoutFriendAsksToPickOne() {
        card(null).findViewById(R.id.buttonSend).performClick();
        assertEquals("Выберете друга!", alert());
        // Nothing reached the server.
        assertEquals(0, ApiServer.cards().length());
    }

    @Test
    public void sendErrorsShowTheServerMessage() throws Exception {
        friend stranger = new friend();
        // Vika exists on the server but is not among Anna's friends.
        stranger.uid = ApiServer.addUser("+79003334455", "Вика", "Смирнова").getString("uid");
        stranger.name = "Вика";
        card(stranger).findViewById(R.id.buttonSend).performClick();
        toast("Пользователя нет в списке ваших друзей");
        friend contact = new friend();
        contact.name = "Дима";
        // A number the server rejects, so the send fails after the confirmation pop-up.
        contact.phones = "12-34";
        Presents p = card(contact);
        p.findViewById(R.id.buttonSend).performClick();
        idle(50);
        p.findViewById(R.id.btnPopUpOk).performClick();
        toast("Неверный номер телефона получателя");
        // The pop-up stays open after a failed send.
        assertNotNull(p.findViewById(R.id.txtPopUpName));
        assertEquals(0, ApiServer.cards().length());
    }

    @Test
    public void sentCardsPairInRowsAndOpenReadOnly() throws Exception {
        // Three cards are sent: two to Boris and one to the contact's number.
        String send = "id_pic_big=201&id_pic_small=201&id_pic_middle=201&status=0&text=";
        api(anna, "POST", "send_congratulate", send + "a&f_tel=+79002223344");
        api(anna, "POST", "send_congratulate", send + "b&f_tel=+79165554433");
        api(anna, "POST", "send_congratulate", send + "c&f_tel=+79002223344");
        Presents p = open(null);
        list(p, R.id.tf3, Presents.Type.I, 1, true);
        assertEquals(2, p.adapter.getCount());
        assertFalse(p.disableTouch);
        tap(p, 0, true);
        assertEquals("Борис Иванов", text(p.list.getChildAt(0), R.id.text11));
        assertEquals("+79165554433", text(p, R.id.txtCName));
        assertEquals("b", text(p, R.id.text));
        // A sent card hides the send button.
        assertFalse(p.findViewById(R.id.buttonSend).isShown());
    }

    /** The class of the next screen the hub starts. */
    private static String started(appViewActivity hub) {
        await(() -> shadowOf(hub).peekNextStartedActivityForResult() != null);
        return shadowOf(hub).getNextStartedActivityForResult().intent.getComponent().getClassName();
    }

    @Test
    public void tabsAndBackReturnThroughTheHub() {
        // Launching the hub starts giftsActivity straight away, which the first assertion checks.
        appViewActivity hub = launch(appViewActivity.class, new Intent());
        // The screen expected after each round: tabs 0, 1 and 2 lead to gifts, friends and
        // settings, and the back key leads to gifts.
        Class<?>[] to = {giftsActivity.class, friendsActivity.class, SettingsActivity.class, giftsActivity.class};
        assertEquals(to[0].getName(), started(hub));
        for (int i = 0; i < 4; i++) {
            hub.showPresents();
            Presents p = next(hub, Presents.class);
            // The first three rounds tap tab bar child i; the fourth presses back instead.
            if (i < 3)
                ((ViewGroup) p.findViewById(R.id.gTabBar)).getChildAt(i).performClick();
            else
                p.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            back(p);
            assertEquals(to[i].getName(), started(hub));
        }
    }
}
