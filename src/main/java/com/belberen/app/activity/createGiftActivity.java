/*
 * Collects a gift's name, description, price, place and optional photo, and returns them as a
 * query string in the "params" extra, together with level from the launching Intent and the
 * category and parent data from its c_data and p_data JSON extras. The photo comes from the camera
 * or the gallery through startActivityForResult; onActivityResult decodes it, changeUserPhotoSize
 * crops it to 500 by 500 into uGiftBitmap, and CreateGift sends it as Base64 JPEG. Back returns
 * "cancel".
 */
package com.belberen.app.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belberen.app.R;
import com.belberen.app.helper.ScalingUtilities;
import com.belberen.app.helper.VersionServer;
import com.belberen.app.helper.userData;
import com.belberen.app.helper.userDataSingleton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.ParseException;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class createGiftActivity extends MainActivity {
	ActionBar actionBar;
	View mCustomView;
	JSONObject aData = null;
	userDataSingleton userDataS;
	/**
	 * Null until a photo is picked; each new pick replaces it.
	 */
	Bitmap uGiftBitmap=null;
	/**
	 * The two request codes tell camera results apart from gallery results in onActivityResult.
	 */
	final int REQUEST_TAKE_PHOTO=0;
	final int REQUEST_CHOOSE_PICTURE=1;
	userData user_data;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    VersionServer.getInstance().activity=this;
		setContentView(R.layout.activity_create_gift);
		actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		mCustomView = LayoutInflater.from(this).inflate(R.layout.actbar_title_c, null);
		TextView txtActbarTitle = (TextView) mCustomView.findViewById(R.id.txtActbarTitle);
		txtActbarTitle.setText(R.string.title_activity_create_gift);
		actionBar.setCustomView(mCustomView);
		actionBar.setDisplayShowCustomEnabled(true);
		TextView btnCreateItem = (TextView) mCustomView.findViewById(R.id.btnCreateItem);
		// The shared bar's create button is hidden; the gift is sent through CreateGift instead.
		btnCreateItem.setVisibility(View.INVISIBLE);
		userDataS=userDataSingleton.getInstance();
		user_data=new userData();
		fillView();
	}
    public void fillView(){
    }
	public void actBarMenuItemClicked(View view) throws ExecutionException, InterruptedException, ParseException {
		Intent intent = new Intent();
		// No view id has a case, so any click finishes with RESULT_OK and no extras.
		switch(view.getId()){
            default: break;
		}
		   this.setResult(RESULT_OK, intent);
		   finish();
	}
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)  && (event.getRepeatCount() == 0)) {
            Intent intent = new Intent();
            intent.putExtra("res", "cancel");
            this.setResult(RESULT_OK, intent);
		  finish();
            return true;
        }
        // for rest, give super class a try
        return super.onKeyDown(keyCode, event);
    }	
	public void CreateGift(View view){
		String name=((TextView)findViewById(R.id.txtGiftNameA)).getText()+"";
		String desc=((TextView)findViewById(R.id.txtDescNewA)).getText()+"";
		String price=((TextView)findViewById(R.id.txtPriceNewA)).getText()+"";
		String place=((TextView)findViewById(R.id.txtPlaceNewA)).getText()+"";
		// The name is required; if it is empty, a toast is shown and the screen stays open.
		if(name.length()==0){
			Toast toast = Toast.makeText(getApplicationContext(), getResources().getText(R.string.CreateGiftActivity_write_name), Toast.LENGTH_SHORT);
			toast.show();
		}else{
			if(name.length()==0){name=" ";}
			// Empty optional fields are sent as a single space, which Uri.encode turns into %20.
			if(desc.length()==0){desc=" ";}
			if(price.length()==0){price=" ";}
			if(place.length()==0){place=" ";}
			String level=getIntent().getStringExtra("level");
			String imgBase64="";
			// The img parameter is only added when a photo was chosen.
			if(uGiftBitmap!=null){imgBase64="&img="+encodeTobase64(uGiftBitmap);}
			try {
				// p_data and c_data must hold JSON, and c_data needs tag and cid; otherwise the
				// JSONException is only logged and no result is set.
				JSONObject parent=new JSONObject(getIntent().getStringExtra("p_data"));
				JSONObject category=new JSONObject(getIntent().getStringExtra("c_data"));
				
				Intent intent = new Intent();
				intent.putExtra("res", "create");
				JSONArray gids = new JSONArray();
				// A parent without gids sends "&pids!arr=[]".
				if(parent.has("gids")){gids = parent.getJSONArray("gids");}
				// The typed fields are URL-encoded, so '&' and '=' in them stay inside their values.
				intent.putExtra("params","name="+Uri.encode(name)+"&desc="+Uri.encode(desc)+"&level="+level+"&ws="+Uri.encode(place)+"&mp="+Uri.encode(price)+"&tags!arr="+category.getJSONArray("tag").toString()+"&cid="+category.getString("cid")+imgBase64+"&pids!arr="+gids.toString());
				this.setResult(RESULT_OK, intent);
				finish();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
    public void addGPhoto(View view){
		// The click handler compares the chosen label with these same literals, so the two must
		// stay identical.
		final CharSequence[] options = { "Сделать фотографию", "Выбрать из галереи", "Отмена" };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.txtAddPhoto);
		builder.setItems(options, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int item) {
		        if (options[item].equals("Сделать фотографию"))
		        {
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera writes its picture to a fixed file in the root of external
					// storage, and onActivityResult looks for it by that name.
					intent.putExtra( MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "volo_user_gift.jpg")));
					startActivityForResult(intent, REQUEST_TAKE_PHOTO);
		        }
		        else if (options[item].equals("Выбрать из галереи"))
		        {
					Intent intent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(intent, REQUEST_CHOOSE_PICTURE);
		        }
		        else if (options[item].equals("Отмена")) {
		            dialog.dismiss();
		        }

		    }
		});
		builder.show();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Display display = getWindowManager().getDefaultDisplay();    
        Point size = new Point();
        display.getSize(size);
        int x = size.x;

		// Cancelled or failed picks are ignored, so an earlier photo is kept.
		if (resultCode == RESULT_OK) {
		    Bitmap thumbnail;
		    switch (requestCode) {
		    case REQUEST_TAKE_PHOTO:
			// If the camera file isn't found, f is still the folder, decodeFile returns null for
			// it, and changeUserPhotoSize then ignores the result.
			File f = new File(Environment.getExternalStorageDirectory().toString());
			// The name compared here must match the one given to the camera in addGPhoto. A folder
			// that can't be listed gives null and is searched as empty.
			File[] files = f.listFiles();
			for (File temp : files != null ? files : new File[0]) {
			    Log.d("wini files", temp.getName());
			    if (temp.getName().equals("volo_user_gift.jpg")) {
			        f = temp;
			        break;
			    }
			}
			BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
			thumbnail = BitmapFactory.decodeFile(f.getAbsolutePath(),
			                bitmapOptions);
			// The temporary camera file is deleted once it has been decoded.
			f.delete();
	        changeUserPhotoSize(500, 500,thumbnail);			
		    break;
		    case REQUEST_CHOOSE_PICTURE:
					Uri selectedImage = data.getData();
					String[] filePath = { MediaStore.Images.Media.DATA };
					// The gallery Uri is turned into a file path by reading the DATA column of the
					// first row.
					Cursor c = getContentResolver().query(selectedImage,filePath, null, null, null);
					c.moveToFirst();
					int columnIndex = c.getColumnIndex(filePath[0]);
					String picturePath = c.getString(columnIndex);
					c.close();
					thumbnail = (BitmapFactory.decodeFile(picturePath));
			        changeUserPhotoSize(500, 500,thumbnail);
			    break;
		    }
		}  	
    }
    private void changeUserPhotoSize(int w, int h, Bitmap unscaledBitmap){
        // A picture that could not be decoded (no file found, no file path) is ignored like a
        // cancelled pick, and any earlier image is kept.
        if (unscaledBitmap == null) return;
        // Crops to the requested size (500 by 500 here); the source bitmap is recycled right
        // after, so it must not be used again.
        Bitmap scaledBitmap = ScalingUtilities.createScaledBitmap(unscaledBitmap, w, h, ScalingUtilities.ScalingLogic.CROP);
        unscaledBitmap.recycle();
    	uGiftBitmap=scaledBitmap;
    	ImageView img=(ImageView)findViewById(R.id.imgGiftDescAdd);
    	img.setImageBitmap(scaledBitmap);
    }	
    public static String encodeTobase64(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG at quality 100, then Base64 with the DEFAULT flags; the whole string is also
        // written to the log.
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] b = baos.toByteArray();
        String imageEncoded = Base64.encodeToString(b, Base64.DEFAULT);

        Log.e("LOOK", imageEncoded);
        return imageEncoded;
    }    
    /**
     * Inverse of encodeTobase64.
     */
    public static Bitmap decodeBase64(String input) {
        // Base64.decode throws IllegalArgumentException on bad input, and decodeByteArray returns
        // null when the bytes are not an image.
        byte[] decodedByte = Base64.decode(input, Base64.DEFAULT);
        return BitmapFactory
            .decodeByteArray(decodedByte, 0, decodedByte.length);
    }  
}
