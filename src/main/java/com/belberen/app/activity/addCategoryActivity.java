/*
 * Collects a category name, an expiry date and up to three tags, and gives them back to the caller
 * as a query string in the "params" extra with "res" set to "create", or "cancel" on back. The
 * date lives in myCalendar: the date picker writes into it, updateLabel formats it into the date
 * field, and on create the field's text is parsed back with the same pattern to get epoch seconds.
 */
package com.belberen.app.activity;

import android.app.ActionBar;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.belberen.app.R;
import com.belberen.app.helper.VersionServer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;

public class addCategoryActivity extends MainActivity{
	ActionBar actionBar;
	View mCustomView;
	/**
	 * Starts at the current time, so the field shows today's date until another one is picked.
	 */
	Calendar myCalendar = Calendar.getInstance();
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		mCustomView = LayoutInflater.from(this).inflate(R.layout.actbar_title_c, null);
		TextView txtActbarTitle = (TextView) mCustomView.findViewById(R.id.txtActbarTitle);
		txtActbarTitle.setText(R.string.actbar_title_c_add);
		actionBar.setCustomView(mCustomView);
		actionBar.setDisplayShowCustomEnabled(true);
		setContentView(R.layout.activity_add_category);
		final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, 
			int monthOfYear, int dayOfMonth) {
			    // Calendar months are 0-based as DatePicker gives them, so they are stored as they
			    // come; the time of day stays unchanged.
			    myCalendar.set(Calendar.YEAR, year);
			    myCalendar.set(Calendar.MONTH, monthOfYear);
			    myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			    updateLabel();
			}

		};
		EditText txtDate = (EditText)findViewById(R.id.txtCDate);
		txtDate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				   // The dialog opens at the date currently held in myCalendar.
				   new DatePickerDialog(addCategoryActivity.this, date, myCalendar.get(Calendar.YEAR), 
					        myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH)).show();				
			}
		});
		updateLabel();
		VersionServer.getInstance().activity=this;
	}
	private void updateLabel() {
		// Uses the full month name, so the 5th of the third month reads "05 March" plus the year
		// in an English locale.
		String myFormat = "dd MMMM yyyy";
		String country = Locale.getDefault().getCountry();
		String lang = Locale.getDefault().getLanguage();
		Locale locale = new Locale(lang, country);
		SimpleDateFormat sdf = new SimpleDateFormat(myFormat, locale);
		EditText txtDate = (EditText)findViewById(R.id.txtCDate);
		txtDate.setText(sdf.format(myCalendar.getTime()));
	}	
	
	public void actBarMenuItemClicked(View view) throws ExecutionException, InterruptedException, ParseException {
		Intent intent = new Intent();
		switch(view.getId()){
            case R.id.btnCreateItem:
                {
                intent.putExtra("res", "create");
                TextView txtCName = (TextView) findViewById(R.id.txtCName);
                TextView txtCDate = (TextView) findViewById(R.id.txtCDate);
                // The field text is parsed with the same pattern and locale as updateLabel; text
                // that doesn't match throws ParseException out of this method.
                String str_date=(txtCDate.getText())+"";
				String myFormat = "dd MMMM yyyy";
				String country = Locale.getDefault().getCountry();
				String lang = Locale.getDefault().getLanguage();
				Locale locale = new Locale(lang, country);
				SimpleDateFormat formatter = new SimpleDateFormat(myFormat, locale);
				Date date = formatter.parse(str_date);
                // The parsed date is midnight local time and is turned into seconds, for example
                // 86,400,000 ms gives 86400.
                long time_s = date.getTime()/1000;

				// Tags go in switch order, so with switch1 and switch3 on the array is
				// ["simple","expensive"], and with none on it is [].
				JSONArray arrTags = new JSONArray();
				String tags="";
				
				Switch swTag = (Switch) findViewById(R.id.switch1);
				if(swTag.isChecked())arrTags.put("simple");
				swTag = (Switch) findViewById(R.id.switch2);
				if(swTag.isChecked())arrTags.put("middle");
				swTag = (Switch) findViewById(R.id.switch3);
				if(swTag.isChecked())arrTags.put("expensive");
				tags+=arrTags.toString();
				
				// An empty name is replaced by "Category", and the field shows it too.
				if(txtCName.getText().toString().equals("")){
					txtCName.setText("Category");
				}
				
				// Only the name is URL-encoded; for name "My list", tag simple and 86400 seconds
				// this gives name=My%20list&tag!arr=["simple"]&exp=86400.
				intent.putExtra("params","name="+Uri.encode(txtCName.getText().toString())+"&tag!arr="+tags+"&exp="+time_s);
			    break;
                }
            default: break;
		}
		   // Any other view id also finishes with RESULT_OK, with no extras.
		   this.setResult(RESULT_OK, intent);
		   finish();
	}
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press returns "cancel" instead of closing without a result.
        if ((keyCode == KeyEvent.KEYCODE_BACK)  && (event.getRepeatCount() == 0)) {
			   Intent intent = new Intent();
			   intent.putExtra("res", "cancel");
			   setResult(RESULT_OK, intent);
			   finish();
            return true;
        }
        // for rest, give super class a try
        return super.onKeyDown(keyCode, event);
    }	
}
