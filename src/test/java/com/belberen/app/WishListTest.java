/*
 * Drives the wish-list screens end to end against ApiServer. Each test signs a user in, puts data
 * on the server with api or reads it back with ApiServer.user, launches the hub and taps through
 * the gift list it opens as a user would. Views are found by their visible text with find, at and
 * in; the last two wait until that text appears. When a screen opens another, the test calls back
 * on the current activity and then next on the hub to get the new one. The fields hub and me carry
 * the current hub and the signed-in user between a test's steps, so list, cat and the tests need
 * open or signIn to have set them first.
 */
package com.belberen.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.belberen.app.activity.*;
import com.belberen.app.helper.VersionServer;
import com.belberen.app.helper.userData;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;

import apistub.ApiServer;

/** Issue 7: my wish list (giftsActivity, giftsListFragment, giftDesc, categories, own gifts), pushes. */
@Config(qualifiers = "h2000dp")
public class WishListTest extends AppFlow {
    /**
     * Replaced by every list and listIntent call; tests pass it to next, so it must be the latest
     * hub for the screens it opens to be found.
     */
    appViewActivity hub;
    /**
     * The record signIn returned; its "uid" is how cat and ApiServer.user find the user on the
     * server, so cat throws until a test has set it.
     */
    JSONObject me;

    static View find(View v, String text) {
        // Only a whole-text match counts, so "часы" does not match a tile labelled "Умные часы".
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        // The instanceof check sits in the loop condition, so a plain View or a null ends the
        // search at once and yields null instead of throwing.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    static View at(Activity a, String text) {
        // await takes a condition rather than a result, so the view is looked up once more after
        // the condition holds.
        await(() -> find(a.getWindow().getDecorView(), text) != null);
        return find(a.getWindow().getDecorView(), text);
    }

    /** The n-th row of gift tiles in the list. */
    static View row(giftsActivity g, int n) {
        ViewGroup l = g.findViewById(R.id.giftsList);
        for (int i = 0; i < l.getChildCount(); i++)
            if (l.getChildAt(i) instanceof HorizontalScrollView && n-- == 0) return l.getChildAt(i);
        return null;
    }

    static View in(giftsActivity g, int n, String text) {
        // The text must be inside that row; the same text in another row does not satisfy the
        // wait.
        await(() -> row(g, n) != null && find(row(g, n), text) != null);
        return find(row(g, n), text);
    }

    static void tap(View v) {
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void ok() {
        // Takes the most recent AlertDialog Robolectric recorded; when several may be open, tests
        // pick one by text with ok(shown(...)).
        ok(ShadowAlertDialog.getLatestAlertDialog());
    }

    static void ok(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> true);
    }

    static void backKey(Activity a) {
        // onKeyDown is called directly with a single ACTION_DOWN event, so it runs the activity's
        // own key handling rather than the system back-press path.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    JSONObject cat(int i) throws Exception {
        // Reads the server's current copy of the user, so it shows what the app sent, not what the
        // screen displays; a new user already has categories 0 to 2, and several tests work in
        // category 2.
        return ApiServer.user(me.getString("uid")).getJSONArray("cats").getJSONObject(i);
    }

    giftsActivity list() {
        // Each call launches a new hub and replaces the field; the earlier hub is not finished
        // here.
        hub = launch(appViewActivity.class, new Intent(app, appViewActivity.class));
        return next(hub, giftsActivity.class);
    }

    giftsActivity open() throws Exception {
        me = signIn("+79001112233", "Анна", "Петрова");
        return list();
    }

    /** The camera of the photo dialog hands back a picture file of that name. */
    static void camera(Activity a, String name) throws Exception {
        // The picture is written before the dialog is used, into the root of external storage
        // under the given name, so the file already exists when the app handles the camera result.
        File f = new File(Environment.getExternalStorageDirectory(), name);
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        // Item 0 of the photo dialog is the camera; the gallery test uses item 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The result carries no data Intent, so the app has to find the picture by its file name,
        // not from the result.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
    }

