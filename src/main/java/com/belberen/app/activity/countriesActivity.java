/*
 * Shows the country picker dialog when created and returns the choice as "newCountryName" in the
 * form name_code, or "none" when back is pressed; both paths finish with RESULT_OK.
 */
package com.belberen.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.belberen.app.R;
import com.belberen.app.fragment.CountryPicker;
import com.belberen.app.fragment.CountryPickerListener;

public class countriesActivity extends MainFragmentActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_countries);
		CountryPicker picker = CountryPicker.newInstance("Select Country");        
        picker.setListener(new CountryPickerListener() {                 
                @Override
                public void onSelectCountry(String name, String code) {
                    Intent intent = new Intent();
                    // A name "France" with code "FR" is returned as "France_FR".
                    intent.putExtra("newCountryName",name+"_"+code);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        picker.show(getSupportFragmentManager(), "COUNTRY_PICKER"); 
	}
	
    @Override
    public void onBackPressed() {
    	// A short toast reading "back" is shown before the result is set.
    	Toast.makeText(this, "back", Toast.LENGTH_SHORT).show();
        Intent intent = new Intent();
        intent.putExtra("newCountryName","none");
        this.setResult(RESULT_OK, intent);
        finish();
    }	
}
