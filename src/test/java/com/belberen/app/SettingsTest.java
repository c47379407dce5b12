/*
 * Drives SettingsActivity under Robolectric for a signed-in user and checks both what its screens
 * show and what ApiServer records afterwards. Each test starts from settings() or bonus(), which
 * wait until the starting balance of 50 is on screen, so later checks never race the first
 * request. The bonus sub-screens replace one another inside the same activity, and the title and
 * back button tell which one is up. Views are reached by id or, through tap and find, by their
 * visible text, and dialogs are matched by message and dismissed. Balances are checked on screen
 * and on the server so each step's arithmetic can be traced: 50 plus 10 earned, plus 2 bought,
 * minus 3 or 2 given away.
 */
package com.belberen.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.belberen.app.activity.*;
import com.belberen.app.helper.userData;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import apistub.ApiServer;

public class SettingsTest extends AppFlow {
    /**
     * me holds the signed-in user as signIn returned it and is used to read that user's points
     * back from ApiServer; fr holds the friend created by share(). Each test that needs them sets
     * them again.
     */
    JSONObject me, fr;

    /** Settings as the hub opens it, for a signed-in user, once the balance is shown. */
    private SettingsActivity settings() throws Exception {
        me = signIn("+79001112233", "Анна", "Петрова");
        SettingsActivity s = launch(SettingsActivity.class, new Intent(app, SettingsActivity.class));
        // Waiting on the balance text means the screen's first reply has been applied; 50 is the
        // balance the freshly signed-in user has in every test here.
        await(() -> text(s, R.id.bonusText1).equals("50"));
        return s;
    }

    /** Settings with the bonus screen opened from its row. */
    private SettingsActivity bonus() throws Exception {
        SettingsActivity s = settings();
        tap(s, R.string.l2_bonus);
        // The info text comes with the bonus screen's reply, so waiting on it makes sure the
        // sub-screen is loaded before callers click its rows.
        await(() -> text(s, R.id.txtBonusData2).contains("раз в день"));
        return s;
    }

    /**
     * Returns an empty string instead of failing when the id is not in the current layout, which
     * lets await conditions poll views that exist only on some sub-screens.
     */
    private static String text(Activity a, int id) {
        TextView v = a.findViewById(id);
        return v == null ? "" : v.getText().toString();
    }

    private static String title(Activity a) {
        return text(a, R.id.txtActbarTitle);
    }

    /** Clicks the shown view with that text. */
    private static void tap(Activity a, int text) {
        // Searches from the window's decor view, so views inside dialogs are not found; the
        // assertion message is the wanted text, which names the missing row when the lookup fails.
        View v = find(a.getWindow().getDecorView(), a.getString(text));
        assertNotNull(a.getString(text), v);
        v.performClick();
    }

    /**
     * Depth-first search that returns the first view, in child order, that is a shown TextView
     * with exactly that text; Buttons match too since they extend TextView. Hidden views are
     * skipped, so a row of a screen that has been replaced is never clicked. Returns null when
     * nothing matches.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text) && v.isShown())
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = find(((ViewGroup) v).getChildAt(i), text);
                if (r != null) return r;
            }
        return null;
    }

    /** Waits for the app's dialog with that message and closes it. */
    private static void dialog(String msg) {
        // The message goes through String.valueOf so a dialog without a message compares as the
        // text null instead of throwing while the condition is polled.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && msg.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
        ShadowDialog.getLatestDialog().dismiss();
    }

    private static void click(Activity a, int id, int times) {
        // Clicks by id with no visibility check; used on the plus and minus counters, where each
        // click moves the shown count by one.
        for (int i = 0; i < times; i++) a.findViewById(id).performClick();
    }

