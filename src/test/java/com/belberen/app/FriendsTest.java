/*
 * Drives the friends screens end to end against ApiServer: the list of friends and phone-book
 * contacts, a friend's gift list, a gift's detail with reserve and unreserve, contact invites and
 * sign-out. The setup signs in one user, registers one friend with a status, a birthday today and
 * one catalogue gift, and adds two phone-book contacts. Navigation always passes through the hub:
 * a helper clicks a control, calls back on the current screen, then takes the next activity the
 * hub started. So friends, friendList and gift must run in that order to reach a gift's detail.
 * text and row search the whole view tree and climb to the list row.
 */
package com.belberen.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belberen.app.activity.*;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import apistub.ApiServer;

/** A tall screen, so every row of the short lists is laid out. */
@Config(qualifiers = "h1500dp")
public class FriendsTest extends AppFlow {
    /**
     * me is the signed-in user, fr the registered friend; both are used for api calls and to look
     * up ApiServer records.
     */
    JSONObject me, fr;

    @Before
    public void twoFriends() throws Exception {
        // Вера has two numbers and Гена one in 8-prefixed form; the invite tests depend on both.
        phoneBook("Вера=+7 900 777-88-99,+7 900 777-00-11", "Гена=8 900 555-44-33");
        me = signIn("+79001112233", "Анна", "Петрова");
        fr = ApiServer.addUser("+79004445566", "Борис", "Иванов");
        // The friend is stored under the name "Боря", but the screens below find him by his
        // profile name.
        api(me, "PATCH", "user/friends", "type=phone&friends!arr=[{\"sid\":\"+79004445566\",\"name\":\"Боря\"}]");
        // bd is the current time in seconds, so the birthday is today: the friends screen shows
        // R.string.today and the friend's list shows txtHappyBD.
        api(fr, "PATCH", "user/profile", "status=Люблю книги&bd=" + System.currentTimeMillis() / 1000);
        // Gift 111 goes into the friend's first category; it is the gift the tests later open as
        // "Мастер и Маргарита".
        api(fr, "POST", "user/gift", "cid=" + cid() + "&gid=111&priority=4");
    }

