package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The dial pad's country picker: the known countries by name with their calling codes; the one
 * tapped goes back to the caller as the Parcelable extra "KEY_COUNTRY".
 */
public class CountrySelectionActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> rows = new ArrayList<>();
        for (Country country : CountryData.countries) {
            rows.add(country.name + " (+" + country.dialCode + ")");
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener((parent, view, position, id) -> {
            setResult(RESULT_OK, new Intent().putExtra("KEY_COUNTRY", CountryData.countries.get(position)));
            finish();
        });
        setContentView(list);
    }
}