    @Test
    public void listShowsProfileCategoriesAndStars() throws Exception {
        me = signIn("+79001112233", "Анна", "Петрова");
        String cid = cat(2).getString("cid");
        api(me, "PATCH", "user/profile", "status=Люблю книги");
        // The info field is sent as a single space, and the two gifts go into the same category
        // with priorities 2 and 5.
        api(me, "POST", "user/gift", "cid=" + cid + "&gid=211&info= &priority=2");
        api(me, "POST", "user/gift", "cid=" + cid + "&gid=221&info= &priority=5");
        giftsActivity g = list();
        assertEquals("Анна Петрова", text(g, R.id.txtGName));
        assertEquals("Люблю книги", text(g, R.id.txtGStatus));
        assertTrue(text(g, R.id.txtGBDData).contains("1990"));
        assertFalse(text(g, R.id.txtGBDDData).isEmpty());
        // INVISIBLE rather than GONE: the empty-list frame is hidden but still takes its space.
        assertEquals(View.INVISIBLE, g.findViewById(R.id.frmNoGifts).getVisibility());
        // The label sits one level inside its tile, so its grandparent is the row whose children
        // are the tiles in order.
        ViewGroup tiles = (ViewGroup) ((ViewGroup) in(g, 0, "Умные часы").getParent().getParent());
        assertEquals("Умные часы", ((TextView) tiles.getChildAt(0).findViewById(R.id.txtGiftLabel)).getText().toString());
        // The priority-5 gift comes first even though it was added second, so tiles in a row are
        // ordered by priority, highest first.
        assertEquals("5", ((TextView) tiles.getChildAt(0).findViewById(R.id.starText)).getText().toString());
        assertEquals("2", ((TextView) tiles.getChildAt(1).findViewById(R.id.starText)).getText().toString());
        assertNotNull(find(g.findViewById(R.id.giftsList), "Добавить категорию"));
    }

    @Test
    public void catalogueLevelsLeadToDescriptionAndBack() throws Exception {
        giftsActivity g = open();
        tap(at(g, "Дарить"));
        in(g, 0, "Гаджеты");
        // a short search is not sent and leaves the levels as they are
        EditText search = g.findViewById(R.id.txtSearchGifts);
        search.setText("ча");
        // Action 3 is EditorInfo.IME_ACTION_SEARCH; "ча" has two letters, so the query is refused
        // with a toast and the rows stay as they were.
        search.onEditorAction(3);
        assertEquals("Длина текста меньше 3 букв", ShadowToast.getTextOfLatestToast());
        // Rows 0, 1 and 2 are successive catalogue levels; tapping the gift in the deepest row
        // opens its description.
        tap(in(g, 0, "Гаджеты"));
        tap(in(g, 1, "Умные часы"));
        tap(in(g, 2, "Умные часы"));
        back(g);
        giftDesc d = next(hub, giftDesc.class);
        assertEquals("Умные часы", text(d, R.id.txtGiftDescName));
        assertEquals("24900 руб.", text(d, R.id.txtPrice));
        // The key press and then back return to the list, which must still show all three levels
        // it had before the description opened.
        backKey(d);
        back(d);
        in(next(hub, giftsActivity.class), 2, "Умные часы");
    }

    @Test
    public void categoryWithoutCatalogueGiftsOffersItsOwnGift() throws Exception {
        me = signIn("+79001112233", "Анна", "Петрова");
        // A category whose tag has no catalogue gifts, so its first row offers only the own-gift
        // tile.
        api(me, "POST", "user/category", "name=Коллекция&tag!arr=[\"stamps\"]");
        giftsActivity g = list();
        tap(at(g, "Коллекция"));
        tap(in(g, 0, "Свой подарок"));
        back(g);
        // The own-gift screen is told it was opened from level "1", the first row.
        assertEquals("1", next(hub, createGiftActivity.class).getIntent().getStringExtra("level"));
    }

