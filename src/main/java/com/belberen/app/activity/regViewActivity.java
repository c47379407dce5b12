/*
 * Runs a step-by-step phone registration and login flow inside one ViewFlipper: phone entry, code
 * confirmation, then a profile form. The country is guessed from location or the device locale.
 * The number goes to the auth endpoint, and the response code decides the next step: show the code
 * screen, ask about a new device, or switch to the login_new endpoint. A confirmed code either
 * finishes the activity for a known user or links the phone and opens the profile form, whose
 * submission finishes it. The uid and secret are shared through userDataSingleton and persisted
 * through userData, and each request reads them from there.
 */
package com.belberen.app.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.belberen.app.R;
import com.belberen.app.helper.GPSService;
import com.belberen.app.helper.ScalingUtilities;
import com.belberen.app.helper.VersionServer;
import com.belberen.app.helper.iso2phone;
import com.belberen.app.helper.reqC;
import com.belberen.app.helper.userData;
import com.belberen.app.helper.userDataSingleton;
import com.belberen.app.view.BounceScrollView;
import com.belberen.app.view.ScrollViewListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class regViewActivity extends MainActivity implements ScrollViewListener {

    /**
     * The flipper's children 1, 2 and 3 are the phone, code and profile screens; reg_view_number
     * is kept equal to the child being shown so the action bar button knows what to submit.
     */
    ViewFlipper VFlipper;
    /**
     * Only the forward pair is attached in the shown code, and it is re-attached before every
     * action bar submission so later flips animate the same way.
     */
    Animation
            animationFlipIn,
            animationFlipOut,
            animationFlipInBack,
            animationFlipOutBack;


    /**
     * countryNameCode is the ISO country code sent as the country parameter; it stays "RU" until
     * setCountry or a country picked in the list replaces it. phoneNumber is filled only by
     * checkCode (code text plus number), and addSocial and updateUserData reuse it, so it is empty
     * before a code check.
     */
    String countryNameCode="RU", phoneNumber="";
    /**
     * These request codes are passed to startActivityForResult and matched in onActivityResult, so
     * they must stay distinct.
     */
    final int
            REQUEST_NEW_COUNTRY=2,
            REQUEST_TAKE_PHOTO = 0,
            REQUEST_CHOOSE_PICTURE = 1;

    ActionBar actionBar;
    /**
     * Starts at 0 and is set to 1, 2 or 3 as screens change; the value 4 is routed like 3 but is
     * never assigned in this class.
     */
    int reg_view_number=0;

    /**
     * user_data reads and writes the persisted user record and profile image; userDataS holds the
     * JSON whose uid and secret authenticate the requests.
     */
    userData user_data;
    userDataSingleton userDataS;


    /**
     * Holds the birthday being edited; it starts at the current moment, so the label shows today
     * until a date is picked.
     */
    Calendar myCalendar = Calendar.getInstance();
    /**
     * Set when the server answers R07, so the next openConfirmView call goes to login_new with the
     * stored credentials.
     */
    private boolean needLoginNew=false;
    /**
     * -1 leaves new_dev out of the auth and confirmation bodies; changeDeviceQuestion sets it to 1
     * or 0, and it keeps that value for every later request.
     */
    private int new_device=-1;

    /**
     * Must run before customizeInterface, which uses actionBar straight away.
     */
    protected void defineVariables() {
        actionBar = getActionBar();
        user_data = new userData();
        userDataS = userDataSingleton.getInstance();
    }

    View mCustomView;
    /**
     * Installs the custom action bar title, inflates the flipper layout and opens directly on the
     * phone entry screen with the keyboard raised.
     */
    protected void customizeInterface() {
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        // The custom view is kept in a field because later steps look up its title TextView to
        // change the text per screen.
        mCustomView = LayoutInflater.from(this)
                .inflate(R.layout.actbar_title, null);

        TextView mTitleTextView = (TextView)mCustomView.findViewById(R.id.txtActbarTitle);
        mTitleTextView.setText(R.string.actbar_title);
        actionBar.setCustomView(mCustomView);
        actionBar.setDisplayShowCustomEnabled(true);




        // Any failure while building the layout or loading animations is only printed, so the
        // activity still opens.
        try {
            setContentView(R.layout.reg_view);
            VFlipper = (ViewFlipper) findViewById(R.id.vfReg);

            // get animation
            animationFlipIn = AnimationUtils.loadAnimation(this, R.anim.flip_in);
            animationFlipOut = AnimationUtils.loadAnimation(this, R.anim.flip_out);
            animationFlipInBack = AnimationUtils.loadAnimation(this, R.anim.flip_in_back);
            animationFlipOutBack = AnimationUtils.loadAnimation(this, R.anim.flip_out_back);

            // show start view
            reg_view_number = 1;
            EditText txt_phone = (EditText) findViewById(R.id.txtPhone);
            showSoftKeyboard(txt_phone);
            // The first switch happens before any in or out animation is attached, so the initial
            // move to the phone screen is not animated.
            VFlipper.setDisplayedChild(1);


            VFlipper.setInAnimation(animationFlipIn);
            VFlipper.setOutAnimation(animationFlipOut);


        } catch (Exception e) {
            e.printStackTrace();
        }


        // The field is looked up again outside the try and null-checked, because setContentView
        // may have failed above.
        EditText txt_phone = (EditText) findViewById(R.id.txtPhone);
        if(txt_phone!=null){
            txt_phone.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId,
                                              KeyEvent event) {
                    // Pressing Done on the keyboard sends the number straight away, skipping the
                    // confirmation dialog the action bar path shows; returning false lets the IME
                    // carry on with its default handling.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                            try {

                                openConfirmView();
                            } catch (ExecutionException e) {
                                e.printStackTrace();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                    }
                    return false;
                }

            });
        }





    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity on the shared VersionServer, whose versionServer value is the
        // base URL every request here is built from.
        VersionServer.getInstance().activity=this;

        // Order matters: actionBar must exist before the interface is customized, and the country
        // views must be inflated before setCountry fills them.
        defineVariables();
        customizeInterface();
        setCountry();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Resizes the icon to a third of the screen width while keeping its aspect ratio. Example:
        // width 1080 gives 360; an icon measured at 180 by 100 gets scale 2, so it becomes 360 by
        // 200.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;


        ImageView imgIco = (ImageView)findViewById(R.id.imgIco);
        float scale = (width / 3f) / imgIco.getWidth();
        imgIco.getLayoutParams().height=(int)(scale*imgIco.getHeight());
        imgIco.getLayoutParams().width=(int)(scale*imgIco.getWidth());
        ImageButton btnContinue = (ImageButton)findViewById(R.id.btnContinue);
        // The button takes the icon's width as measured at this moment, before the new layout
        // params are applied.
        btnContinue.getLayoutParams().width=imgIco.getWidth();
    }

    // -- functions
    public void hideSoftKeyboard() {
        // Without a focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        if(getCurrentFocus()!=null) {
            InputMethodManager inputMethodManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }
    public void showSoftKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view is focused first because showSoftInput only opens the keyboard for the view
        // that has focus.
        view.requestFocus();
        inputMethodManager.showSoftInput(view, 0);
    }


    public void regBtnClicked(View v){

        // Only btnContinue is handled: it moves to the phone screen, shows the action bar and
        // raises the keyboard on the phone field.
        switch(v.getId()){
            case R.id.btnContinue:
                reg_view_number=1;
                VFlipper.setDisplayedChild(1);
                ActionBar bar = getActionBar();
                bar.show();

                EditText txt_phone = (EditText) findViewById(R.id.txtPhone);
                showSoftKeyboard(txt_phone);
                break;

        }
    }
    /**
     * Action bar submit button: it resets the forward animations and runs the step that matches
     * reg_view_number. 1 asks to confirm the number, 2 checks the code, and 3 or 4 send the
     * profile.
     */
    public void actBarMenuItemClicked(View v) throws ExecutionException, InterruptedException, ParseException {
        hideSoftKeyboard();
        TextView mTitleTextView = (TextView)mCustomView.findViewById(R.id.txtActbarTitle);
        switch(v.getId()){
            case R.id.tblNewGiftDesc:
                VFlipper.setInAnimation(animationFlipIn);
                VFlipper.setOutAnimation(animationFlipOut);
                switch (reg_view_number){
                    case 1:
                        showConfirmNumberDialog();
                        break;
                    case 2:
                        checkCode();
                        break;
                    case 3:
                        updateUserData();
                        break;
                    case 4:
                        updateUserData();
                        break;

                }
                break;
        }

    }


    /**
     * Builds the message from the two confirm strings around the country code and number. Correct
     * sends the number through openConfirmView; Change just closes the dialog so the field can be
     * edited.
     */
    private void showConfirmNumberDialog() {
        EditText txt_phone = (EditText) findViewById(R.id.txtPhone);
        String str=getResources().getString(R.string.confirmNumberMessage1)+" "+
                ((TextView) findViewById(R.id.txtCountryCode)).getText()+
                txt_phone.getText()+" "+
                getResources().getString(R.string.confirmNumberMessage2);

// Captured because inside the anonymous listener "this" is the listener, not the activity.
final regViewActivity activity=this;
        new AlertDialog.Builder(this)
                .setTitle(R.string.confirmNumberTitle)
                .setMessage(str)
                .setPositiveButton(R.string.correct, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            activity.openConfirmView();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(R.string.change, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {// do nothing
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Sends the number to the auth endpoint, or to login_new after an R07 answer. The reply then
     * picks the next step: the code screen, the new-device question, or a toast.
     */
    public void openConfirmView() throws ExecutionException, InterruptedException {
        TextView txtCountryName = (TextView) findViewById(R.id.txtCountryName);
        TextView txtCountryCode = (TextView) findViewById(R.id.txtCountryCode);
        TextView txtPhone = (TextView) findViewById(R.id.txtPhone);

        // With no connection nothing happens at all, not even a message.
        if(!reqC.hasConnection(this)){

        } else {
            reqC req = new reqC(this);
            // The array is positional: HTTP method, an empty second entry, URL, then the form
            // body. Example: countryNameCode "FR", code text "33", number "612345678", new_device
            // 1 gives "country=FR&phone_code=33&phone_number=612345678&new_dev=1".
            String[] params=new String[]{
                    "POST",
                    "",
                    VersionServer.getInstance().versionServer+"auth?lang=ru",
                    "country="+countryNameCode+"&phone_code="+txtCountryCode.getText()+"&phone_number="+txtPhone.getText()+
                    (new_device<0?"":"&new_dev="+new_device)
            };
            // After R07 the whole array is replaced. It gets the login_new URL, "number" instead
            // of "phone_number", no new_dev, and the stored uid and secret as fifth and sixth
            // entries. If reading those fails, the auth array above is sent instead.
            if(needLoginNew)// it's after asking or not about removing device
                try {
                    JSONObject obj = userDataS.getUserData();
                    params=new String[]{
                            "POST",
                            "",
                            VersionServer.getInstance().versionServer+"login_new?lang=ru",
                            "country="+countryNameCode+"&phone_code="+txtCountryCode.getText()+"&number="+txtPhone.getText(),
                            obj.getString("uid"),
                            obj.getString("secret")};
                } catch (Exception e) {
                    e.printStackTrace();
                }

            // The listener is registered before execute so it is in place when the response
            // arrives.
            req.setMyTaskCompleteListener(new reqC.OnTaskComplete() {
                @Override
                public void setMyTaskComplete(String response) {
                    try {
                        JSONObject obj = new JSONObject(response);

                        // G01 stores the whole response as the current user data, which later
                        // supplies uid and secret to checkCode.
                        String code=obj.getString("code");
                        if(code.equals("G01" )){

                            userDataS.setUserData(obj);
                            // "sms": "1" means the code is confirmed by sms
                            if(obj.has("sms")) {
                                String rez=obj.getString("sms");
                                showCodeConfirmationView(rez.equals("1"));
                            } else
                                showCodeConfirmationView(false);

                        }else if(code.equals("R08")){
                            // R08 asks whether to switch to this device; both answers resend the
                            // request with new_dev set.
                            changeDeviceQuestion(obj.getString("msg"));// means login and it's new device
                        }else{
                            // Every answer other than G01 and R08 only shows the server's msg; R07
                            // also switches later calls to login_new.
                            if(code.equals("R07")){
                                // login from a new device is needed
                                needLoginNew=true;
                            }
                            Toast.makeText(getApplicationContext(),obj.getString("msg"), Toast.LENGTH_LONG).show();
                        }

                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                }
            });
            req.execute(params);

        }
    }

    /**
     * Both answers record the choice in new_device and then repeat openConfirmView, so the reply
     * reaches the server as new_dev=1 or new_dev=0.
     */
    private void changeDeviceQuestion(String text) {
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            new_device=1;
                            openConfirmView();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            new_device=0;
                            openConfirmView();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }


    /**
     * Resends the auth request from the code screen with the same body as openConfirmView. On G01
     * it only replaces the stored user data and stays on the current screen; R07 and R08 just
     * produce a toast here.
     */
    public void reConfirmView(View v) throws ExecutionException, InterruptedException {
        TextView txtCountryCode = (TextView) findViewById(R.id.txtCountryCode);
        TextView txtPhone = (TextView) findViewById(R.id.txtPhone);

        if(!reqC.hasConnection(this)){

        } else {
            Toast.makeText(getApplicationContext(), R.string.toast_reconfirm, Toast.LENGTH_SHORT).show();
            reqC req = new reqC(this);
            String[] params=new String[]{
                    "POST",
                    "",
                    VersionServer.getInstance().versionServer+"auth?lang=ru",
                    "country="+countryNameCode+"&phone_code="+txtCountryCode.getText()+"&phone_number="+txtPhone.getText()+
                            (new_device<0?"":"&new_dev="+new_device)
            };
            req.execute(params);

            req.setMyTaskCompleteListener(new reqC.OnTaskComplete() {
                @Override
                public void setMyTaskComplete(String response) {
                    try {
                        JSONObject obj = new JSONObject(response);

                        String code=obj.getString("code");
                        if(code.equals("G01" )){
                            userDataS.setUserData(obj);

                        }else{
                            Toast.makeText(getApplicationContext(),obj.getString("msg"), Toast.LENGTH_LONG).show();
                        }

                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                }
            });

        }
    }

    /**
     * Sends the entered code with the number and the stored uid and secret. On success it either
     * moves new users into linking and the profile form, or updates the saved record and finishes.
     */
    public void checkCode() throws ExecutionException, InterruptedException {
        if(reqC.hasConnection(this)){
            TextView txtCode = (TextView) findViewById(R.id.txtCode);
            TextView txtCountryCode = (TextView) findViewById(R.id.txtCountryCode);
            TextView txtPhone = (TextView) findViewById(R.id.txtPhone);
            // Joined without a separator, so code text "33" and number "612345678" become
            // "33612345678"; this value is kept in phoneNumber for addSocial and the saved record.
            String phone_number=""+txtCountryCode.getText()+txtPhone.getText();
            phoneNumber=phone_number;


            try {
                // 1. get access parametrs
                JSONObject obj = userDataS.getUserData();

                //--------------------------------------
                Toast.makeText(getApplicationContext(), R.string.toast_codecheck, Toast.LENGTH_SHORT).show();
                reqC req = new reqC(this);
                // The body carries the number twice, once joined as telephone and once split into
                // phone_code and phone_number, plus new_dev once a device choice was made.
                String[] params=new String[]{
                        "POST",
                        "",
                        VersionServer.getInstance().versionServer+"confirmation?lang=ru",
                        "telephone="+phone_number+"&code="+txtCode.getText()+
                                "&country="+countryNameCode
                                +"&phone_code="+txtCountryCode.getText()+
                                "&phone_number="+txtPhone.getText()+
                                (new_device<0?"":"&new_dev="+new_device)
                        ,obj.getString("uid"),
                        obj.getString("secret")
                };
                req.execute(params);
                final regViewActivity activity=this;
                final String finalPhone_number = phone_number;
                req.setMyTaskCompleteListener(new reqC.OnTaskComplete() {
                    @Override
                    public void setMyTaskComplete(String response) {
                        try {
                            JSONObject obj_response = new JSONObject(response);

                            // On G01 the server returns a new secret, which replaces the old one
                            // in the same JSON taken before the request; that JSON is then stored
                            // again so later calls sign with it.
                            if (obj_response.getString("code").equals("G01" )) {
                                // new secret
                                obj.remove("secret");
                                obj.put("secret",obj_response.getString("secret"));
                                userDataS.setUserData(obj);

                                // is_new true means the account was just created, so the flow goes
                                // on to link the phone and fill the profile instead of finishing;
                                // a missing key throws and is only printed.
                                if(obj_response.getBoolean("is_new")){
                                    addSocial();
                                    return;
                                }


                                // For a returning user the saved record is rewritten. Name,
                                // surname, birthday and the two remaining fields come from the
                                // previous record, while phone, uid and secret are new. It is then
                                // re-read and published. When no record exists this is skipped,
                                // but the activity still finishes.
                                JSONObject user_data_obj= user_data.readUserData(activity);
                                    if(user_data_obj!=null){
                                        // rewrite the stored user data with the new phone and secret
                                         user_data.writeUserData(
                                                activity,
                                                "user_name="+user_data_obj.getString("user_name")+
                                                "&user_second_name="+user_data_obj.getString("user_second_name")+
                                                "&user_birthday="+user_data_obj.getString("user_birthday")+
                                                "&user_phone="+finalPhone_number+
                                                "&uid="+obj.getString("uid")+
                                                "&secret="+obj.getString("secret")+
                                                "&ozon_email="+user_data_obj.getString("ozon_email")+
                                                "&ozon_pass="+user_data_obj.getString("ozon_pass")
                                        );

                                        user_data_obj= user_data.readUserData(activity);
                                        userDataS.setUserData(user_data_obj);

                                    }


                                // Ends the flow with RESULT_OK for the caller.
                                closeIntentAndOpenApp();
                            }else{

                                Toast.makeText(getApplicationContext(),obj_response.getString("msg"), Toast.LENGTH_LONG).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
        }

    }

    /**
     * Registers phoneNumber as a sid of type phone for the account, signed with the uid and the
     * secret just refreshed by checkCode; G01 opens the profile form, anything else shows msg.
     */
    public void addSocial() throws ExecutionException, InterruptedException {
        if(reqC.hasConnection(this)){
            try {

                JSONObject obj = userDataS.getUserData();
                //--------------------------------------
                reqC req = new reqC(this);
                // Depends on checkCode having set phoneNumber; before that the sid would be empty.
                String[] params=new String[]{
                        "POST",
                        "",
                        VersionServer.getInstance().versionServer+"user/social?lang=ru",
                        "sid="+phoneNumber+"&type=phone"
                        ,obj.getString("uid"),
                        obj.getString("secret")
                };
                req.execute(params);
                req.setMyTaskCompleteListener(new reqC.OnTaskComplete() {
                    @Override
                    public void setMyTaskComplete(String response) {
                        Log.d("wini response", response);
                        try {
                            JSONObject obj = new JSONObject(response);

                            if (obj.getString("code").equals("G01" )) {
                                // ask about more data:
                                // name, secondname, date of birth, avatar
                                showPersonalDataView();
                            }else{

                                Toast.makeText(getApplicationContext(),obj.getString("msg"), Toast.LENGTH_LONG).show();
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the country list; its answer comes back in onActivityResult under REQUEST_NEW_COUNTRY.
     */
    public void selectCountry(View v){
        Intent intent = new Intent(this,countriesActivity.class);
        startActivityForResult(intent, REQUEST_NEW_COUNTRY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ImageView imgUserPhoto=(ImageView) findViewById(R.id.imgUserPhoto);
        TextView txtAddUserPhoto = (TextView)findViewById(R.id.txtAddUserPhoto);
        ImageButton btnUserPhoto = (ImageButton)findViewById(R.id.btnUserPhoto);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int x = size.x;
        int y = size.y;

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_TAKE_PHOTO:
                    // Looks for the file the camera intent was told to write in the external
                    // storage root; if it is not found, f stays the directory itself.
                    File f = new File(Environment.getExternalStorageDirectory()
                            .toString());
                    for (File temp : f.listFiles()) {
                        if (temp.getName().equals("volo_user.jpg")) {
                            f = temp;
                            break;
                        }
                    }
                    try {
                        Bitmap bitmap;
                        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

                        bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(),
                                bitmapOptions);

                        // The temporary file is deleted once decoded; the image is saved through
                        // userData and read back, so the screen shows the stored copy.
                        f.delete();
                        user_data.writeProfileImage(this,bitmap)   ;
                        bitmap=user_data.getProfileImage(this);
                        imgUserPhoto.setImageBitmap(bitmap);
                        txtAddUserPhoto.setVisibility(View.INVISIBLE);
                        btnUserPhoto.setVisibility(View.INVISIBLE);

                        // Crops to 1000 by 1000 and recycles the bitmap it was given.
                        // showPersonalDataView then loads the stored image again and fits it to
                        // the screen width.
                        changeUserPhotoSize(1000,1000,bitmap);

                        showPersonalDataView();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    }

                    // Re-applied after returning from the external activity so the custom title
                    // stays the only thing shown in the action bar.
                    actionBar.setDisplayShowHomeEnabled(false);
                    actionBar.setDisplayShowTitleEnabled(false);
                    break;
                case REQUEST_CHOOSE_PICTURE:
                    // Resolves the picked content URI to a file path through the MediaStore DATA
                    // column; the cursor is closed before the file is decoded.
                    Uri selectedImage = data.getData();
                    String[] filePath = { MediaStore.Images.Media.DATA };
                    Cursor c = getContentResolver().query(selectedImage,filePath, null, null, null);
                    c.moveToFirst();
                    int columnIndex = c.getColumnIndex(filePath[0]);
                    String picturePath = c.getString(columnIndex);
                    c.close();
                    Bitmap thumbnail = (BitmapFactory.decodeFile(picturePath));
                    try {

                        user_data.writeProfileImage(this,thumbnail)   ;
                        thumbnail=user_data.getProfileImage(this);

                        imgUserPhoto.setImageBitmap(thumbnail);
                        txtAddUserPhoto.setVisibility(View.INVISIBLE);
                        btnUserPhoto.setVisibility(View.INVISIBLE);
                        changeUserPhotoSize(1000,1000,thumbnail);

                        showPersonalDataView();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    }
                    actionBar.setDisplayShowHomeEnabled(false);
                    actionBar.setDisplayShowTitleEnabled(false);
                    break;
                case REQUEST_NEW_COUNTRY:
                    // The country list returns "none" when nothing was chosen; otherwise the text
                    // is in the name_ISO form that setSelectedCountry splits.
                    String txt=data.getStringExtra("newCountryName");
                    if(!txt.equals("none"))setSelectedCountry(txt);
                    break;
            }
        }
    }

    /**
     * Splits a "name_ISO" value. For "France_FR" the name view shows "France", the code view gets
     * iso2phone.getPhone("FR"), and countryNameCode becomes "FR". A value without "_" throws
     * ArrayIndexOutOfBoundsException.
     */
    private void setSelectedCountry(String newCountryName) {
        TextView txtCountryName = (TextView) findViewById(R.id.txtCountryName);
        TextView txtCountryCode = (TextView) findViewById(R.id.txtCountryCode);
        txtCountryName.setText(newCountryName.split("_")[0]);
        txtCountryCode.setText(iso2phone.getPhone(newCountryName.split("_")[1]));
        countryNameCode = newCountryName.split("_")[1];
    }

    /**
     * Fills the country name, phone code and countryNameCode from the location address, or from
     * the default locale when the address lookup reports an error.
     */
    private void setCountry() {
        GPSService mGPSService = new GPSService(this);
        mGPSService.getLocation();
        boolean is_getDefaultCountry=false;

        // When location is unavailable the whole block below is skipped, so the views keep their
        // layout text and countryNameCode stays at its initial value.
        if (mGPSService.isLocationAvailable == false) {
            is_getDefaultCountry=true;
        }
        if(!is_getDefaultCountry) {
            // Getting location co-ordinates
            String address = mGPSService.getLocationAddress();
            // The address is expected as "name_ISO"; a first part equal to "error" marks a failed
            // lookup and switches to the locale fallback.
            is_getDefaultCountry = address.split("_")[0].equals("error");
            mGPSService.closeGPS();

            TextView txtCountryName = (TextView) findViewById(R.id.txtCountryName);
            TextView txtCountryCode = (TextView) findViewById(R.id.txtCountryCode);
            if(!is_getDefaultCountry) {
                txtCountryName.setText(address.split("_")[0]);
                txtCountryCode.setText(iso2phone.getPhone(address.split("_")[1]));
                countryNameCode=address.split("_")[1];
            }else{
                // address lookup failed, use the default locale's country
                String country = Locale.getDefault().getCountry();
                // The country name is shown in the locale's own language; for language "de" and
                // country "DE" it is "Deutschland", and countryNameCode becomes "DE".
                String lang = Locale.getDefault().getLanguage();
                Locale loc = new Locale(lang, country);
                String countryName = loc.getDisplayCountry(loc);
                txtCountryName.setText(countryName);
                txtCountryCode.setText(iso2phone.getPhone(country));
                countryNameCode=country;
            }
        }
    }


    /**
     * Shows the code screen with the number in its description and fills the code field. When fast
     * is false it submits the code at once through checkCode. When true it waits for the action
     * bar button, which routes step 2 to checkCode.
     */
    private void showCodeConfirmationView(boolean fast){
        TextView mTitleTextView = (TextView)mCustomView.findViewById(R.id.txtActbarTitle);
        mTitleTextView.setText(R.string.actbarcodecinf_title);


        TextView txtCountryCode = (TextView) findViewById(R.id.txtCountryCode);
        TextView txtPhone = (TextView) findViewById(R.id.txtPhone);
        // A space is put between code and number here for display only; checkCode joins them
        // without one.
        String phone_number=txtCountryCode.getText()+" "+txtPhone.getText()+"";
        String txtDesc = String.format(getString(R.string.txtPhoneConfDesc1),
                phone_number);
        TextView txtPhoneConfDesc1 = (TextView) findViewById(R.id.txtPhoneConfDesc1);
        txtPhoneConfDesc1.setText(txtDesc);

        // Step number and flipper child are set together so the action bar submits the code from
        // this screen.
        reg_view_number = 2;
        VFlipper.setDisplayedChild(2);
        TextView txtCode = (TextView) findViewById(R.id.txtCode);
        if(fast) {
            txtCode.setText(""+8765);
        }else{

            txtCode.setText(""+8765);
            try {
                checkCode();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Prepares the profile screen: parallax scrolling, screen-height layout, a date picker for the
     * birthday field, and the avatar or a default background. It then flips to step 3.
     */
    private void showPersonalDataView() throws ExecutionException, InterruptedException {

        TextView mTitleTextView = (TextView)mCustomView.findViewById(R.id.txtActbarTitle);
        mTitleTextView.setText(R.string.actbarpersdata_title);

        final EditText txtPersBirth = (EditText) findViewById(R.id.txtPersBirth);

        // mechanics for changing scroll scrolling paralax for avatar foto
        BounceScrollView sclPersData = (BounceScrollView) findViewById(R.id.sclPersData);
        // Scroll changes come back through onScrollChanged, which moves the photo and its prompt
        // by the scroll offset.
        sclPersData.setScrollViewListener(this);
        // make fited to screen frame included button and rl with scroll, should do before set var with y
        FrameLayout frmButtom = (FrameLayout)findViewById(R.id.frmButtom);
        RelativeLayout rlData = (RelativeLayout) findViewById(R.id.rlData);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int x = size.x;
        int y = size.y;
        // Both containers are set to the full screen height before the photo is placed; the value
        // comes from the display, not from measured views.
        rlData.getLayoutParams().height=y;
        frmButtom.getLayoutParams().height=y;

        // set date picker
        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // Each picked date is written into the shared calendar and shown at once;
                // updateUserData later parses the label text, not the calendar.
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabel();
            }

        };
        txtPersBirth.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The picker opens on the calendar's current value, so it reopens on the last
                // chosen date.
                new DatePickerDialog(regViewActivity.this, date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        // load the user avatar, or the default background when there is none
        ImageView imgUserPhoto=(ImageView) findViewById(R.id.imgUserPhoto);
        Bitmap bitmap;
        try {
            // A throw and a null result both fall back to the bundled background, decoded and
            // cropped to screen width by 1000.
            bitmap =  user_data.getProfileImage(this);
        } catch (Throwable e) {
            // loading from resources
            bitmap = ScalingUtilities.decodeResource(getResources(), R.drawable.user_photo_back, x, 1000, ScalingUtilities.ScalingLogic.CROP);

        }

        if(bitmap==null){

            bitmap = ScalingUtilities.decodeResource(getResources(), R.drawable.user_photo_back, x, 1000, ScalingUtilities.ScalingLogic.CROP);

        }else{
            TextView txtAddUserPhoto = (TextView)findViewById(R.id.txtAddUserPhoto);
            ImageButton btnUserPhoto = (ImageButton)findViewById(R.id.btnUserPhoto);
            // With a saved avatar the add-photo button and caption are hidden, since a photo is
            // already present.
            txtAddUserPhoto.setVisibility(View.INVISIBLE);
            btnUserPhoto.setVisibility(View.INVISIBLE);
        }
        imgUserPhoto.setImageBitmap(bitmap);
        // Crops to screen width by 1000 and recycles the original, so only the scaled copy stays
        // on screen.
        changeUserPhotoSize(x,1000,bitmap);
        //update label when opening
        updateLabel();

        // The step is set only after the screen is prepared, so the action bar button sends the
        // profile only once this view is shown.
        reg_view_number = 3;
        VFlipper.setDisplayedChild(3);
    }

    /**
     * Replaces the image with a cropped copy of the given size and recycles the source bitmap, so
     * callers must not use that bitmap afterwards.
     */
    private void changeUserPhotoSize(int x, int y, Bitmap bitmap) {
        ImageView imgUserPhoto=(ImageView) findViewById(R.id.imgUserPhoto);
        Bitmap scaledBitmap= ScalingUtilities.createScaledBitmap(bitmap, x, y, ScalingUtilities.ScalingLogic.CROP);;
        bitmap.recycle();
        imgUserPhoto.setImageBitmap(scaledBitmap);
    }

    /**
     * Places the photo, add button and caption from a value h that grows as the form scrolls down.
     * The photo slides up at half speed, the button follows, and the caption sits below the
     * button.
     */
    private void changeUserPhotoSize(int h) {


        RelativeLayout regPersData= (RelativeLayout) findViewById(R.id.regPersData);
        ImageView imgUserPhoto=(ImageView) findViewById(R.id.imgUserPhoto);

        // Integer arithmetic, clamped so the photo never moves below its top. Example: h = -100
        // gives -(350)/2 = -175; h = 300 gives 25, which is clamped to 0.
        float new_top=-(250-h)/2; // that means user photo place - 250 from top
        if(new_top>0)new_top=0;
        imgUserPhoto.setY(new_top);
        regPersData.updateViewLayout(imgUserPhoto, imgUserPhoto.getLayoutParams());

        ImageButton btnUserPhoto =(ImageButton) findViewById(R.id.btnUserPhoto);
        // Example: h = -100 puts the button at -50 + 10 = -40.
        new_top=h/2+10;// that means user 10px from top + align center
        btnUserPhoto.setY(new_top);
        regPersData.updateViewLayout(btnUserPhoto, btnUserPhoto.getLayoutParams());

        TextView txtAddUserPhoto = (TextView)findViewById(R.id.txtAddUserPhoto);
        // Uses the button's measured height, so the caption stays 10 pixels under the button
        // wherever it moved.
        new_top+=btnUserPhoto.getHeight()+10;// 10px below the button
        txtAddUserPhoto.setY(new_top);
        regPersData.updateViewLayout(txtAddUserPhoto, txtAddUserPhoto.getLayoutParams());

    }

    @Override
    public void onScrollChanged(BounceScrollView scrollView, int x, int y,
                                int oldx, int oldy) {
        // Negated so scrolling down by y moves the photo up; y = 100 arrives as h = -100.
        changeUserPhotoSize(-y);
    }

    /**
     * Pattern and locale must match those in updateUserData, which parses this text back into a
     * date.
     */
    private void updateLabel() {

        String myFormat = "dd MMMM yyyy";
        String country = Locale.getDefault().getCountry();
        String lang = Locale.getDefault().getLanguage();
        Locale loc = new Locale(lang, country);

        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, loc);

        final EditText txtPersBirth = (EditText) findViewById(R.id.txtPersBirth);
        txtPersBirth.setText(sdf.format(myCalendar.getTime()));
    }


    /**
     * Offers camera, gallery or cancel; the camera result arrives as REQUEST_TAKE_PHOTO and the
     * gallery result as REQUEST_CHOOSE_PICTURE.
     */
    public void selectPhoto(View v) {
        // call camera
        final CharSequence[] options = {
                "Сделать фотографию",
                "Выбрать из галереи",
                "Отмена"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.txtAddPhoto);
        builder.setItems(options, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Choices are matched by their exact text, so the labels in options and these
                // comparisons must change together.
                if (options[item].equals("Сделать фотографию")) {

                    Intent intent = new Intent(
                            MediaStore.ACTION_IMAGE_CAPTURE);
                    // The output file name must match the name onActivityResult searches for in
                    // the same directory.
                    intent.putExtra(
                            MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(new File(Environment
                                    .getExternalStorageDirectory(), "volo_user.jpg")));
                    startActivityForResult(intent, REQUEST_TAKE_PHOTO);
                } else if (options[item].equals("Выбрать из галереи")) {
                    Intent intent = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                    startActivityForResult(
                            intent, REQUEST_CHOOSE_PICTURE);

                } else if (options[item].equals("Отмена")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Checks that first name and surname are filled in, then sends the profile with the birthday
     * in seconds and the avatar, if any. On success it saves the record locally and finishes.
     */
    public void updateUserData() throws ExecutionException, InterruptedException, ParseException {

        TextView txtPersName = (TextView)findViewById(R.id.txtPersName);
        String name = txtPersName.getText()+"";
        final TextView txtPersBirth = (TextView) findViewById(R.id.txtPersBirth);
        TextView txtSPersName = (TextView)findViewById(R.id.txtSPersName);
        String sname = txtSPersName.getText()+"";

        // Only name and surname are required; the first empty one shows a toast and nothing is
        // sent.
        if(name.equals("")){
            Toast.makeText(getApplicationContext(),R.string.txtEnterName, Toast.LENGTH_LONG).show();
        }else if(sname.equals("")){
            Toast.makeText(getApplicationContext(),R.string.txtEnterSName, Toast.LENGTH_LONG).show();
        }else{
            Toast.makeText(getApplicationContext(),R.string.txtProfileUpdate, Toast.LENGTH_LONG).show();
            String str_date = txtPersBirth.getText()+"";
            String myFormat = "dd MMMM yyyy";
            String country = Locale.getDefault().getCountry();
            String lang = Locale.getDefault().getLanguage();
            Locale loc = new Locale(lang, country);
            SimpleDateFormat formatter = new SimpleDateFormat(myFormat, loc);

            Bitmap bitmap=null;
            try {
                // A missing or unreadable avatar leaves img empty, so the request simply has no
                // f_img parameter.
                bitmap = user_data.getProfileImage(this);
            } catch (IOException e) {
                e.printStackTrace();
            }
            String img = "";
            if(bitmap!=null) {
                // JPEG bytes are Base64 encoded and then percent-encoded, so "+", "/", "=" and
                // line breaks in the Base64 text do not break the form body.
                String imgBase64 = encodeTobase64(bitmap);
                img = "&f_img=" + Uri.encode(imgBase64);
            }

            try {
                // Parses the label with the same pattern and locale that updateLabel uses.
                // Milliseconds become whole seconds, e.g. 1,500,000,000,123 ms is sent as
                // 1,500,000,000. If parsing fails, the outer catch swallows it silently and
                // nothing is sent.
                long time = formatter.parse(str_date).getTime()/1000;

                // Held in a one-element array so the response listener can replace the object
                // after re-reading the saved record.
                final JSONObject[] obj = {userDataS.getUserData()};
                //-------------------------------------------------------------------
                                        // sex Male or not, checbox
                                        String sex = "0";

                                        RadioButton rbM = (RadioButton) findViewById(R.id.rbM);
                                        // Sex is "1" when the male button is checked and "0" in
                                        // every other case, including neither checked.
                                        if(rbM.isChecked())sex = "1";


                                        // Each optional field gets a trailing space before
                                        // encoding, so an empty field is sent as one encoded
                                        // space.
                                        String city = ((TextView)findViewById(R.id.txtCity)).getText()+" ";
                                        String bootsSize = ((TextView)findViewById(R.id.txtBS)).getText()+" ";
                                        String clothSize = ((TextView)findViewById(R.id.txtCS)).getText()+" ";
                                        String status = ((TextView)findViewById(R.id.txtHelloUser)).getText()+" ";


                                        if(!reqC.hasConnection(this)){

                                        } else {
                                            reqC req = new reqC(this);
                                            // Sent as PATCH with the stored uid and secret; name
                                            // and surname are percent-encoded, and bd is the
                                            // birthday in seconds.
                                            String[] params = new String[]{
                                                    "PATCH",
                                                    "",
                                                    VersionServer.getInstance().versionServer + "user/profile?lang=ru",
                                                    "name=" + Uri.encode(name) + "&surname=" + Uri.encode(sname) + "&sex=" + sex +
                                                            "&shoes=" + Uri.encode(bootsSize) + "&dress=" + Uri.encode(clothSize) + "&status=" +
                                                            Uri.encode(status) + "&city=" + Uri.encode(city) + "&bd=" + time+img
                                                    , obj[0].getString("uid")
                                                    , obj[0].getString("secret")
                                            };
                                            req.execute(params);
                                            final regViewActivity activity=this;
                                            req.setMyTaskCompleteListener(new reqC.OnTaskComplete() {
                                                @Override
                                                public void setMyTaskComplete(String response) {
                                                    Log.d("wini response", response);
                                                    try {
                                                        JSONObject obj_response = new JSONObject(response);

                                                        // On G01 the saved record is rebuilt from the form
                                                        // values, phoneNumber and the current credentials.
                                                        // The birthday is stored as the seconds value, and
                                                        // the last two fields are copied from the previous
                                                        // saved record.
                                                        if (obj_response.getString("code").equals("G01")) {

                                                                    // the stored shop account is kept
                                                                    JSONObject stored = user_data.readUserData(activity);
                                                                    user_data.writeUserData(
                                                                            activity,
                                                                            "user_name=" + name +
                                                                                    "&user_second_name=" + sname +
                                                                                    "&user_birthday=" + time +
                                                                                    "&user_phone=" + phoneNumber +
                                                                                    "&uid=" + obj[0].getString("uid") +
                                                                                    "&secret=" + obj[0].getString("secret") +
                                                                                    "&ozon_email=" + stored.getString("ozon_email") +
                                                                                    "&ozon_pass=" + stored.getString("ozon_pass")
                                                                    );
                                                                    // The rewritten record is read back and published to
                                                                    // the singleton before the activity finishes with
                                                                    // RESULT_OK.
                                                                    obj[0] = user_data.readUserData(activity);
                                                                    userDataS.setUserData(obj[0]);
                                                                    closeIntentAndOpenApp();

                                                        } else {
                                                            Toast.makeText(getApplicationContext(), obj_response.getString("msg"), Toast.LENGTH_LONG).show();
                                                        }

                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                    }

                                                }
                                            });
                                        }


            } catch (Throwable e) {
            }


        }
    }

    /**
     * Compresses at JPEG quality 100 and Base64-encodes with DEFAULT flags, which insert line
     * breaks into long output.
     */
    public static String encodeTobase64(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] b = baos.toByteArray();
        String imageEncoded = Base64.encodeToString(b,Base64.DEFAULT);

        Log.e("LOOK", imageEncoded);
        return imageEncoded;
    }
    /**
     * Reverses encodeTobase64; BitmapFactory returns null when the decoded bytes are not an image.
     */
    public static Bitmap decodeBase64(String input) {
        byte[] decodedByte = Base64.decode(input, Base64.DEFAULT);
        return BitmapFactory
                .decodeByteArray(decodedByte, 0, decodedByte.length);
    }


    /**
     * Returns RESULT_OK with an empty intent and closes the activity, handing control back to
     * whoever started it.
     */
    public void closeIntentAndOpenApp(){
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * The two radio buttons are toggled by hand in both handlers so exactly one of them is checked
     * after either is tapped.
     */
    public void selectMSex(View v) {
        RadioButton rbM = (RadioButton) findViewById(R.id.rbM);
        rbM.setChecked(true);
        RadioButton rbF = (RadioButton) findViewById(R.id.rbF);
        rbF.setChecked(false);
    }
    public void selectFSex(View v) {
        RadioButton rbM = (RadioButton) findViewById(R.id.rbM);
        rbM.setChecked(false);
        RadioButton rbF = (RadioButton) findViewById(R.id.rbF);
        rbF.setChecked(true);
    }
}
