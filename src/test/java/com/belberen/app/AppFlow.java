/*
 * Base class for Robolectric tests. Before each test, ApiServer is started, VersionServer.apiUrl
 * is pointed at it, and the stored user and friends are cleared; after each test, pending replies
 * are handled and the server is stopped. signIn, api and phoneBook prepare data, while launch,
 * next and back move between activities: next records in callers who started each child and with
 * which Intent, so back can return the child's result. replies and await call idle() to run work
 * queued on the main looper, such as callbacks from finished requests.
 */
package com.belberen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.ContactsContract;

import com.belberen.app.activity.friendsActivity;
import com.belberen.app.helper.VersionServer;
import com.belberen.app.helper.reqC;
import com.belberen.app.helper.userData;
import com.belberen.app.helper.userDataSingleton;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import apistub.ApiServer;

/**
 * Base of the job tests: the API stand-in runs in-process and reqC points at it; screens are
 * started with the Intents their callers send, and results go back to those callers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppFlow {
    protected Application app;
    /**
     * Maps each child activity to {the activity that started it, the Intent it was started with};
     * it is filled only by next.
     */
    private final Map<Activity, Object[]> callers = new HashMap<>();

    @Before
    public void startApi() {
        app = RuntimeEnvironment.getApplication();
        VersionServer.apiUrl = ApiServer.start();
        // Clearing here makes each test start signed out and without friends, whatever the
        // previous test left behind.
        userDataSingleton.getInstance().setUserData(null);
        friendsActivity.clearFriends(app);
    }

    @After
    public void stopApi() throws Exception {
        // Replies still under way are handled here rather than in the next test.
        replies();
        ApiServer.stop();
    }

    /** Waits for the requests under way, then hands their replies to the screens. */
    protected static void replies() throws Exception {
        // Requests run one after another, so this one ends after those still under way.
        new AsyncTask<Void, Void, Void>() {
            // An empty task; its only purpose is its place in the queue.
            protected Void doInBackground(Void... none) {
                return null;
            }
        }.execute().get(20, TimeUnit.SECONDS);
        // Delivers to the screens the callbacks that the finished requests posted to the main
        // thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, with the requests in the background, until the condition holds. */
    public static void await(BooleanSupplier condition) {
        // A wall-clock limit of 20 s; fail throws AssertionError, which ends the loop.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep gives background threads time to make progress between runs of
                // the looper.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Runs anything posted by the step that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A user on the API stand-in, stored on the device as sign-in leaves it. */
    protected JSONObject signIn(String phone, String name, String surname) throws Exception {
        JSONObject u = ApiServer.addUser(phone, name, surname);
        // Written with the same keys as the app's own record. Birthday is 0 and the ozon fields
        // keep their placeholders. Values are not escaped, so names must not contain '&'.
        userData.writeUserData(app, "user_name=" + name + "&user_second_name=" + surname
                + "&user_birthday=0&user_phone=" + phone + "&uid=" + u.getString("uid")
                + "&secret=" + u.getString("secret") + "&ozon_email=ozon_email&ozon_pass=ozon_pass");
        // Loads the record back through readUserData, so the app sees exactly what is stored.
        userDataSingleton.getInstance().setUserData(new userData().readUserData(app));
        return u;
    }

    /** A request of the user straight to the API stand-in, built by reqC as the app sends it. */
    protected JSONObject api(JSONObject user, String method, String path, String params) throws Exception {
        reqC req = new reqC((Context) app);
        // A listener that does nothing; the reply is read through get(), which blocks this thread
        // until the request ends.
        req.setMyTaskCompleteListener(reply -> { });
        JSONObject reply = new JSONObject(req.execute(method, "", VersionServer.versionServer + path, params,
                user.getString("uid"), user.getString("secret")).get());
        // The reply's msg is the failure message; any code other than "G01" fails the test.
        assertEquals(reply.optString("msg"), "G01", reply.getString("code"));
        return reply;
    }

    /** The phone book of the device: each person as "name=number,number". */
    protected static void phoneBook(String... people) {
        // Static, because Robolectric creates the provider instance and it must still see the
        // people.
        PhoneBook.people = people;
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
    }

    public static class PhoneBook extends ContentProvider {
        static String[] people;

        public boolean onCreate() {
            return true;
        }

        /** The people, or the numbers of the one whose id the query names. */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A path containing "phones" marks a query for numbers; such a query must pass the
            // contact id in args[0].
            boolean phones = uri.getPath().contains("phones");
            MatrixCursor c = new MatrixCursor(phones ? new String[] {"contact_id", "data1"}
                    : new String[] {"_id", "display_name", "has_phone_number"});
            for (int i = 0; i < people.length; i++) {
                // Example: "Вера Контакт=+7 916 555-44-33" as the first entry gives id "1", name
                // "Вера Контакт" and one number. Ids are positions counted from 1.
                String[] person = people[i].split("=");
                if (!phones)
                    c.addRow(new Object[] {"" + (i + 1), person[0], "1"});
                else if (args[0].equals("" + (i + 1)))
                    for (String number : person[1].split(","))
                        c.addRow(new Object[] {"" + (i + 1), number});
            }
            return c;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Starts the activity as the system would for the Intent. */
    protected <T extends Activity> T launch(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Waits for the caller to start an activity of that class and starts it with its Intent. */
    protected <T extends Activity> T next(Activity caller, Class<T> cls) {
        ShadowActivity shadow = shadowOf(caller);
        // Waits, because the caller may start the child only after a reply arrives.
        await(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(cls.getName(), started.intent.getComponent().getClassName());
        T child = launch(cls, started.intent);
        callers.put(child, new Object[] {caller, started.intent});
        return child;
    }

    /** Hands the finished child's result to the activity that started it. */
    protected void back(Activity child) {
        // Waits until the child has called finish.
        await(child::isFinishing);
        Object[] caller = callers.get(child);
        // The child must have come from next, otherwise callers has no entry for it. receiveResult
        // delivers the child's result code and Intent to the caller's onActivityResult.
        shadowOf((Activity) caller[0]).receiveResult((Intent) caller[1],
                shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }
}
