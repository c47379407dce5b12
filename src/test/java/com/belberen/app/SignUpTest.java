/*
 * Walks the registration screens from main through regViewActivity to the hub under Robolectric
 * and checks what ApiServer and the stored user data hold afterwards. regViewActivity keeps its
 * steps in the vfReg ViewFlipper, 1 for the phone, 2 for the SMS code and 3 for personal data, and
 * the action bar's next control advances each once the server answers. Dialogs go through tap,
 * which waits for the latest alert that is not a progress dialog and optionally presses a button,
 * and SMS codes are read from ApiServer.smsCode for the full number with its country prefix. A
 * finished sign-up closes regViewActivity, after which main opens the hub, and later launches go
 * straight there.
 */
package com.belberen.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.belberen.app.activity.*;
import com.belberen.app.fragment.CountryPicker;
import com.belberen.app.helper.VersionServer;
import com.belberen.app.helper.userData;
import com.belberen.app.helper.userDataSingleton;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import apistub.ApiServer;

public class SignUpTest extends AppFlow {
    private main start() {
        // Starts main with the package's launch intent, as the launcher would.
        return launch(main.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    private static void set(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps the action bar's "next". */
    private static void next(Activity a) {
        // The next control sits in the action bar's custom view rather than the layout, so it is
        // reached through getActionBar.
        a.getActionBar().getCustomView().findViewById(R.id.tblNewGiftDesc).performClick();
    }

    /** Waits for the step (reg_view child) to show. */
    private static void step(Activity a, int child) {
        await(() -> ((ViewFlipper) a.findViewById(R.id.vfReg)).getDisplayedChild() == child);
    }

    /** Waits for a dialog of the app (not reqC's progress) and taps its button. */
    private static AlertDialog tap(int button) {
        // ProgressDialog extends AlertDialog, so progress dialogs are skipped while waiting;
        // button 0 means only wait and return the dialog, for callers that read it or pick an item
        // themselves.
        await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && !(d instanceof ProgressDialog);
        });
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (button != 0) d.getButton(button).performClick();
        await(() -> true);
        return d;
    }

    /** From the welcome screen to the code step for the phone. */
    private regViewActivity toCode(main welcome, String phone) {
        // Sets the local number, presses next and confirms the dialog that asks to send the code;
        // callers then wait for step 2 or answer a further dialog.
        welcome.findViewById(R.id.btnContinue).performClick();
        regViewActivity reg = next(welcome, regViewActivity.class);
        set(reg, R.id.txtPhone, phone);
        next(reg);
        tap(DialogInterface.BUTTON_POSITIVE);
        return reg;
    }

    @Test
    public void newUserSignsUpThroughCountryCodeAndPersonalDataToHub() throws Exception {
        main welcome = start();
        welcome.findViewById(R.id.btnContinue).performClick();
        regViewActivity reg = next(welcome, regViewActivity.class);
        reg.findViewById(R.id.txtCountryName).performClick();
        countriesActivity countries = next(reg, countriesActivity.class);
        // The picker is a dialog fragment; filtering its search and clicking the first row chooses
        // the country, and back from the list brings it to the phone step.
        CountryPicker picker = (CountryPicker) countries.getSupportFragmentManager().findFragmentByTag("COUNTRY_PICKER");
        ((EditText) picker.getDialog().findViewById(R.id.country_picker_search)).setText("франц");
        ((ListView) picker.getDialog().findViewById(R.id.country_picker_listview)).performItemClick(null, 0, 0);
        back(countries);
        assertEquals("Франция", text(reg, R.id.txtCountryName));
        set(reg, R.id.txtPhone, "612345678");
        next(reg);
        // The confirm dialog shows the full number, +33 followed by the typed digits, before the
        // code is sent.
        assertTrue(((TextView) tap(0).findViewById(android.R.id.message)).getText().toString().contains("+33612345678"));
        tap(DialogInterface.BUTTON_POSITIVE);
        step(reg, 2);
        assertTrue(text(reg, R.id.txtPhoneConfDesc1).contains("+33 612345678"));
        set(reg, R.id.txtCode, ApiServer.smsCode("+33612345678"));
        next(reg);
        step(reg, 3);
        // photo from the camera
        reg.findViewById(R.id.btnUserPhoto).performClick();
        // The photo dialog's first item opens the camera; the test writes a 40 by 40 JPEG at the
        // file the app reads and then returns RESULT_OK with no data.
        shadowOf(tap(0)).clickOnItem(0);
        File f = new File(Environment.getExternalStorageDirectory(), "volo_user.jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(reg).receiveResult(shadowOf(reg).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        reg.findViewById(R.id.txtPersBirth).performClick();
        ((DatePickerDialog) tap(0)).updateDate(1990, 0, 15);
        tap(DialogInterface.BUTTON_POSITIVE);
        reg.findViewById(R.id.rbF).performClick();
        // Next with an empty first name and then an empty surname is refused by a toast each time;
        // only the third press, with both set, completes sign-up.
        next(reg);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.txtEnterName)));
        set(reg, R.id.txtPersName, "Анна");
        next(reg);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.txtEnterSName)));
        set(reg, R.id.txtSPersName, "Петрова");
        next(reg);
        back(reg);
        // main then opens the hub, which opens the gifts screen.
        next(next(welcome, appViewActivity.class), giftsActivity.class);

        JSONObject u = ApiServer.user("+33612345678");
        // The female radio button is stored as sex 0.
        assertEquals("Анна Петрова 0", u.getString("name") + " " + u.getString("surname") + " " + u.getString("sex"));
        assertEquals("" + new GregorianCalendar(1990, 0, 15).getTimeInMillis() / 1000, u.getString("bd"));
        // the photo arrives as the app encoded it
        try (InputStream in = new URL(VersionServer.apiUrl + u.getString("img")).openStream()) {
            assertArrayEquals(Base64.decode(regViewActivity.encodeTobase64(new userData().getProfileImage(app)), Base64.DEFAULT),
                    in.readAllBytes());
        }
        assertEquals("+33612345678", new userData().readUserData(app).getString("user_phone"));
        next(start(), appViewActivity.class);
    }

    @Test
    public void wrongCodeShowsServerMsgAndResendAsksForNewCode() throws Exception {
        regViewActivity reg = toCode(start(), "9161234567");
        step(reg, 2);
        set(reg, R.id.txtCode, "12345");
        next(reg);
        // A wrong code brings the server's toast and leaves the flipper on step 2.
        await(() -> ShadowToast.showedToast("Неверный код подтверждения"));
        assertEquals(2, ((ViewFlipper) reg.findViewById(R.id.vfReg)).getDisplayedChild());
        // The singleton's current user data object is kept so the resend can be detected: the wait
        // below ends once a different object is stored.
        JSONObject asked = userDataSingleton.getInstance().getUserData();
        ((ViewGroup) ((ViewFlipper) reg.findViewById(R.id.vfReg)).getChildAt(2)).getChildAt(2).performClick();
        await(() -> userDataSingleton.getInstance().getUserData() != asked);
        set(reg, R.id.txtCode, ApiServer.smsCode("+79161234567"));
        next(reg);
        step(reg, 3);
    }

    @Test
    public void knownPhoneOnNewInstallSignsInWithEitherAnswerAndStays() throws Exception {
        JSONObject old = ApiServer.addUser("+79161234567", "Анна", "Петрова");
        // Runs once for each answer to the dialog that follows the code request for a known phone.
        for (int answer : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            // Deleting the stored file and clearing the singleton makes the app act as on a new
            // install.
            app.deleteFile("user_data");
            userDataSingleton.getInstance().setUserData(null);
            main welcome = start();
            regViewActivity reg = toCode(welcome, "9161234567");
            tap(answer);
            if (answer == DialogInterface.BUTTON_NEGATIVE) {
                // R07 once, then "next" again sends the code
                await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Вход с нового устройства"));
                next(reg);
                tap(DialogInterface.BUTTON_POSITIVE);
            }
            step(reg, 2);
            set(reg, R.id.txtCode, ApiServer.smsCode("+79161234567"));
            next(reg);
            back(reg);
            next(next(welcome, appViewActivity.class), giftsActivity.class);
            // Either answer signs into the existing account: the stored name, phone and uid are
            // the server's, not new ones.
            JSONObject stored = new userData().readUserData(app);
            assertEquals("Анна +79161234567 " + old.getString("uid"), stored.getString("user_name") + " "
                    + stored.getString("user_phone") + " " + stored.getString("uid"));
            next(start(), appViewActivity.class);
        }
    }

    /** A geocoder that places every location in France. */
    @Implements(Geocoder.class)
    public static class FranceGeocoder {
        /**
         * Reporting a geocoder as present lets the app try reverse geocoding at all.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        /**
         * Ignores the coordinates and the limit and returns one address in France, so any location
         * resolves there.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address france = new Address(Locale.getDefault());
            france.setCountryName("Франция");
            france.setCountryCode("FR");
            return Collections.singletonList(france);
        }
    }

    @Test
    @Config(shadows = FranceGeocoder.class)
    public void phoneStepGuessesCountryFromLastKnownLocation() throws Exception {
        // The coordinates only need to exist, since FranceGeocoder ignores them.
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(48.85);
        here.setLongitude(2.35);
        main welcome = start();
        welcome.findViewById(R.id.btnContinue).performClick();
        // Built by hand instead of through next so the location manager gets an enabled provider
        // and a last known location before setup runs onCreate.
        ActivityController<regViewActivity> started = Robolectric.buildActivity(regViewActivity.class,
                shadowOf(welcome).getNextStartedActivityForResult().intent);
        ShadowLocationManager location = shadowOf(started.get().getSystemService(LocationManager.class));
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        location.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        regViewActivity reg = started.setup().get();
        set(reg, R.id.txtPhone, "612345678");
        next(reg);
        tap(DialogInterface.BUTTON_POSITIVE);
        // The country name and the +33 code come from the geocoder, and the server account records
        // country FR.
        assertEquals("Франция +33", text(reg, R.id.txtCountryName) + " " + text(reg, R.id.txtCountryCode));
        step(reg, 2);
        assertEquals("FR", ApiServer.user("+33612345678").getString("country"));
    }

    @Test
    public void phoneStepBranches() throws Exception {
        // The number is already registered, which adds a dialog before the code step.
        ApiServer.addUser("+79161234567", "Анна", "Петрова");
        main welcome = start();
        welcome.findViewById(R.id.btnContinue).performClick();
        regViewActivity reg = next(welcome, regViewActivity.class);
        // Back from the country list keeps the country
        reg.findViewById(R.id.txtCountryName).performClick();
        countriesActivity countries = next(reg, countriesActivity.class);
        // Leaving the list without a pick keeps the default +7.
        countries.onBackPressed();
        back(countries);
        assertEquals("+7", text(reg, R.id.txtCountryCode));
        // a short number: the server's msg, still on the phone step
        set(reg, R.id.txtPhone, "916");
        next(reg);
        // Three digits pass the local confirm, the server refuses them with a toast, and the
        // flipper stays on child 1.
        tap(DialogInterface.BUTTON_POSITIVE);
        await(() -> ShadowToast.showedToast("Неверный номер телефона"));
        assertEquals(1, ((ViewFlipper) reg.findViewById(R.id.vfReg)).getDisplayedChild());
        // R08 answered yes: the code step
        set(reg, R.id.txtPhone, "9161234567");
        next(reg);
        // The first tap confirms sending the code and the second answers the known-phone dialog
        // with yes.
        tap(DialogInterface.BUTTON_POSITIVE);
        tap(DialogInterface.BUTTON_POSITIVE);
        step(reg, 2);
    }
}
