/*
 * Lists countries and shows each one's call rates in an expanding row. Tapping a row asks a rate
 * service for that country's operator rates, and saveRates stores them in rate_table. The cursor
 * loader reads that table back ordered by country, and onLoadFinished groups the rows into
 * ratesByCountry. getView reads ratesByCountry to fill the open row. The search box filters
 * countries by name or code by swapping in a new adapter.
 */
package com.elvalio.itelmobiledialer.rates;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.customview.AsyncCursorLoader;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.network.PaymentCallback;
import com.elvalio.itelmobiledialer.network.RateApiClient;
import com.elvalio.itelmobiledialer.util.AnimationHelper;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.Country;
import com.elvalio.itelmobiledialer.util.CountryData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RateListActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * onLoadFinished accepts only results carrying this loader id.
     */
    private static int loaderId = 100100;
    Toolbar toolbar;
    ListView listView;
    SearchView searchView;
    /**
     * Collects "operator::rate" strings for the country currently being read from the cursor, and
     * is emptied after each country's group is stored.
     */
    ArrayList<String> operatorRates = new ArrayList<>();
    /**
     * Maps a country name to its "operator::rate" entries. Entries are overwritten per country on
     * each load and are never cleared, so countries missing from the table keep earlier entries.
     */
    HashMap<String, ArrayList<String>> ratesByCountry = new HashMap<>();
    CountryAdapter adapter;
    /**
     * Turns the country-ordered cursor into per-country lists by flushing the collected group
     * whenever the country changes.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Cursor cursor = data;
        if (loader.getId() == loaderId) {
            Log.e("ext_rate","okk");
            // A null or empty cursor leaves the map as it is, but the list is still refreshed.
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    Log.e("ext_rate","okk 2");
                    String previousCountry;
                    // Seeding previousCountry from the first row keeps the first pass from
                    // flushing an empty group.
                    String country = previousCountry    = cursor.getString(cursor.getColumnIndex("country"));
                    do{
                        country = cursor.getString(cursor.getColumnIndex("country"));
                        // Example: rows (A,x,1), (A,y,2), (B,z,3) flush A→["x::1","y::2"] on
                        // reaching B. The comparison ignores case.
                        if(!country.equalsIgnoreCase(previousCountry)){
                            // A copy is stored because operatorRates is cleared on the next line.
                            ratesByCountry.put(previousCountry,new ArrayList<String>(){{addAll(operatorRates);}});
                            operatorRates.clear();
                            previousCountry = country;
                        }
                        String operator = cursor.getString(cursor.getColumnIndex("operator"));
                        String rate = cursor.getString(cursor.getColumnIndex("call_rate"));
                        operatorRates.add(operator+"::"+rate);
                    }while(cursor.moveToNext());
                    // The last country never meets a change inside the loop, so it is flushed
                    // here.
                    ratesByCountry.put(previousCountry,new ArrayList<String>(){{addAll(operatorRates);}});
                    operatorRates.clear();
                }
            }
            // The open row shows its country's rates from the cache just read.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rate_list_activity_layout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // This title is replaced by the rates title below when an action bar exists.
        toolbar.setTitle(getString(R.string.blockedContacts));
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(getString(R.string.rates));
        }

        listView = (ListView) findViewById(R.id.lv);

        adapter = new CountryAdapter(this, CountryData.countries);
        listView.setAdapter(adapter);
        // Starts the loader, or reconnects to an existing one; results arrive in onLoadFinished.
        LoaderManager.getInstance(this).initLoader(loaderId, null, this);
    }

    /** Keeps the country's rates from the server in rate_table, which the loader reads back. */
    private void saveRates(String country, List<String> operatorRates) {
        DataHelper data = DataHelper.getInstance(this);
        // Old rows for the country are deleted first, so a repeated fetch replaces them instead of
        // appending.
        data.writableDatabase.delete("rate_table", "country = ?", new String[]{country});
        for (String operatorRate : operatorRates) {
            // A limit of 2 splits only at the first "::". "Op A::0.05" gives operator "Op A" and
            // rate "0.05"; an entry without "::" gets an empty rate.
            String[] parts = operatorRate.split("::", 2);
            ContentValues values = new ContentValues();
            values.put("country", country);
            values.put("operator", parts[0].trim());
            values.put("call_rate", parts.length > 1 ? parts[1].trim() : "");
            data.writableDatabase.insert("rate_table", null, values);
        }
        // Notifies the same URI the loader's cursor is registered against.
        getContentResolver().notifyChange(DataHelper.topupUri, null);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        AsyncCursorLoader loader = new AsyncCursorLoader(this) {
            @Override
            public Cursor loadInBackground() {
                return loadCursor();
            }

            public Cursor loadCursor() {
                Cursor cursor = null;
                try {
                    // The order by country is required by the grouping in onLoadFinished. On
                    // SQLException the loader returns null, which onLoadFinished skips.
                    cursor = DataHelper.getInstance(RateListActivity.this).readableDatabase
                            .rawQuery("select* from rate_table order by country", null);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                if (cursor != null)
                    registerContentObserver(cursor, DataHelper.topupUri);

                return cursor;
            }
        };
        return loader;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.dashboard, menu);
        MenuItem searchItem = menu.findItem(R.id.app_bar_search);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        searchView = null;
        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
            searchView.setQueryHint(getString(R.string.search));
        }

        if (searchView != null) {
            searchView.setQueryHint(getString(R.string.search));
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setIconifiedByDefault(true);

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false leaves submit handling to the SearchView's default
                    // behaviour.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Each change builds a fresh adapter, whose selectedPosition starts at -1, so
                    // any open row collapses; an empty query restores the full list.
                    if (TextUtils.isEmpty(newText)) {
                        adapter = new CountryAdapter(RateListActivity.this, CountryData.countries);
                    }else {
                        List<Country> countries = new ArrayList<Country>();
                        for(Country c : CountryData.countries){
                            // Names match as case-insensitive substrings, codes as exact
                            // substrings; "ind" keeps a country whose name contains "India".
                            if (c.name.toLowerCase().contains(newText.toLowerCase())) {
                                countries.add(c);
                            }
                            else if (c.code.contains(newText)){
                                countries.add(c);
                            }
                        }

                        adapter = new CountryAdapter(RateListActivity.this, countries);
                    }
                    listView.setAdapter(adapter);
                    return true;
                }
            });
        }
        return true;
    }

    /**
     * Resource id 0 is passed because getView inflates its own row layout. The context must be an
     * Activity because of the cast. selectedPosition is the one open row, and -1 means none is
     * open.
     */
    final class CountryAdapter extends ArrayAdapter<Country> {

        LayoutInflater inflater;
        Context context;
        int selectedPosition = -1;
        CountryAdapter(Context context, List<Country> objects) {
            super(context, 0, objects);
            inflater = ((Activity) context).getLayoutInflater();
            this.context = context;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {

            final ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.rate_list_single_item, parent, false);

                holder = new ViewHolder();
                holder.countryInfoHolder = (View) convertView.findViewById(R.id.countryInfoHolder);
                holder.rateHolder = (LinearLayout) convertView.findViewById(R.id.rateHolder);
                holder.rateText = (TextView) convertView.findViewById(R.id.rate);
                holder.countryName = (TextView) convertView.findViewById(R.id.countryName);
                holder.expandIcon = (ImageView) convertView.findViewById(R.id.ivExpandCollapseIcon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            HashMap<String,String> operatorRateMap= new HashMap<>();
            // Filled by this row's click callback from the server response and then handed to
            // saveRates.
            final ArrayList<String> items = new ArrayList<>();

            Country country = getItem(position);
            holder.countryName.setText(country.name);
            // Hidden before the expand or collapse below decides the final state.
            holder.rateHolder.setVisibility(View.GONE);
            holder.countryInfoHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the open row closes it; tapping any other row opens it and fetches
                    // fresh rates.
                    if(selectedPosition == position){
                        selectedPosition = -1;
                    }else{
                        selectedPosition = position;
                        final ProgressDialog progressDialog = new ProgressDialog(RateListActivity.this);
                        progressDialog.setMessage(RateListActivity.this.getResources().getString(R.string.please_wait));
                        progressDialog.setCancelable(false);
                        progressDialog.setCanceledOnTouchOutside(false);

                        progressDialog.show();
                        HashMap<String, String> parameterMap = new HashMap<String, String>();
                        parameterMap.put("country",country.name);
                        RateApiClient.getInstance().requestRates(parameterMap , new PaymentCallback() {
                            @Override
                            public void onSuccess(String response) {
                                progressDialog.dismiss();
                                // Only a response containing "</br>" is split. Example:
                                // "A::1</br>B::2" gives ["A::1","B::2"]. Any other response leaves
                                // items empty, and saveRates then deletes the country's rows and
                                // inserts none.
                                if (!TextUtils.isEmpty(response) && response.contains("</br>")){
                                    String[] operatorFullRateArray = response.split("</br>");
                                    if(operatorFullRateArray != null)
                                        for(int i=0;i<operatorFullRateArray.length; i++){
                                            items.add(operatorFullRateArray[i]);
                                        }
                                }
                                saveRates(country.name, items);
                                RateListActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                });

                            }

                            @Override
                            public void onFailure(String errorMessage) {
                                // On failure the stored rates stay untouched, and the row stays
                                // open showing whatever ratesByCountry already holds.
                                progressDialog.dismiss();
                            }
                        });
                    }

                    // Runs right after the request starts, so the row opens at once with the
                    // cached rates before the reload arrives.
                    notifyDataSetChanged();

                }
            });

            // The rates are joined one per line, with "::" shown as ": ". ["x::1","y::2"] displays
            // as "x: 1" and "y: 2"; a country with no entry shows empty text.
            if(selectedPosition!=-1 && selectedPosition == position) {
                ArrayList<String> rates = ratesByCountry.get(country.name);
                holder.rateText.setText(rates == null ? "" : TextUtils.join("\n", rates).replace("::", ": "));
                AnimationHelper.expand(holder.rateHolder);
                holder.expandIcon.setImageResource(R.drawable.arrow_up);
            } else {
                // Recycled views carry state across positions, so every row that is not selected
                // must be collapsed explicitly.
                holder.expandIcon.setImageResource(R.drawable.arrow_down);
                AnimationHelper.collapse(holder.rateHolder);
            }
            return convertView;
        }

        /**
         * Cached in the row view's tag so later binds skip the findViewById lookups.
         */
        final class ViewHolder {
            View countryInfoHolder;
            LinearLayout rateHolder;
            TextView countryName;
            TextView rateText;
            ImageView expandIcon;

        }
    }
}