    /** The view showing exactly that text, or null. */
    static TextView text(View v, String s) {
        // Depth-first in child order; the first exact match wins, and a view that is not a
        // ViewGroup ends the loop at once.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(s)) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = text(((ViewGroup) v).getChildAt(i), s);
            if (t != null) return t;
        }
        return null;
    }

    /** Clicks the list row that holds the view and returns the row. */
    static View row(View v) {
        while (!(v.getParent() instanceof android.widget.AdapterView)) v = (View) v.getParent();
        // The climb stops only when the parent is an AdapterView, so the view must sit inside one;
        // the clicked view is then the row itself.
        v.performClick();
        return v;
    }

    static View root(android.app.Activity a) {
        return a.getWindow().getDecorView();
    }

    appViewActivity hub;

    friendsActivity friends() {
        hub = launch(appViewActivity.class, new Intent(app, appViewActivity.class));
        // The hub first opens the gifts screen, and its txtBBFriends control leads on to the
        // friends screen once gifts is backed out of.
        giftsActivity gifts = next(hub, giftsActivity.class);
        gifts.findViewById(R.id.txtBBFriends).performClick();
        back(gifts);
        friendsActivity f = next(hub, friendsActivity.class);
        // A contact name showing means the phone-book part of the list is loaded too.
        await(() -> text(root(f), "Вера") != null);
        return f;
    }

    friend_giftsActivity friendList() {
        friendsActivity f = friends();
        row(text(root(f), "Борис Иванов"));
        back(f);
        return next(hub, friend_giftsActivity.class);
    }

    friend_giftDesc gift(friend_giftsActivity list, String name) {
        await(() -> text(root(list), name) != null);
        ((View) text(root(list), name).getParent()).performClick();
        back(list);
        return next(hub, friend_giftDesc.class);
    }

    /** The friend's first category on the stand-in. */
    JSONObject cat() throws Exception {
        return ApiServer.user(fr.getString("uid")).getJSONArray("cats").getJSONObject(0);
    }

    String cid() throws Exception {
        return cat().getString("cid");
    }

    String reserver() throws Exception {
        // optString gives "" when no reserv is stored, which the unreserve check below relies on.
        return cat().getJSONArray("gifts").getJSONObject(0).optString("reserv");
    }

    @Test
    public void friendsScreenListsFriendsAndContactsAndOpensAFriend() throws Exception {
        friendsActivity f = friends();
        View v = root(f);
        // "Б" is the section header above the friend's row.
        assertNotNull(text(v, "Б"));
        // A contact's numbers are joined with ", " on one line.
        assertNotNull(text(v, "+7 900 777-88-99, +7 900 777-00-11"));
        assertNotNull(text(v, "Люблю книги"));
        // The birthday set to today in the setup shows the today label.
        assertTrue(text(v, app.getString(R.string.today)).isShown());
        row(text(v, "Борис Иванов"));
        back(f);
        friend_giftsActivity list = next(hub, friend_giftsActivity.class);
        await(() -> text(root(list), "Мастер и Маргарита") != null);
        assertEquals("Борис Иванов", ((TextView) list.findViewById(R.id.txtGNameF)).getText().toString());
    }

    @Test
    public void daysToBirthdayCountTheCurrentYear() throws Exception {
        // born on 10 March of a leap year
        JSONObject gl = ApiServer.addUser("+79003332211", "Галя", "Орлова");
        api(me, "PATCH", "user/friends", "friends!arr=[{\"sid\":\"+79003332211\"}]");
        // Noon in the default zone keeps the date on 10 March when the seconds are read back in
        // that zone.
        api(gl, "PATCH", "user/profile", "bd=" + LocalDate.of(2000, 3, 10).atTime(12, 0).atZone(ZoneId.systemDefault()).toEpochSecond());
        LocalDate today = LocalDate.now(), next = LocalDate.of(today.getYear(), 3, 10);
        // If 10 March has already passed this year the next one is a year on; for example, 12
        // March gives next year's 10 March.
        if (next.isBefore(today)) next = next.plusYears(1);
        long days = ChronoUnit.DAYS.between(today, next);
        View v = text(root(friends()), "Галя Орлова");
        while (!(v.getParent() instanceof android.widget.AdapterView)) v = (View) v.getParent();
        String shown = ((TextView) v.findViewById(R.id.textViewDaysBirthday)).getText().toString();
        // The shown text starts with the day count, or with the today label when the count is 0.
        assertEquals(days == 0 ? app.getString(R.string.today) : "" + days, shown.split(" ")[0]);
    }

    @Test
    public void contactToolbarCongratulates() throws Exception {
        friendsActivity f = friends();
        // Tapping a contact row shows its toolbar; doSomething1 opens Presents for that contact.
        View bar = row(text(root(f), "Вера")).findViewById(R.id.toolbar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        bar.findViewById(R.id.doSomething1).performClick();
        back(f);
        assertEquals("Вера", next(hub, Presents.class).item.friend.name);
    }

    @Test
    public void contactInvitedByChosenNumber() throws Exception {
        friendsActivity f = friends();
        row(text(root(f), "Вера")).findViewById(R.id.doSomething2).performClick();
        await(() -> f.findViewById(R.id.btnPopUpOk) != null);
        // The pop-up names the contact with all of its numbers on the next line.
        assertNotNull(text(root(f), "Вера\n+7 900 777-88-99, +7 900 777-00-11"));
        f.findViewById(R.id.btnPopUpOk).performClick();
        // Item 1 is Вера's second number, which is sent an SMS and stored as a sid with its spaces
        // and dashes removed.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        await(() -> app.getString(R.string.txtaddFriendsReq).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("smsto:+79007770011", shadowOf(f).getNextStartedActivityForResult().intent.getDataString());
        assertTrue(ApiServer.user(me.getString("uid")).getJSONArray("friends").toString().contains("+79007770011"));
    }

    @Test
    public void inviteAsksForTheNumberOnlyWhenSeveral() throws Exception {
        friendsActivity f = friends();
        row(text(root(f), "Вера")).findViewById(R.id.doSomething2).performClick();
        await(() -> f.findViewById(R.id.btnPopUpOk) != null);
        f.findViewById(R.id.btnPopUpOk).performClick();
        // Item 2 is neither of Вера's numbers; the check at the end shows neither was stored.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        row(text(root(f), "Гена")).findViewById(R.id.doSomething2).performClick();
        await(() -> f.findViewById(R.id.btnPopUpOk) != null);
        // Гена has one number, so no choice dialog follows; "8 900 555-44-33" is used as
        // "89005554433" with no +7 added.
        f.findViewById(R.id.btnPopUpOk).performClick();
        await(() -> app.getString(R.string.txtaddFriendsReq).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("smsto:89005554433", shadowOf(f).getNextStartedActivityForResult().intent.getDataString());
        String sids = ApiServer.user(me.getString("uid")).getJSONArray("friends").toString();
        assertTrue(sids.contains("89005554433"));
        assertFalse(sids.contains("+7900777"));
    }

    @Test
    public void notYetRegisteredFriendShowsToast() throws Exception {
        // No user is registered under this sid, so tapping the friend only shows a toast.
        api(me, "PATCH", "user/friends", "friends!arr=[{\"sid\":\"+79009990000\",\"name\":\"Глеб\"}]");
        friendsActivity f = friends();
        row(text(root(f), "Глеб"));
        assertEquals("Друг еще не зарегистрировался", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void friendListShowsProfileCardsAndReminds() throws Exception {
        // A congratulation sent beforehand, so the friend's list has a card from me to show.
        api(me, "POST", "send_congratulate", "id_pic_big=101&f_tel=+79004445566");
        friend_giftsActivity list = friendList();
        await(() -> text(root(list), "Мастер и Маргарита") != null);
        assertEquals("Люблю книги", ((TextView) list.findViewById(R.id.txtGStatusF)).getText().toString());
        // The birthday is today, so the countdown line holds txtHappyBD instead of a number.
        assertEquals(app.getString(R.string.txtHappyBD), ((TextView) list.findViewById(R.id.txtGBDDDataF)).getText().toString());
        assertNotNull(text(root(list), "Простые (до 3000 р.)"));
        assertNotNull(text(root(list), "Анна"));
        remind(list);
        ((View) text(root(list), "Поздравить").getParent()).performClick();
        back(list);
        assertEquals("Борис Иванов", next(hub, Presents.class).item.friend.name);
    }

    void remind(friend_giftsActivity list) throws Exception {
        list.findViewById(R.id.buttonSend).performClick();
        // The dialog may already exist with another message, so the wait checks the message as
        // well.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Уведомление успешно отправлено!".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // The reminder reaches the friend as a push whose text contains "напоминает".
        assertTrue(ApiServer.user(fr.getString("uid")).getJSONArray("pushes").toString().contains("напоминает"));
    }

    @Test
    public void friendGiftBoughtReservedAndUnreserved() throws Exception {
        friend_giftDesc d = gift(friendList(), "Мастер и Маргарита");
        // A gift nobody has reserved offers lblReserve.
        assertEquals(app.getString(R.string.lblReserve), ((TextView) d.findViewById(R.id.txtButton)).getText().toString());
        d.findViewById(R.id.frmBuyF).performClick();
        // The buy control starts another activity for a result, carrying the gift's gid 111.
        Intent buy = shadowOf(d).getNextStartedActivityForResult().intent;
        assertEquals(ozonActivity.class.getName(), buy.getComponent().getClassName());
        assertEquals("111", buy.getStringExtra("gid"));
        d.findViewById(R.id.btnAddGiftF).performClick();
        // with a request still under way, the reserve queues behind it and the screen goes on
        CountDownLatch underWay = new CountDownLatch(1);
        boolean[] heldUp = {false};
        AsyncTask<Void, Void, Void> earlier = new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... none) {
                try {
                    // Waits for the latch for up to ten seconds; timing out or being interrupted
                    // marks heldUp.
                    heldUp[0] = !underWay.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    heldUp[0] = true;
                }
                return null;
            }
        }.execute();
        // back(d) runs while earlier is blocked and the latch is released only after it, so heldUp
        // stays false only if back(d) returned without waiting for earlier.
        back(d);
        underWay.countDown();
        // The bound makes a stuck task fail the test instead of hanging it.
        earlier.get(20, TimeUnit.SECONDS);
        assertFalse(heldUp[0]);
        friend_giftsActivity list = next(hub, friend_giftsActivity.class);
        assertEquals(app.getString(R.string.txtReserved), ShadowToast.getTextOfLatestToast());
        // The gift's reserv now holds my uid.
        assertEquals(me.getString("uid"), reserver());
        remind(list);
        d = gift(list, "Мастер и Маргарита");
        assertEquals("Отменить резерв", ((TextView) d.findViewById(R.id.txtButton)).getText().toString());
        assertEquals("Анна Петрова", ((TextView) d.findViewById(R.id.txtRUserName)).getText().toString());
        d.findViewById(R.id.btnAddGiftF).performClick();
        back(d);
        next(hub, friend_giftsActivity.class);
        assertEquals(app.getString(R.string.txtUnReserved), ShadowToast.getTextOfLatestToast());
        // After unreserving, reserv is gone or empty, so optString gives "".
        assertEquals("", reserver());
    }

    @Test
    public void giftTakenMeanwhileIsRefusedAndShowsWhoHasIt() throws Exception {
        JSONObject cl = ApiServer.addUser("+79007776655", "Клара", "Сидорова");
        api(cl, "PATCH", "user/friends", "friends!arr=[{\"sid\":\"+79004445566\"}]");
        friend_giftDesc d = gift(friendList(), "Мастер и Маргарита");
        // The other user reserves the gift after the detail screen has opened, so d still shows it
        // as free.
        api(cl, "POST", "friend/" + fr.getString("uid") + "/" + cid() + "/gift/111/reserv", "empty");
        d.findViewById(R.id.btnAddGiftF).performClick();
        back(d);
        friend_giftsActivity list = next(hub, friend_giftsActivity.class);
        assertEquals("Этот подарок уже зарезервирован другим пользователем", ShadowToast.getTextOfLatestToast());
        d = gift(list, "Мастер и Маргарита");
        assertEquals("Клара Сидорова", ((TextView) d.findViewById(R.id.txtRUserName)).getText().toString());
        // Reopened, the detail names the other reserver and hides the reserve button.
        assertFalse(d.findViewById(R.id.btnAddGiftF).isShown());
    }

    @Test
    public void friendsOwnGiftOpensAndIsReserved() throws Exception {
        // A gift the friend creates lands in the category's user_gifts, not in gifts; mp 1500 is
        // shown as "1500 руб.".
        api(fr, "POST", "user/gift/new", "cid=" + cid() + "&name=Шарф&mp=1500");
        friend_giftDesc d = gift(friendList(), "Шарф");
        assertEquals("1500 руб.", ((TextView) d.findViewById(R.id.txtPriceF)).getText().toString());
        d.findViewById(R.id.btnAddGiftF).performClick();
        back(d);
        next(hub, friend_giftsActivity.class);
        assertEquals(me.getString("uid"), cat().getJSONArray("user_gifts").getJSONObject(0).optString("reserv"));
    }

    /** The friend's list as the hub opens it from the friend's profile, with its "bd" as given (null: none). */
    Intent friendList(Object bd) throws Exception {
        JSONObject data = api(me, "GET", "friend/" + fr.getString("uid") + "?lang=ru", "");
        // bd is always removed first; a null argument leaves it out, while JSONObject.NULL puts a
        // JSON null.
        data.getJSONObject("user").remove("bd");
        if (bd != null) data.getJSONObject("user").put("bd", bd);
        return new Intent(app, friend_giftsActivity.class).putExtra("data", data.toString());
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void birthdayLinesOfTheFriendsList() throws Exception {
        // the last day of a birth year whose length differs from this year's
        Calendar bd = Calendar.getInstance();
        // 31 December 2000 is day 366 of its year and 31 December of a non-leap year is day 365,
        // so the expected count goes by month and day only.
        bd.set(LocalDate.now().isLeapYear() ? 2001 : 2000, Calendar.DECEMBER, 31);
        // Days from today to this year's 31 December; on that day itself the count is 0 and
        // txtHappyBD is expected.
        long days = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.now().withMonth(12).withDayOfMonth(31));
        // The birthday is passed as a string of seconds.
        friend_giftsActivity list = launch(friend_giftsActivity.class, friendList("" + bd.getTimeInMillis() / 1000));
        assertEquals(days == 0 ? app.getString(R.string.txtHappyBD) : "" + days, text(list, R.id.txtGBDDDataF));
        // a JSON null or no birthday at all: no date lines, and the friend's picture still shows
        api(fr, "PATCH", "user/profile", "f_img=" + Base64.getEncoder().withoutPadding().encodeToString("photo".getBytes()));
        for (Object none : new Object[] {JSONObject.NULL, null}) {
            friend_giftsActivity l = launch(friend_giftsActivity.class, friendList(none));
            // Both date lines must be empty; concatenating checks them in one assert.
            assertEquals("", text(l, R.id.txtGBDDataF) + text(l, R.id.txtGBDDDataF));
            await(() -> ((ImageView) l.findViewById(R.id.imgProfilePictF)).getDrawable() instanceof BitmapDrawable);
        }
    }

    @Test
    public void recreatedFriendsListHoldsOneGiftList() throws Exception {
        friend_giftsActivity list = Robolectric.buildActivity(friend_giftsActivity.class, friendList(null)).setup().recreate().get();
        // Recreation must leave one fragment, not one from each creation.
        assertEquals(1, list.getSupportFragmentManager().getFragments().size());
        await(() -> text(root(list), "Мастер и Маргарита") != null);
    }

    @Test
    public void signOutClearsFriendsCache() throws Exception {
        friendsActivity f = friends();
        // The Back key is sent to the friends screen before leaving it for settings.
        f.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        back(f);
        SettingsActivity set = next(hub, SettingsActivity.class);
        text(root(set), app.getString(R.string.l2_signout)).performClick();
        back(set);
        // Signing out finishes the hub.
        assertTrue(hub.isFinishing());
        signIn("+79004445566", "Борис", "Иванов");
        // Signed in as the friend himself, his own name must not appear; it could only come from
        // the previous user's cached list.
        assertNull(text(root(friends()), "Борис Иванов"));
    }
}
