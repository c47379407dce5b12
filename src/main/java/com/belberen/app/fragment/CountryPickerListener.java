/*
 * Callback receiving the name and code of a selected country.
 */
package com.belberen.app.fragment;

public interface CountryPickerListener {

		 public void onSelectCountry(String name, String code);
}