    @Test
    public void aboutMailRateAndBalance() throws Exception {
        SettingsActivity s = settings();
        // The about text is filled from a reply while still hidden, so its content is awaited
        // first; then each tap on the about row toggles it between shown and hidden.
        TextView about = s.findViewById(R.id.txtAboutData);
        await(() -> about.getText().toString().contains("списки желаемых подарков"));
        assertFalse(about.isShown());
        tap(s, R.string.l2_about);
        assertTrue(about.isShown());
        tap(s, R.string.l2_about);
        assertFalse(about.isShown());

        tap(s, R.string.l2_mail);
        // The mail row starts an ACTION_SENDTO intent with a mailto URI; only the action and
        // scheme are checked.
        Intent mail = shadowOf(s).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // Before checkActivities(true), Robolectric records started intents without resolving
        // them, so the first rate tap yields the market URI for this package.
        tap(s, R.string.l2_rate);
        assertEquals("market://details?id=com.belberen.app", shadowOf(s).getNextStartedActivityForResult().intent.getDataString());
        // From here Robolectric makes startActivity throw when no activity handles the intent, as
        // none does for the market URI, so the second tap must end in the app's errorRate toast
        // instead of a crash.
        shadowOf(app).checkActivities(true);
        tap(s, R.string.l2_rate);
        assertEquals(s.getString(R.string.errorRate), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tabsAndBackKeyReturnToHubWhichOpensTheirScreens() throws Exception {
        signIn("+79001112233", "Анна", "Петрова");
        appViewActivity hub = launch(appViewActivity.class, new Intent(app, appViewActivity.class));
        // The hub starts its first screen by itself at launch; taking that intent off the queue
        // here leaves only the screens opened after Settings for the loop's checks.
        await(() -> shadowOf(hub).getNextStartedActivityForResult() != null);
        // Each pair is the Settings row to tap and the screen the hub must then open; a null row
        // means pressing the back key, which leads to the same screen as the profile row.
        Object[][] tabs = {{R.string.l2_cards, Presents.class}, {R.string.l2_friends, friendsActivity.class},
                {R.string.l2_profile, giftsActivity.class}, {null, giftsActivity.class}};
        for (Object[] t : tabs) {
            // showSettings is called on the hub directly, and next picks up the SettingsActivity
            // it started.
            hub.showSettings();
            SettingsActivity s = next(hub, SettingsActivity.class);
            await(() -> text(s, R.id.bonusText1).equals("50"));
            if (t[0] == null)
                s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            else
                tap(s, (Integer) t[0]);
            // Going back from Settings returns to the hub, which starts the matching screen;
            // getNextStartedActivityForResult removes that intent too, so each round reads only
            // its own.
            back(s);
            assertEquals(((Class<?>) t[1]).getName(),
                    shadowOf(hub).getNextStartedActivityForResult().intent.getComponent().getClassName());
        }
    }

    @Test
    public void signOutStoresPlaceholdersAndMainAsksForRegistration() throws Exception {
        signIn("+79001112233", "Анна", "Петрова");
        // Launches the app as the launcher would and follows main into the hub and the hub into
        // the gifts screen, so the whole chain of results can be checked.
        main start = launch(main.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        appViewActivity hub = next(start, appViewActivity.class);
        giftsActivity gifts = next(hub, giftsActivity.class);
        // The settings label on the gifts screen closes it with a result that makes the hub open
        // Settings.
        gifts.findViewById(R.id.txtBBSettings).performClick();
        back(gifts);
        SettingsActivity s = next(hub, SettingsActivity.class);
        await(() -> text(s, R.id.bonusText1).equals("50"));
        // Signing out sets the result extra res to signout and overwrites the stored user data, so
        // the stored phone becomes the literal text phone rather than the old number.
        tap(s, R.string.l2_signout);
        assertEquals("signout", shadowOf(s).getResultIntent().getStringExtra("res"));
        assertEquals("phone", new userData().readUserData(app).getString("user_phone"));
        back(s);
        // The hub finishes on the signout result, and once it is gone main starts the registration
        // screen instead of the hub.
        assertTrue(hub.isFinishing());
        back(hub);
        next(start, regViewActivity.class);
    }

    @Test
    public void bonusInfoShowsTextAndBalanceAndBackRestoresSettings() throws Exception {
        SettingsActivity s = bonus();
        // The bonus sub-screen sets its own title and shows the balance again in bonusText2,
        // filled by a second reply, hence the wait.
        assertEquals("Бонусы", title(s));
        await(() -> text(s, R.id.bonusText2).equals("50"));
        TextView info = s.findViewById(R.id.txtBonusData2);
        assertFalse(info.isShown());
        // The free-bonus row toggles the info text that bonus() already loaded.
        s.findViewById(R.id.freeBonus).performClick();
        assertTrue(info.isShown());
        // The back button pops the bonus sub-screen; once its views are gone the Settings title
        // returns and the back button hides, and the row can be opened again with the balance
        // reloaded.
        s.findViewById(R.id.btnBack).performClick();
        await(() -> s.findViewById(R.id.txtBonusData2) == null);
        assertEquals(s.getString(R.string.title_activity_settings), title(s));
        assertFalse(s.findViewById(R.id.btnBack).isShown());
        tap(s, R.string.l2_bonus);
        await(() -> text(s, R.id.bonusText2).equals("50"));
    }

    @Test
    public void earnAddsFreePointsOnceADay() throws Exception {
        SettingsActivity s = bonus();
        s.findViewById(R.id.workBonus).performClick();
        // The earn screen shows the balance in bonusText3; 50 there means its reply has arrived.
        await(() -> s.findViewById(R.id.btnGetBonus) != null && text(s, R.id.bonusText3).equals("50"));
        assertEquals("Заработать бонусы", title(s));
        // The first claim of the day adds 10 points on the server, 50 to 60, and confirms with a
        // dialog; a second claim the same day is refused with a toast.
        s.findViewById(R.id.btnGetBonus).performClick();
        dialog("Бонусы успешно добавлены!");
        assertEquals(60, ApiServer.user(me.getString("uid")).getInt("points"));
        s.findViewById(R.id.btnGetBonus).performClick();
        await(() -> "Бесплатные бонусы сегодня уже начислены".equals(ShadowToast.getTextOfLatestToast()));
        // Back on the bonus screen the balance is reloaded, so it shows 60, and reopening the earn
        // screen shows 60 as well.
        s.findViewById(R.id.btnBack).performClick();
        await(() -> s.findViewById(R.id.btnGetBonus) == null && text(s, R.id.bonusText2).equals("60"));
        assertEquals("Бонусы", title(s));
        s.findViewById(R.id.workBonus).performClick();
        await(() -> text(s, R.id.bonusText3).equals("60"));
    }

    @Test
    public void buyOpensPaymentPageAndLeavesOrderUnpaid() throws Exception {
        SettingsActivity s = bonus();
        s.findViewById(R.id.buyBonus).performClick();
        await(() -> s.findViewById(R.id.buttonSend) != null);
        assertEquals("Купить бонусы", title(s));
        // Sending with a zero count is refused by a dialog; three plus clicks and one minus then
        // give 2.
        s.findViewById(R.id.buttonSend).performClick();
        dialog("Введите количество бонусов!");
        click(s, R.id.plus, 3);
        click(s, R.id.minus, 1);
        assertEquals("2", text(s, R.id.bonusTextSend));
        // Sending creates an unpaid order of 2 points on the server and loads its payment page,
        // whose URL ends with /pay/ and the order id.
        s.findViewById(R.id.buttonSend).performClick();
        await(() -> s.findViewById(R.id.webView) != null);
        JSONObject order = ApiServer.orders().getJSONObject(0);
        assertEquals(2, order.getInt("points"));
        assertFalse(order.getBoolean("paid"));
        String url = shadowOf((WebView) s.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(url, url.endsWith("/pay/" + order.getString("id")));
        // Once the order is paid on the server, going back shows 50 plus 2, 52, on the buy screen;
        // the counter keeps its value, so one more plus gives 3.
        assertTrue(ApiServer.markPaid(order.getString("id")));
        s.findViewById(R.id.btnBack).performClick();
        await(() -> s.findViewById(R.id.webView) == null && text(s, R.id.bonusText3).equals("52"));
        assertEquals("Купить бонусы", title(s));
        click(s, R.id.plus, 1);
        assertEquals("3", text(s, R.id.bonusTextSend));
    }

    @Test
    public void leavingBonusScreensBeforeTheirRepliesKeepsSettingsRunning() throws Exception {
        // Each sub-screen is popped right after its requests go out and before replies() is
        // called, so the answers come in for a screen that is gone; the checks show that Settings
        // and the bonus screen stay usable afterwards.
        SettingsActivity s = settings();
        FragmentManager fm = s.getFragmentManager();
        tap(s, R.string.l2_bonus);
        fm.executePendingTransactions(); // the bonus screen asks for its text and balance
        // popBackStackImmediate removes the bonus fragment at once rather than on a later loop
        // turn, so it is gone before replies() runs.
        fm.popBackStackImmediate();
        replies();
        assertEquals(s.getString(R.string.title_activity_settings), title(s));
        tap(s, R.string.l2_bonus);
        await(() -> text(s, R.id.txtBonusData2).contains("раз в день") && text(s, R.id.bonusText2).equals("50"));
        // The statistics and buy rows are checked the same way from the bonus screen, whose title
        // must come back each time.
        for (int row : new int[] {R.id.statistic, R.id.buyBonus}) {
            s.findViewById(row).performClick();
            fm.executePendingTransactions(); // the screen asks for its data and balance
            fm.popBackStackImmediate();
            replies();
            assertEquals("Бонусы", title(s));
        }
        s.findViewById(R.id.buyBonus).performClick();
        await(() -> s.findViewById(R.id.buttonSend) != null && text(s, R.id.bonusText3).equals("50"));
        click(s, R.id.plus, 1);
        // The send goes out and the buy screen is popped before its reply; the payment page is
        // never shown, yet exactly one order is stored on the server.
        s.findViewById(R.id.buttonSend).performClick();
        fm.popBackStackImmediate();
        replies();
        assertNull(s.findViewById(R.id.webView));
        assertEquals(1, ApiServer.orders().length());
        assertEquals("Бонусы", title(s));
    }

    /** A friend registered on the API stand-in whom the user has added. */
    private JSONObject friend() throws Exception {
        // The friend gets an account of their own; the PATCH then puts that phone into the
        // signed-in user's friend list, which the share screen lists.
        JSONObject f = ApiServer.addUser("+79004445566", "Борис", "Иванов");
        api(me, "PATCH", "user/friends", "friends!arr=[{\"sid\":\"+79004445566\",\"name\":\"Боря\"}]");
        return f;
    }

    /** The texts of the list's rows as the adapter shows them. */
    private static List<String> rows(ListView list) {
        List<String> r = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built from the adapter rather than taken from the ListView's children,
            // so rows off screen count too; section headers are plain TextViews and data rows are
            // joined as count|status, an empty status leaving a trailing bar.
            View v = list.getAdapter().getView(i, null, list);
            r.add(v instanceof TextView ? ((TextView) v).getText().toString()
                    : text(v, R.id.count) + "|" + text(v, R.id.status));
        }
        return r;
    }

    private static String text(View v, int id) {
        // Unlike the Activity overload, this one throws if the id is missing from the row.
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void statisticsListsAddedPaidNotPaidAndSharedPoints() throws Exception {
        SettingsActivity s = bonus();
        JSONObject f = friend();
        // Sets up one row per section: a paid order of 5, an unpaid order of 7 and 3 points given
        // to the friend, besides the 50 for actions.
        String paid = api(me, "POST", "bonus_buy", "points=5").getString("order_id");
        String unpaid = api(me, "POST", "bonus_buy", "points=7").getString("order_id");
        api(me, "POST", "share_bonuses", "points=3&fid=" + f.getString("uid"));
        assertTrue(ApiServer.markPaid(paid));
        s.findViewById(R.id.statistic).performClick();
        await(() -> s.findViewById(R.id.listStatistic) != null
                && ((ListView) s.findViewById(R.id.listStatistic)).getAdapter() != null);
        assertEquals("Статистика", title(s));
        // Paid amounts carry a plus sign, unpaid ones none and shared points a minus; the balance
        // is 50 plus 5 minus 3, which is 52.
        assertEquals(List.of("Бонусы за действия", "+ 50|", "Оплаченные заказы", "+ 5|Оплачено",
                "Неоплаченные заказы", "7|Не оплачено", "Отданные бонусы", "- 3|"),
                rows(s.findViewById(R.id.listStatistic)));
        await(() -> text(s, R.id.bonusText3).equals("52"));
        // The second order is paid only after the list is shown, so the bonus screen's reload
        // after back reads 52 plus 7, which is 59.
        assertTrue(ApiServer.markPaid(unpaid));
        s.findViewById(R.id.btnBack).performClick();
        await(() -> s.findViewById(R.id.listStatistic) == null && text(s, R.id.bonusText2).equals("59"));
        assertEquals("Бонусы", title(s));
    }

    /** The share screen from the bonus screen, with its friend list opened from the search box. */
    private SettingsActivity share() throws Exception {
        // The phone-book contact is set before the share screen opens, so it can appear in its
        // friend list next to the registered friend.
        phoneBook("Вера Смирнова=+7 900 777-88-99");
        SettingsActivity s = bonus();
        fr = friend();
        s.findViewById(R.id.changeBonus).performClick();
        await(() -> s.findViewById(R.id.friends_search4) != null && text(s, R.id.bonusText3).equals("50"));
        assertEquals("Поделиться бонусами", title(s));
        return s;
    }

    /** Opens the friend list and picks the row with that name. */
    private static void pick(SettingsActivity s, String name) {
        View search = s.findViewById(R.id.friends_search4);
        search.requestFocus();
        shadowOf(s).setCurrentFocus(search); // ShadowActivity answers getCurrentFocus from this
        ListView list = s.findViewById(R.id.list4);
        // The list is opened by focusing the search box; four rows are awaited, and only rows with
        // a txtCName are compared, so other rows are passed over.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (v.findViewById(R.id.txtCName) != null && text(v, R.id.txtCName).trim().equals(name))
                v.performClick();
        }
        // After a pick the screen's own txtCName shows the chosen name and the list is hidden
        // again.
        assertEquals(name, text(s, R.id.txtCName).trim());
        assertFalse(list.isShown());
    }

    @Test
    public void shareGivesPointsToFriend() throws Exception {
        SettingsActivity s = share();
        pick(s, "Борис Иванов");
        // Two plus clicks move 2 points: the user goes from 50 to 48 and the friend gains 2,
        // ending at 52, and the screen's balance follows.
        click(s, R.id.plus, 2);
        s.findViewById(R.id.buttonSend).performClick();
        dialog("Бонусы успешно переведены!");
        assertEquals(48, ApiServer.user(me.getString("uid")).getInt("points"));
        assertEquals(52, ApiServer.user(fr.getString("uid")).getInt("points"));
        await(() -> text(s, R.id.bonusText3).equals("48"));
    }

    @Test
    public void shareRefusesBadCountNoFriendAndUnregisteredFriend() throws Exception {
        SettingsActivity s = share();
        // Each refusal is a dialog that is dismissed before the next try: a zero count, then no
        // friend picked, then a phone-book contact who is not registered; the balance stays 50
        // throughout.
        s.findViewById(R.id.buttonSend).performClick();
        dialog("Неверное количество бонусов!");
        click(s, R.id.plus, 1);
        s.findViewById(R.id.buttonSend).performClick();
        dialog("Выберете друга!");
        pick(s, "Вера Смирнова");
        s.findViewById(R.id.buttonSend).performClick();
        dialog("Ваш друг должен быть зарегестрирован в VOLO!");
        assertEquals(50, ApiServer.user(me.getString("uid")).getInt("points"));
    }
}