    @Test
    public void searchInCategory() throws Exception {
        giftsActivity g = open();
        tap(at(g, "Дарить"));
        in(g, 0, "Гаджеты");
        EditText search = g.findViewById(R.id.txtSearchGifts);
        search.setText("умные часы");
        search.onEditorAction(3);
        in(g, 0, "Умные часы");
        // Closing the search brings back the category row in place of the results.
        g.findViewById(R.id.btnCloseSearch).performClick();
        in(g, 0, "Гаджеты");
    }

    @Test
    public void descriptionAddsWithNoteAndStarThenRemoves() throws Exception {
        giftsActivity g = open();
        tap(at(g, "Дарить"));
        in(g, 0, "Гаджеты");
        EditText search = g.findViewById(R.id.txtSearchGifts);
        search.setText("часы");
        search.onEditorAction(3);
        tap(in(g, 0, "Умные часы"));
        back(g);
        giftDesc d = next(hub, giftDesc.class);
        ((EditText) d.findViewById(R.id.txtAddedDesc)).setText("Чёрные & priority=1+1");
        // Star buttons map to priority index + 1: btnStar3 gives 4 here, and btnStar4 gives 5 in
        // the star test below.
        d.findViewById(R.id.btnStar3).performClick();
        d.findViewById(R.id.btn_text).performClick();
        back(d);
        g = next(hub, giftsActivity.class);
        JSONObject gift = cat(2).getJSONArray("gifts").getJSONObject(0);
        assertEquals("221 | Чёрные & priority=1+1 | 4", gift.get("gid") + " | " + gift.get("info") + " | " + gift.get("priority"));
        tap(in(g, 0, "Умные часы"));
        back(g);
        d = next(hub, giftDesc.class);
        assertEquals("Чёрные & priority=1+1", text(d, R.id.txtDescTxt));
        // For a gift already on the list the same button removes it after the confirm dialog,
        // leaving category 2 with no gifts.
        d.findViewById(R.id.btn_text).performClick();
        ok();
        back(d);
        next(hub, giftsActivity.class);
        assertEquals(0, cat(2).getJSONArray("gifts").length());
    }

    @Test
    public void createAndDeleteCategory() throws Exception {
        giftsActivity g = open();
        tap(at(g, "Добавить категорию"));
        back(g);
        addCategoryActivity a = next(hub, addCategoryActivity.class);
        ((EditText) a.findViewById(R.id.txtCName)).setText("Свадьба & дача = 1+1");
        ((android.widget.Switch) a.findViewById(R.id.switch2)).setChecked(true);
        a.findViewById(R.id.btnCreateItem).performClick();
        back(a);
        g = next(hub, giftsActivity.class);
        // The new category is index 3, after the three a new user starts with; deleting it brings
        // the count back to 3.
        assertEquals("Свадьба & дача = 1+1 [\"middle\"]", cat(3).get("label") + " " + cat(3).get("tag"));
        // The delete button is looked up in the label's parent, so it belongs to that category's
        // header and not another's.
        tap(((View) at(g, "Свадьба & дача = 1+1").getParent()).findViewById(R.id.btnDellCategory));
        ok();
        back(g);
        next(hub, giftsActivity.class);
        assertEquals(3, ApiServer.user(me.getString("uid")).getJSONArray("cats").length());
    }

