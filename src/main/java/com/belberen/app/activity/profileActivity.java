/*
 * Shows and edits the current user's profile. onCreate builds a custom action bar and calls
 * showPersonalDataView, which fills the form from the userDataSingleton JSON and from the birth,
 * name, sname and img_path intent extras. The photo can be replaced through a camera or gallery
 * intent. onActivityResult stores the new bitmap through userData, sets is_new_photo and redraws
 * the form, so the locally stored image is shown instead of the remote one. Scrolling the
 * BounceScrollView moves the photo and its add-photo controls through onScrollChanged.
 * updateUserData validates the form and sends a PATCH through reqC; on the server's success code
 * it stores the data locally and reports res up, while Back and server errors report res cancel.
 */
package com.belberen.app.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belberen.app.R;
import com.belberen.app.helper.ImageLoader;
import com.belberen.app.helper.ScalingUtilities;
import com.belberen.app.helper.VersionServer;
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
import java.util.Date;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class profileActivity extends MainActivity implements ScrollViewListener {
    /**
     * Local store for the profile image, read and written here, and the target of writeUserData
     * after a successful save. It is separate from the singleton below, which supplies the profile
     * JSON and the uid and secret.
     */
    userData user_data;
    ActionBar actionBar;
    View mCustomView;
    /**
     * Request codes passed to startActivityForResult in selectPhoto and matched in
     * onActivityResult to tell a camera shot from a gallery pick.
     */
    final int REQUEST_TAKE_PHOTO = 0;
    final int REQUEST_CHOOSE_PICTURE = 1;
    /**
     * Set once a new photo has been stored. From then on showPersonalDataView shows the local
     * profile image even when the img_path extra names a remote one.
     */
    boolean is_new_photo = false;

    public ImageLoader imageLoader;
    userDataSingleton userDataS;
    /**
     * Backs the birthday picker. It starts at the current time and changes only in onDateSet, so
     * the picker opens on today, not on the birthday loaded from the intent, until the user picks
     * a date.
     */
    Calendar myCalendar = Calendar.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity with the VersionServer singleton; updateUserData later reads the
        // server base address from the same singleton.
        VersionServer.getInstance().activity = this;
        setContentView(R.layout.activity_profile);
        imageLoader = new ImageLoader(getApplicationContext(), 700);
        actionBar = getActionBar();
        userDataS = userDataSingleton.getInstance();
        user_data = new userData();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        // The custom bar layout replaces the home icon and title, and its btnCreateItem view is
        // relabelled as the profile update action.
        mCustomView = LayoutInflater.from(this).inflate(R.layout.actbar_title_c, null);
        TextView txtTitle = (TextView) mCustomView
                .findViewById(R.id.txtActbarTitle);
        txtTitle.setText(R.string.txtProfileTitle);

        TextView txtBtnCreateItem = (TextView) mCustomView
                .findViewById(R.id.btnCreateItem);
        txtBtnCreateItem.setText(R.string.profileUpdate);
        actionBar.setCustomView(mCustomView);
        actionBar.setDisplayShowCustomEnabled(true);

        // Loading the form can throw the checked exceptions of getUserData. They are only printed,
        // and the form keeps its inflated defaults.
        try {
            showPersonalDataView();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void actBarMenuItemClicked(View v) throws ExecutionException, InterruptedException, ParseException {
        // Only btnCreateItem is handled; any other id falls through and does nothing.
        switch (v.getId()) {
            case R.id.btnCreateItem:
                updateUserData();
                break;
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // если нажата кнопка Назад
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // Only the first key-down of a press counts, so holding Back finishes once. The result
            // code is RESULT_OK either way, and res cancel here versus res up after a save is what
            // tells the caller apart.
            Intent intent = new Intent();
            intent.putExtra("res", "cancel");
            setResult(RESULT_OK, intent);
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void showPersonalDataView() throws ExecutionException, InterruptedException {
        // A text field is filled only when its key exists and the value is not the literal text
        // null, which is what getString yields for a JSON null. Otherwise the field keeps its
        // layout text.
        JSONObject obj = userDataS.getUserData();
        try {

            if (obj.has("dress") && !obj.getString("dress").equals("null")) {
                EditText txtCSA = (EditText) findViewById(R.id.txtCSA);
                txtCSA.setText(obj.getString("dress"));
            }

            if (obj.has("shoes") && !obj.getString("shoes").equals("null")) {
                EditText txtBSA = (EditText) findViewById(R.id.txtBSA);
                txtBSA.setText(obj.getString("shoes"));
            }

            if (obj.has("status") && !obj.getString("status").equals("null")) {
                EditText txtHelloUserA = (EditText) findViewById(R.id.txtHelloUserA);
                txtHelloUserA.setText(obj.getString("status"));
            }

            if (obj.has("city") && !obj.getString("city").equals("null")) {
                EditText txtCityA = (EditText) findViewById(R.id.txtCityA);
                txtCityA.setText(obj.getString("city"));
            }


            // Sex 0 selects the female button; any other value, or a missing key, selects male.
            // updateUserData writes the same mapping back, male as 1 and otherwise 0.
            if(obj.has("sex") && obj.getString("sex").equals("0")) {
                RadioButton rbMA = (RadioButton) findViewById(R.id.rbMA);
                rbMA.setChecked(false);

                RadioButton rbFA = (RadioButton) findViewById(R.id.rbFA);
                rbFA.setChecked(true);
            } else {
                RadioButton rbMA = (RadioButton) findViewById(R.id.rbMA);
                rbMA.setChecked(true);

                RadioButton rbFA = (RadioButton) findViewById(R.id.rbFA);
                rbFA.setChecked(false);
            }

        } catch (JSONException e1) {
            e1.printStackTrace();
        }


        EditText txtPersBirth = (EditText) findViewById(R.id.txtPersBirthA);
        final String res;
        // Birthday, name and surname come from intent extras, not from the singleton JSON. birth
        // must be seconds as decimal text, or a single space meaning no date.
        res = getDate(getIntent().getStringExtra("birth"));
        txtPersBirth.setText(res);

        if (getIntent().getStringExtra("name") != null && !getIntent().getStringExtra("name").equals("null")) {
            EditText txtPersName = (EditText) findViewById(R.id.txtPersNameA);
            txtPersName.setText(getIntent().getStringExtra("name"));
        }

        if (getIntent().getStringExtra("sname") != null && !getIntent().getStringExtra("sname").equals("null")) {
            TextView txtSPersName = (TextView) findViewById(R.id.txtSPersNameA);
            txtSPersName.setText(getIntent().getStringExtra("sname"));
        }

        BounceScrollView sclPersData = (BounceScrollView) findViewById(R.id.sclPersDataA);
        // Registers this activity so that onScrollChanged can move the photo as the form scrolls.
        sclPersData.setScrollViewListener(this);

        RelativeLayout rlData = (RelativeLayout) findViewById(R.id.rlDataA);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;


        // Stretches the data container to the full screen height in pixels, read from the default
        // display.
        rlData.getLayoutParams().height = height;

        // A picked date goes into myCalendar, and updateLabel rewrites the field from it. The
        // field text is what updateUserData later parses.
        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabel();
            }

        };
        txtPersBirth.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Opens on myCalendar's year, month and day. Months are zero-based in both
                // Calendar and DatePickerDialog, so the month passes through unchanged.
                new DatePickerDialog(profileActivity.this, date, myCalendar
                        .get(Calendar.YEAR), myCalendar
                        .get(Calendar.MONTH), myCalendar
                        .get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        // The local image is used when no remote path was given or a new photo was just picked. If
        // reading it throws or returns null, the placeholder drawable is decoded at screen width
        // by 1000 with cropping, and the add-photo controls stay visible; a real image hides them.
        if (getIntent().getStringExtra("img_path").equals("") || is_new_photo) {
            ImageView imgUserPhoto = (ImageView) findViewById(R.id.imgUserPhotoA);
            Bitmap bitmap_myImg;
            try {
                bitmap_myImg = user_data.getProfileImage(this);
            } catch (Throwable throwable) {
                bitmap_myImg = ScalingUtilities.decodeResource(getResources(), R.drawable.user_photo_back, width, 1000, ScalingUtilities.ScalingLogic.CROP);
            }

            if (bitmap_myImg == null) {
                bitmap_myImg = ScalingUtilities.decodeResource(getResources(), R.drawable.user_photo_back, width, 1000, ScalingUtilities.ScalingLogic.CROP);
            } else {
                TextView txtAddUserPhoto = (TextView) findViewById(R.id.txtAddUserPhotoA);
                ImageButton btnUserPhoto = (ImageButton) findViewById(R.id.btnUserPhotoA);
                txtAddUserPhoto.setVisibility(View.INVISIBLE);
                btnUserPhoto.setVisibility(View.INVISIBLE);
            }

            imgUserPhoto.setImageBitmap(bitmap_myImg);
            // The placeholder also goes through this rescale. The helper recycles the bitmap it
            // receives, so bitmap_myImg must not be used after this call.
            changeUserPhotoSize(width, 1000, bitmap_myImg);
        } else {
            // For a remote photo the loader fills the view, and the add-photo controls are hidden
            // because a photo already exists.
            imageLoader.DisplayImage(getIntent().getStringExtra("img_path"), (ImageView)
                    findViewById(R.id.imgUserPhotoA));
            TextView txtAddUserPhoto = (TextView) findViewById(R.id.txtAddUserPhotoA);
            ImageButton btnUserPhoto = (ImageButton) findViewById(R.id.btnUserPhotoA);
            txtAddUserPhoto.setVisibility(View.INVISIBLE);
            btnUserPhoto.setVisibility(View.INVISIBLE);

        }
    }

    /**
     * Turns a seconds value into the localized d.MM.yyyy label. For example, 1500000000 becomes
     * 1500000000000 milliseconds and is then formatted in the device time zone. A single space
     * passes through unchanged as the no-birthday marker that updateUserData recognises.
     */
    private String getDate(String timeBD) {
        String res;
        if (timeBD.equals(" ")) {
            res = " ";
        } else {
            long timestampBD = Long.parseLong(timeBD) * 1000;
            // Uses the same pattern and current locale as updateLabel and updateUserData, so a
            // label written here parses back there.
            Configuration config = new Configuration(getBaseContext().getResources().getConfiguration());
            SimpleDateFormat formatter = new SimpleDateFormat("d.MM.yyyy г.", config.locale);
            res = formatter.format(new Date(timestampBD));
        }
        return res;
    }

    private void changeUserPhotoSize(int w, int h, Bitmap bitmap_myImg) {
        ImageView imgUserPhoto = (ImageView) findViewById(R.id.imgUserPhotoA);
        // Scales and crops to w by h, then recycles the source. Only the scaled copy stays in the
        // view, and the caller's reference is dead afterwards.
        Bitmap scaledBitmap = ScalingUtilities.createScaledBitmap(bitmap_myImg, w, h, ScalingUtilities.ScalingLogic.CROP);
        bitmap_myImg.recycle();
        imgUserPhoto.setImageBitmap(scaledBitmap);

    }

   // moves the photo and its buttons along with the scroll offset
   private void changeUserPhotoSize(int h) {
        ImageView imgUserPhoto = (ImageView) findViewById(R.id.imgUserPhotoA);

        // h is the negated scroll offset, and the arithmetic is on ints. At offset 0 the photo
        // sits at -(250)/2 = -125; at offset 100, h is -100 and it sits at -(350)/2 = -175, so it
        // rises at half the scroll speed. The clamp stops it going below 0, which applies only
        // once h exceeds 250.
        float new_top = -(250 - h) / 2;
        if (new_top > 0)
            new_top = 0;
        imgUserPhoto.setY(new_top);

        ImageButton btnUserPhoto = (ImageButton) findViewById(R.id.btnUserPhotoA);
        // The button follows half of h plus a 10 pixel margin, so offset 100 gives 10 + (-100)/2 =
        // -40. The label sits a further button height plus 10 below, which needs the button to be
        // laid out already so its height is known.
        new_top = 10 + h / 2;
        btnUserPhoto.setY(new_top);

        TextView txtAddUserPhoto = (TextView) findViewById(R.id.txtAddUserPhotoA);
        new_top = 10 + h / 2 + btnUserPhoto.getHeight() + 10;
        txtAddUserPhoto.setY(new_top);

    }

    @Override
    public void onScrollChanged(BounceScrollView scrollView, int x, int y, int oldx, int oldy) {
        // Passes the negated vertical offset, so scrolling down gives the photo layout a negative
        // h.
        changeUserPhotoSize(-y);
    }

    private void updateLabel() {

        Configuration config = new Configuration(getBaseContext().getResources().getConfiguration());
        // Uses the same pattern and locale as getDate, so text from a picked date is accepted by
        // the parse in updateUserData.
        SimpleDateFormat formatter = new SimpleDateFormat("d.MM.yyyy г.", config.locale);
        String date = formatter.format(myCalendar.getTime());
        EditText txtPersBirth = (EditText) findViewById(R.id.txtPersBirthA);
        txtPersBirth.setText(date);
    }

    public void selectPhoto(View v) {
        // The chosen item is matched by its text, so these labels and the comparisons below must
        // stay identical. The third item only dismisses the dialog.
        final CharSequence[] options = { "Сделать фотографию", "Выбрать из галереи", "Отмена" };
        AlertDialog.Builder builder = new AlertDialog.Builder(
                this);
        builder.setTitle(R.string.txtAddPhoto);
        builder.setItems(options, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (options[item].equals("Сделать фотографию")) {

                    Intent intent = new Intent(
                            MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera writes the full image to a fixed file in the external storage
                    // root. onActivityResult looks for that same name, decodes the file and
                    // deletes it.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri
                            .fromFile(new File(Environment
                                    .getExternalStorageDirectory(),
                                    "volo_user.jpg")));
                    startActivityForResult(intent, REQUEST_TAKE_PHOTO);

                } else if (options[item].equals("Выбрать из галереи")) {

                    // For a gallery pick, onActivityResult resolves the returned Uri to a file
                    // path through the media DATA column.
                    Intent intent = new Intent(
                            Intent.ACTION_PICK,
                            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, REQUEST_CHOOSE_PICTURE);

                } else if (options[item].equals("Отмена")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }
    public void updateUserData() throws ExecutionException, InterruptedException, ParseException {

        // Prefixing an empty string turns the CharSequence into a String that can be compared with
        // empty text.
        String txtPersName = "" + ((TextView) findViewById(R.id.txtPersNameA)).getText();
        TextView txtPersBirth = (TextView) findViewById(R.id.txtPersBirthA);
        String txtSName = "" + ((TextView) findViewById(R.id.txtSPersNameA)).getText();



        // Name is checked before surname, so only one toast shows at a time, and nothing is sent
        // until both are non-empty.
        if (txtPersName.equals("")) {
            Toast.makeText(getApplicationContext(), R.string.txtEnterName, Toast.LENGTH_LONG).show();
        } else if (txtSName.equals("")) {
            Toast.makeText(getApplicationContext(), R.string.txtEnterSName, Toast.LENGTH_LONG).show();
        }

        else {

            // This toast appears before the request is built, so it shows even when no request
            // ends up being sent.
            Toast.makeText(getApplicationContext(), R.string.txtProfileUpdate, Toast.LENGTH_LONG).show();
            String str_date = "" + txtPersBirth.getText();

            Configuration config = new Configuration(getBaseContext().getResources().getConfiguration());
            SimpleDateFormat formatter = new SimpleDateFormat("d.MM.yyyy г.", config.locale);
            Bitmap bitmap_myImg = null;
            try {
                // The image sent is whatever the local profile store holds, not what the view
                // shows; with none stored, f_img is left out of the body. An IOException here is
                // only printed, and the save goes on without an image.
                bitmap_myImg = user_data.getProfileImage(this);

            } catch (IOException e) {
                e.printStackTrace();
            }

            String img = "";
            if (bitmap_myImg != null) {

                String imgBase64 = encodeTobase64(bitmap_myImg);
                // The base64 text is URI-encoded because Base64.DEFAULT output contains line
                // breaks and characters such as plus and slash, which would otherwise break the
                // form body.
                img = "&f_img=" + Uri.encode(imgBase64);
            }
            try {

                // Converts the label back to seconds, the same unit getDate reads. The single space
                // of "no birthday" stays a space and no bd is sent. Other text that does not fit the
                // pattern throws ParseException, and the Throwable catch at the end then drops the
                // request, so nothing is sent.
                final String timestampBD = str_date.equals(" ") ? " " : "" + formatter.parse(str_date).getTime() / 1000;

                // uid and secret from this JSON authenticate the request. A missing key throws
                // JSONException, which the outer catch turns into one log line.
                final JSONObject uData = userDataS.getUserData();
                String sex = "0";

                boolean isMale = ((RadioButton) findViewById(R.id.rbMA)).isChecked();
                if(isMale) {
                    sex = "1";
                }

                // Each free-text field gets a trailing space, so an empty field is sent as a
                // single space rather than as nothing.
                final String city = "" + ((TextView) findViewById(R.id.txtCityA)).getText() + " ";
                final String boots_size = "" + ((TextView) findViewById(R.id.txtBSA)).getText() + " ";
                final String clothes_size = "" + ((TextView) findViewById(R.id.txtCSA)).getText() + " ";
                final String status = "" + ((TextView) findViewById(R.id.txtHelloUserA)).getText() + " ";


                // Without a connection no request is sent, and the screen stays open with no
                // further message.
                if (reqC.hasConnection(this)) {
                    reqC req = new reqC(this);
                    // The body is form-encoded text with each user-typed value URI-encoded, and bd
                    // appears only when a birthday is set. uid and secret travel as separate
                    // arguments to reqC.
                    req.execute("PATCH", "", VersionServer.getInstance().versionServer + "user/profile?lang=ru",
                            "name=" + Uri.encode(txtPersName) + "&surname=" + Uri.encode(txtSName)
                                    + "&sex=" + sex
                                    + "&shoes=" + Uri.encode(boots_size)
                                    + "&dress=" + Uri.encode(clothes_size)
                                    + "&status=" + Uri.encode(status) + "&city=" + Uri.encode(city)
                                    + (timestampBD.equals(" ") ? "" : "&bd=" + timestampBD) + img, uData.getString("uid"), uData.getString("secret"));
                    final profileActivity activity = this;
                    req.setMyTaskCompleteListener(new reqC.OnTaskComplete() {
                        @Override
                        public void setMyTaskComplete(String response) {
                            // Receives the raw response text, which must be a JSON object with a
                            // code field. A parse failure is only printed, and the screen stays
                            // open.
                            Log.d("wini response", response);
                            try {
                               JSONObject obj_response = new JSONObject(response);
                                String code = obj_response.getString("code");
                                Intent intent = new Intent();
                                // G01 counts as success. The local copy is rewritten only when the
                                // profile JSON still has user_phone, uid and secret, and the
                                // birthday is stored as the same seconds text that was sent, or a
                                // single space.
                                if (code.equals("G01")) {

                                    if (uData.has("user_phone") && uData.has("uid") && uData.has("secret")) {
                                        user_data.writeUserData(activity, "user_name="+txtPersName
                                                +"&user_second_name="+txtSName+"&user_birthday="+timestampBD
                                                +"&user_phone="+uData.getString("user_phone")+"&uid="+ uData.getString("uid")
                                                +"&secret="+uData.getString("secret")+"&ozon_email="+uData.getString("ozon_email")
                                                +"&ozon_pass="+ uData.getString("ozon_pass"));
                                    } else {
                                        Log.d("wini err", "incomplete user data");
                                    }

                                    intent.putExtra("res", "up");
                                } else {
                                    // Any other code shows the server's msg and reports res
                                    // cancel. setResult still uses RESULT_OK, so the caller must
                                    // read res to tell the cases apart.
                                    Toast.makeText(getApplicationContext(), obj_response.getString("msg"),Toast.LENGTH_LONG).show();
                                    intent.putExtra("res", "cancel");

                                }
                                setResult(RESULT_OK, intent);
                                finish();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                        }
                    });
                }



            } catch (Throwable e1) {
                // Catches every Throwable from the block, including a birthday ParseException and
                // JSON errors, so such a failure logs one line and sends nothing.
                Log.e("wini", "err");
            }
        }

    }

    public static String encodeTobase64(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Always compresses as JPEG at quality 100, so any transparency in the bitmap is lost.
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] b = baos.toByteArray();
        String imageEncoded = Base64.encodeToString(b, Base64.DEFAULT);
        Log.e("LOOK", imageEncoded);
        return imageEncoded;
    }
    /**
     * decodeByteArray returns null when the bytes are not an image.
     */
    public static Bitmap decodeBase64(String input)
    {
        // Uses the same DEFAULT flags as encodeTobase64, so that method's output decodes back to
        // its JPEG bytes.
        byte[] decodedByte = Base64.decode(input, Base64.DEFAULT);
        return BitmapFactory
                .decodeByteArray(decodedByte, 0, decodedByte.length);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Views and screen size are fetched first for both request codes; a result other than
        // RESULT_OK leaves the screen unchanged.
        ImageView imgUserPhoto = (ImageView) findViewById(R.id.imgUserPhotoA);
        TextView txtAddUserPhoto = (TextView) findViewById(R.id.txtAddUserPhotoA);
        ImageButton btnUserPhoto = (ImageButton) findViewById(R.id.btnUserPhotoA);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_TAKE_PHOTO:
                    File f = new File(Environment.getExternalStorageDirectory()
                            .toString());
                    // Scans the storage root for the file named in selectPhoto; f stays the
                    // directory itself if no such file is found.
                    for (File temp : f.listFiles()) {
                        if (temp.getName().equals("volo_user.jpg")) {
                            f = temp;
                            break;
                        }
                    }
                    try {
                        Bitmap bitmap_myImg;
                        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

                        // Default options decode the image at full resolution, and the temp file
                        // is deleted right after decoding.
                        bitmap_myImg = BitmapFactory.decodeFile(f.getAbsolutePath(),
                                bitmapOptions);
                        f.delete();

                        // Writing through userData and reading it back means the view shows
                        // exactly what updateUserData will later upload.
                        user_data.writeProfileImage(this, bitmap_myImg);
                        bitmap_myImg = user_data.getProfileImage(this);
                        imgUserPhoto.setImageBitmap(bitmap_myImg);

                        txtAddUserPhoto.setVisibility(View.INVISIBLE);
                        btnUserPhoto.setVisibility(View.INVISIBLE);
                        // This rescale is 1000 by 1000, but the showPersonalDataView call that
                        // follows sees is_new_photo set, reloads the stored image and rescales it
                        // to screen width, replacing this result.
                        changeUserPhotoSize(1000, 1000, bitmap_myImg);
                        is_new_photo = true;
                        // Redrawing also refills the text fields from the profile JSON and the
                        // intent extras, so any edits not yet saved are overwritten.
                        showPersonalDataView();

                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    }
                    // After returning from the camera, the action bar home icon and title are
                    // hidden again.
                    actionBar.setDisplayShowHomeEnabled(false);
                    actionBar.setDisplayShowTitleEnabled(false);
                    break;
                case REQUEST_CHOOSE_PICTURE:

                    // The picked Uri is queried for the media DATA column, and the first row's
                    // file path is decoded at full size.
                    Uri selectedImage = data.getData();
                    String[] filePath = {MediaStore.Images.Media.DATA};
                    Cursor c = getContentResolver().query(selectedImage, filePath, null, null, null);
                    c.moveToFirst();
                    int columnIndex = c.getColumnIndex(filePath[0]);
                    String picturePath = c.getString(columnIndex);
                    c.close();
                    Bitmap thumbnail = (BitmapFactory.decodeFile(picturePath));
                    try {

                        user_data.writeProfileImage(this, thumbnail);
                        thumbnail = user_data.getProfileImage(this);
                        imgUserPhoto.setImageBitmap(thumbnail);
                        txtAddUserPhoto.setVisibility(View.INVISIBLE);
                        btnUserPhoto.setVisibility(View.INVISIBLE);
                        changeUserPhotoSize(width, 1000, thumbnail);
                        is_new_photo = true;
                        showPersonalDataView();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    }
                    // After returning from the gallery, the action bar home icon and title are
                    // hidden again, as in the camera case.
                    actionBar.setDisplayShowHomeEnabled(false);
                    actionBar.setDisplayShowTitleEnabled(false);

                    break;
            }
        }
    }

    /**
     * Checks male and unchecks female, the state that updateUserData sends as sex 1.
     */
    public void selectMSex(View v) {
        RadioButton rbMA = (RadioButton) findViewById(R.id.rbMA);
        rbMA.setChecked(true);

        RadioButton rbFA = (RadioButton) findViewById(R.id.rbFA);
        rbFA.setChecked(false);

    }

    /**
     * Mirror of selectMSex; updateUserData sends sex 0 for this state.
     */
    public void selectFSex(View v) {
        RadioButton rbMA = (RadioButton) findViewById(R.id.rbMA);
        rbMA.setChecked(false);

        RadioButton rbFA = (RadioButton) findViewById(R.id.rbFA);
        rbFA.setChecked(true);
    }

}
