/*
 * Lists every ISO country by its Russian name and narrows the list as the user types. allCountries
 * is built once per instance and filtered into shownCountries, which the adapter mirrors row for
 * row, so a tapped position maps back to its name and code. The title comes from the arguments
 * that newInstance sets.
 */
package com.belberen.app.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.belberen.app.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Dialog with a searchable list of countries: Russian names from the platform's locale data and
 * ISO codes. A tap hands name and code to the listener.
 */
public class CountryPicker extends DialogFragment {
    private CountryPickerListener listener;
    /**
     * {name, code} pairs, all of them sorted by name, and the ones the search leaves shown.
     */
    private List<String[]> allCountries = new ArrayList<String[]>();
    private List<String[]> shownCountries = new ArrayList<String[]>();
    private ArrayAdapter<String> adapter;

    /**
     * The title is kept in the arguments Bundle, so it survives the fragment being recreated;
     * onCreateView reads it back from there.
     */
    public static CountryPicker newInstance(String dialogTitle) {
        CountryPicker picker = new CountryPicker();
        Bundle bundle = new Bundle();
        bundle.putString("dialogTitle", dialogTitle);
        picker.setArguments(bundle);
        return picker;
    }

    public void setListener(CountryPickerListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.country_picker, container, false);
        getDialog().setTitle(getArguments().getString("dialogTitle"));

        // The list is filled only while empty, so a view rebuilt on the same instance keeps the
        // sorted list instead of building it again.
        if (allCountries.isEmpty()) {
            Locale ru = new Locale("ru");
            for (String code : Locale.getISOCountries()) {
                // A locale with only a country code gives that country's name; with ru as the
                // display locale, code "DE" gives the Russian name of Germany.
                allCountries.add(new String[]{new Locale("", code).getDisplayCountry(ru), code});
            }
            // The Collator sorts by Russian alphabetical rules, not by raw char codes.
            final Collator collator = Collator.getInstance(ru);
            Collections.sort(allCountries, new Comparator<String[]>() {
                @Override
                public int compare(String[] lhs, String[] rhs) {
                    return collator.compare(lhs[0], rhs[0]);
                }
            });
        }

        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        // search runs after the adapter exists because it clears and refills it; the empty query
        // keeps every country.
        search("");
        ListView list = (ListView) view.findViewById(R.id.country_picker_listview);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // position indexes shownCountries, which holds the same rows in the same order as
                // the adapter.
                String[] country = shownCountries.get(position);
                Log.d("wini", "country " + country[0] + "_" + country[1]);
                // With no listener the tap is only logged, and the dialog stays open in either
                // case.
                if (listener != null) {
                    listener.onSelectCountry(country[0], country[1]);
                }
            }
        });

        EditText searchEditText = (EditText) view.findViewById(R.id.country_picker_search);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                search(s.toString());
            }
        });
        return view;
    }

    /**
     * Leaves shown the countries whose name contains the text, ignoring case.
     */
    private void search(String text) {
        Locale ru = new Locale("ru");
        // The query and the names are lower-cased with the same ru locale and the query is
        // trimmed, so " ГЕР " and "гер" both match the Russian name of Germany.
        String query = text.trim().toLowerCase(ru);
        shownCountries.clear();
        adapter.clear();
        for (String[] country : allCountries) {
            if (country[0].toLowerCase(ru).contains(query)) {
                shownCountries.add(country);
                adapter.add(country[0]);
            }
        }
    }
}