    @Test
    public void ownGiftWithPhotoIsCreatedAndRemoved() throws Exception {
        giftsActivity g = open();
        tap(at(g, "Дарить"));
        tap(in(g, 0, "Свой подарок"));
        back(g);
        createGiftActivity c = next(hub, createGiftActivity.class);
        tap(at(c, c.getString(R.string.txtAddPhoto)));
        camera(c, "volo_user_gift.jpg");
        ((EditText) c.findViewById(R.id.txtGiftNameA)).setText("Плед & шарф = 1+1");
        ((EditText) c.findViewById(R.id.txtDescNewA)).setText("Шерсть=100% & кашемир");
        ((EditText) c.findViewById(R.id.txtPriceNewA)).setText("5000");
        // The name and description again carry &, = and % to check encoding, and the price is
        // stored in the field "mp".
        tap(at(c, c.getString(R.string.lblCreate)));
        back(c);
        g = next(hub, giftsActivity.class);
        JSONObject own = cat(2).getJSONArray("user_gifts").getJSONObject(0);
        assertEquals("Плед & шарф = 1+1 | Шерсть=100% & кашемир | 5000", own.get("name") + " | " + own.get("desc") + " | " + own.get("mp"));
        // "img" is present because the camera picture from above was sent along with the gift.
        assertTrue(own.has("img"));
        tap(at(g, "Плед & шарф = 1+1"));
        back(g);
        giftDesc d = next(hub, giftDesc.class);
        assertEquals("5000 руб.", text(d, R.id.txtPrice));
        // The price line for an own gift must be visible as well as filled in.
        assertTrue(d.findViewById(R.id.txtPrice).isShown());
        d.findViewById(R.id.btn_text).performClick();
        ok();
        back(d);
        next(hub, giftsActivity.class);
        assertEquals(0, cat(2).getJSONArray("user_gifts").length());
    }

    /** The gallery of the device, whose pictures have no file path. */
    public static class Gallery extends android.content.ContentProvider {
        public boolean onCreate() {
            return true;
        }

        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            android.database.MatrixCursor c = new android.database.MatrixCursor(projection);
            c.addRow(new Object[] {null});
            return c;
        }

        public String getType(android.net.Uri uri) {
            return null;
        }

        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            return null;
        }

        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void photoThatCannotBeReadLeavesTheOwnGiftWithoutOne() throws Exception {
        // what isn't a picture file decodes to null, as on a device
        org.robolectric.shadows.ShadowBitmapFactory.setAllowInvalidImageData(false);
        giftsActivity g = open();
        tap(at(g, "Дарить"));
        tap(in(g, 0, "Свой подарок"));
        back(g);
        createGiftActivity c = next(hub, createGiftActivity.class);
        // the camera hands back no picture: the storage folder is missing, then empty
        File storage = Environment.getExternalStorageDirectory();
        // First the storage folder is removed with its files, so the first camera result finds no
        // folder; mkdirs at the end of the first pass makes the second result find an empty
        // folder.
        for (File f : storage.exists() ? storage.listFiles() : new File[0]) f.delete();
        storage.delete();
        for (int i = 0; i < 2; i++) {
            tap(at(c, c.getString(R.string.txtAddPhoto)));
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            shadowOf(c).receiveResult(shadowOf(c).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
            storage.mkdirs();
        }
        // the gallery gives a picture without a file path
        org.robolectric.Robolectric.setupContentProvider(Gallery.class, "media");
        tap(at(c, c.getString(R.string.txtAddPhoto)));
        // Item 1 of the photo dialog is the gallery; its result carries the picture's URI in the
        // data Intent.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(c).receiveResult(shadowOf(c).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.parse("content://media/external/images/media/7")));
        ((EditText) c.findViewById(R.id.txtGiftNameA)).setText("Плед");
        tap(at(c, c.getString(R.string.lblCreate)));
        back(c);
        next(hub, giftsActivity.class);
        // Neither the missing camera file nor the path-less gallery picture may give the gift an
        // image.
        assertFalse(cat(2).getJSONArray("user_gifts").getJSONObject(0).has("img"));
    }

    /** The shown dialog with that title or message, or null. */
    static AlertDialog shown(String text) {
        // A dialog matches on its title or its message, and only while it is still showing;
        // String.valueOf turns a missing title or message into "null" instead of throwing.
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && d.isShowing() && (text.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))
                    || text.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))) return (AlertDialog) d;
        return null;
    }

    @Test
    public void ratingPromptOnceThreeCatalogueGiftsAreListed() throws Exception {
        me = signIn("+79001112233", "Анна", "Петрова");
        String cid = cat(0).getString("cid");
        // Two catalogue gifts and one own gift from user/gift/new are not enough, so own gifts
        // don't count toward the prompt.
        api(me, "POST", "user/gift", "cid=" + cid + "&gid=111&info= &priority=0");
        api(me, "POST", "user/gift", "cid=" + cid + "&gid=112&info= &priority=0");
        api(me, "POST", "user/gift/new", "cid=" + cid + "&name=Торт");
        list();
        assertNull(shown("Оцените приложение"));
        api(me, "POST", "user/gift", "cid=" + cid + "&gid=311&info= &priority=0");
        giftsActivity g = list();
        // The third catalogue gift brings the prompt, and confirming it starts the store page for
        // the app's package.
        ok(shown("Оцените приложение"));
        assertEquals("market://details?id=com.belberen.app", shadowOf(g).getNextStartedActivityForResult().intent.getDataString());
        // Clearing Robolectric's record of dialogs means a prompt found after the next list would
        // be a new one, and none appears, so it is shown only once.
        org.robolectric.shadows.ShadowDialog.reset();
        list();
        assertNull(shown("Оцените приложение"));
    }

    @Test
    public void pendingPushesShownAndTokenSent() throws Exception {
        me = signIn("+79001112233", "Анна", "Петрова");
        JSONObject b = ApiServer.addUser("+79005556677", "Борис", "Иванов");
        // The other user adds the signed-in user as a friend, which leaves a pending push for them
        // on the server.
        api(b, "PATCH", "user/friends", "friends!arr=[{\"sid\":\"+79001112233\",\"name\":\"Анна\"}]");
        list();
        await(() -> shown("Борис Иванов добавил(а) вас в друзья") != null);
        String uid = me.getString("uid");
        // Once the push is shown as a dialog, the server's list of pending pushes must be empty.
        assertEquals(0, ApiServer.user(uid).getJSONArray("pushes").length());
        await(() -> ApiServer.user(uid).has("token"));
        // The stored token must equal what registration returns for the same sender id.
        assertEquals(GoogleCloudMessaging.getInstance(app).register("YOUR_GCM_SENDER_ID"), ApiServer.user(uid).getString("token"));
    }

    @Test
    public void editProfileSavesAndReloadsList() throws Exception {
        me = signIn("+79001112233", "Анна", "Петрова");
        api(me, "PATCH", "user/profile", "city=Казань&shoes=38&dress=M&status=Привет&sex=0");
        giftsActivity g = list();
        tap(g.findViewById(R.id.imgProfilePict));
        back(g);
        profileActivity p = next(hub, profileActivity.class);
        assertEquals("Казань 38 M Привет", text(p, R.id.txtCityA) + " " + text(p, R.id.txtBSA) + " "
                + text(p, R.id.txtCSA) + " " + text(p, R.id.txtHelloUserA));
        // sex=0 in the profile selects the rbFA radio button.
        assertTrue(((android.widget.RadioButton) p.findViewById(R.id.rbFA)).isChecked());
        p.findViewById(R.id.btnUserPhotoA).performClick();
        camera(p, "volo_user.jpg");
        ((EditText) p.findViewById(R.id.txtHelloUserA)).setText("Жду праздника & подарков = 1+1");
        p.findViewById(R.id.txtPersBirthA).performClick();
        android.app.DatePickerDialog dp = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Calendar months start at 0, so month 4 is May, shown as 15.05.2000.
        dp.updateDate(2000, 4, 15);
        ok(dp);
        assertEquals("15.05.2000 г.", text(p, R.id.txtPersBirthA));
        p.findViewById(R.id.btnCreateItem).performClick();
        back(p);
        g = next(hub, giftsActivity.class);
        assertEquals("Жду праздника & подарков = 1+1", text(g, R.id.txtGStatus));
        JSONObject u = ApiServer.user(me.getString("uid"));
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2000, 4, 15);
        // The birthday is stored in seconds: local midnight of 15 May 2000 in milliseconds,
        // divided by 1000.
        assertEquals(c.getTimeInMillis() / 1000 + " Казань 38 M 0", u.get("bd") + " " + u.get("city") + " " + u.get("shoes") + " " + u.get("dress") + " " + u.get("sex"));
        // the photo arrives as the app encoded it
        try (InputStream in = new URL(VersionServer.apiUrl + u.getString("img")).openStream()) {
            // The bytes served at the image path must equal the app's own Base64 encoding of its
            // stored profile image, decoded.
            assertArrayEquals(Base64.decode(profileActivity.encodeTobase64(new userData().getProfileImage(app)), Base64.DEFAULT),
                    in.readAllBytes());
        }
    }

    @Test
    public void profileWithoutBirthdayIsSaved() throws Exception {
        me = signIn("+79001112233", "Анна", "Петрова");
        // as appViewActivity opens it for a user whose profile has no bd
        profileActivity p = launch(profileActivity.class, new Intent(app, profileActivity.class).putExtra("name", "Анна")
                .putExtra("sname", "Петрова").putExtra("birth", " ").putExtra("img_path", ""));
        ((EditText) p.findViewById(R.id.txtHelloUserA)).setText("Жду праздника");
        p.findViewById(R.id.btnCreateItem).performClick();
        await(p::isFinishing);
        // The screen finishes with "up" in its result even though no birthday was set.
        assertEquals("up", shadowOf(p).getResultIntent().getStringExtra("res"));
        assertEquals("Жду праздника", ApiServer.user(me.getString("uid")).get("status"));
    }

    @Test
    public void daysToBirthday() throws Exception {
        me = signIn("+79001112233", "Анна", "Петрова");
        // -10 has passed this year, so the count runs to next year; 0 must show the greeting
        // instead of a number; 10 is plain.
        for (int days : new int[] {-10, 0, 10, 1000}) {
            Calendar bd = Calendar.getInstance();
            bd.add(Calendar.DATE, days);
            // 1000: the last day of a birth year whose length differs from this year's
            if (days == 1000)
                bd.set(LocalDate.now().isLeapYear() ? 2001 : 2000, Calendar.DECEMBER, 31);
            api(me, "PATCH", "user/profile", "bd=" + bd.getTimeInMillis() / 1000);
            // The expected count uses only month and day, moved into this year or the next.
            LocalDate today = LocalDate.now(), next = today.withMonth(bd.get(Calendar.MONTH) + 1).withDayOfMonth(bd.get(Calendar.DAY_OF_MONTH));
            if (next.isBefore(today)) next = next.plusYears(1);
            long diff = ChronoUnit.DAYS.between(today, next);
            assertEquals(diff == 0 ? "С днём рождения!" : "" + diff, text(list(), R.id.txtGBDDData));
        }
    }

    /** The Intent the hub starts the list with, once it has the profile. */
    Intent listIntent() throws Exception {
        me = signIn("+79001112233", "Анна", "Петрова");
        hub = launch(appViewActivity.class, new Intent(app, appViewActivity.class));
        // Waits until the hub has started the list for a result, so the Intent already carries the
        // profile in its "data" extra and a test can alter it before launching the list itself.
        await(() -> shadowOf(hub).peekNextStartedActivityForResult() != null);
        return shadowOf(hub).getNextStartedActivityForResult().intent;
    }

    @Test
    public void birthdayOfNullLeavesTheDateLinesEmpty() throws Exception {
        Intent i = listIntent();
        JSONObject data = new JSONObject(i.getStringExtra("data"));
        // A JSON null for bd must leave both birthday lines empty while the name still shows.
        data.getJSONObject("user").put("bd", JSONObject.NULL);
        giftsActivity g = launch(giftsActivity.class, i.putExtra("data", data.toString()));
        assertEquals("Анна Петрова", text(g, R.id.txtGName));
        assertEquals("", text(g, R.id.txtGBDData) + text(g, R.id.txtGBDDData));
    }

    @Test
    public void recreatedListHoldsOneGiftList() throws Exception {
        giftsActivity g = Robolectric.buildActivity(giftsActivity.class, listIntent()).setup().recreate().get();
        // After recreate there must be one fragment, so the restored list is not added a second
        // time.
        assertEquals(1, g.getSupportFragmentManager().getFragments().size());
        assertNotNull(at(g, "Добавить категорию"));
    }

    @Test
    public void levelsTrimOnAnotherBranchAndOwnGiftGoesUnderItsParent() throws Exception {
        giftsActivity g = open();
        tap(at(g, "Дарить"));
        tap(in(g, 0, "Гаджеты"));
        tap(in(g, 1, "Умные часы"));
        in(g, 2, "Умные часы");
        // Tapping a different category in row 0 drops every row past row 1.
        tap(in(g, 0, "Для дома"));
        in(g, 1, "Посуда");
        assertNull(row(g, 2));
        // The category not chosen is dimmed to alpha 0.5 through its frmLock view.
        assertEquals(0.5f, ((View) in(g, 0, "Гаджеты").getParent()).findViewById(R.id.frmLock).getAlpha(), 0);
        tap(in(g, 1, "Посуда"));
        tap(in(g, 2, "Свой подарок"));
        back(g);
        createGiftActivity c = next(hub, createGiftActivity.class);
        // An own gift started from row 2 opens at level "3", and p_data names the chosen row-1
        // item as its parent in gids.
        assertEquals("3", c.getIntent().getStringExtra("level"));
        assertEquals("[\"31\"]", new JSONObject(c.getIntent().getStringExtra("p_data")).getString("gids"));
    }

    @Test
    public void starTapsSetThePrioritySentAndAnAddedGiftKeepsIt() throws Exception {
        open();
        String cid = cat(2).getString("cid");
        // Opens the description for gift 221 in category 2 straight through the hub.
        hub.getGiftDesc("221", cid, false, "false");
        giftDesc d = next(hub, giftDesc.class);
        d.findViewById(R.id.btnStar1).performClick();
        assertEquals("Хочу", text(d, R.id.txtStarTitle2));
        // A second tap on the same star clears it and brings back the prompt title.
        d.findViewById(R.id.btnStar1).performClick();
        assertEquals("Насколько хочется?", text(d, R.id.txtStarTitle2));
        d.findViewById(R.id.btnStar4).performClick();
        d.findViewById(R.id.btn_text).performClick();
        back(d);
        next(hub, giftsActivity.class);
        // btnStar4 gives priority 5.
        assertEquals("5", cat(2).getJSONArray("gifts").getJSONObject(0).get("priority"));
        hub.getGiftDesc("221", cid, true, "false");
        d = next(hub, giftDesc.class);
        d.findViewById(R.id.btnStar0).performClick();
        assertEquals("Мечтаю!", text(d, R.id.txtStarTitle2));
    }

    @Test
    @Config(qualifiers = "h470dp")
    public void descriptionPhotosFollowTheScroll() throws Exception {
        open();
        JSONObject b = ApiServer.addUser("+79005556677", "Борис", "Иванов");
        String fcid = ApiServer.user(b.getString("uid")).getJSONArray("cats").getJSONObject(0).getString("cid");
        api(b, "POST", "user/gift", "cid=" + fcid + "&gid=111&info= &priority=0");
        api(me, "PATCH", "user/friends", "friends!arr=[{\"sid\":\"+79005556677\"}]");
        hub.getGiftDesc("111", cat(0).getString("cid"), false, "false");
        giftDesc d = next(hub, giftDesc.class);
        d.findViewById(R.id.sclGiftDesc).scrollTo(0, 100);
        // A 100-pixel scroll must put the photo at -175 on both the own and the friend description
        // screens.
        assertEquals(-175f, d.findViewById(R.id.imgGiftDesc).getY(), 0);
        hub.getFriendGiftDesc("111", fcid, false, "false", b.getString("uid"));
        friend_giftDesc f = next(hub, friend_giftDesc.class);
        f.findViewById(R.id.sclFGiftDesc).scrollTo(0, 100);
        assertEquals(-175f, f.findViewById(R.id.imgGiftDescF).getY(), 0);
    }

    @Test
    public void hubOpensTheListFromTheLastProfileWhenTheServerIsDown() throws Exception {
        open();
        // open has already loaded the profile once, so with the server stopped the list still
        // opens and shows the user's name.
        ApiServer.stop();
        assertEquals("Анна Петрова", text(list(), R.id.txtGName));
    }
}
