/*
 * Looks up app users in the switch's directory and lets the user act on a hit. A submitted query
 * goes out as a local broadcast, and the fragment then waits for DIRECTORY_SEARCH_INTENT_FILTER.
 * When that arrives, showResults copies the shared searchResults into shown, the only list the
 * adapter reads, and redraws. The receiver is registered in onCreateView and unregistered in
 * onDestroyView, so results are drawn only while the view exists.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.processor.contactsearch.ContactEntry;
import com.elvalio.itelmobiledialer.util.ContactActionHelper;
import com.elvalio.itelmobiledialer.util.ContactIntents;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Searches the switch's directory of app users by name or number. The query goes to DialerService
 * as GET_CONTACT_SEARCH_LIST_ACTION; SignupManager collects the reply packets into searchResults
 * and announces them with DIRECTORY_SEARCH_INTENT_FILTER, on which this list redraws.
 */
public final class DirectorySearchContactSelectionFragment extends Fragment {

    /** Filled by SignupManager from the switch's replies, cleared before each new search. */
    public static List<ContactEntry> searchResults = Collections.synchronizedList(new ArrayList<ContactEntry>());

    /**
     * View references are set in onCreateView and used by search and showResults, so neither may
     * run before the view is created.
     */
    public View rootView;
    public SearchView searchView;
    RecyclerView recyclerView;
    TextView emptyView;
    /**
     * The UI thread's own copy of the results; the adapter reads only this, so positions stay
     * stable while searchResults is being filled on another thread.
     */
    final ArrayList<ContactEntry> shown = new ArrayList<>();
    ResultAdapter adapter;

    /**
     * LocalBroadcastManager delivers on the main thread, so showResults can touch the views and
     * the adapter directly.
     */
    private final BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showResults();
        }
    };

    /**
     * The query travels in the arguments bundle, so it is still there if the system recreates the
     * fragment.
     */
    public static DirectorySearchContactSelectionFragment newInstance(String searchText) {
        DirectorySearchContactSelectionFragment fragment = new DirectorySearchContactSelectionFragment();
        Bundle args = new Bundle();
        args.putString("search_text", searchText);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_directory_search, container, false);
        searchView = rootView.findViewById(R.id.searchView);
        emptyView = rootView.findViewById(R.id.tvEmptyListDescription);
        recyclerView = rootView.findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new ResultAdapter();
        recyclerView.setAdapter(adapter);
        searchView.setIconified(false);
        // Only a submit starts a search; returning false on each keystroke leaves the SearchView's
        // own handling in place and sends nothing.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                search(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        // Registered here and removed in onDestroyView, so the pair follows the view's life rather
        // than the fragment's.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(resultReceiver,
                new IntentFilter("DIRECTORY_SEARCH_INTENT_FILTER"));
        String searchText = getArguments() == null ? null : getArguments().getString("search_text");
        // The host submits the query when it resumes (DirectorySearchActivity.onResume), so it is
        // only filled in here: submitting it too would send two searches whose replies clear each
        // other's results.
        if (searchText != null && searchText.trim().length() > 0) {
            searchView.setQuery(searchText.trim(), false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(resultReceiver);
        super.onDestroyView();
    }

    /** Asks the switch (through DialerService) for the users matching query. */
    void search(String query) {
        // A null or blank query sends nothing and leaves the empty view as it was; for example, "
        // " trims to length 0 and returns.
        if (query == null || query.trim().length() == 0) {
            return;
        }
        // The "searching" text stays up until a reply triggers showResults, which swaps it for "no
        // contact found" or hides it.
        emptyView.setText(R.string.searching);
        emptyView.setVisibility(View.VISIBLE);
        Intent intent = new Intent("GET_CONTACT_SEARCH_LIST_ACTION");
        intent.putExtra("CONTACT_SEARCH_QUERY_NAME", query.trim());
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    void showResults() {
        shown.clear();
        // Copying while holding the synchronized list's own lock keeps SignupManager from adding
        // or clearing entries halfway through the copy.
        synchronized (searchResults) {
            shown.addAll(searchResults);
        }
        adapter.notifyDataSetChanged();
        emptyView.setText(R.string.noContactFound);
        // The empty view shows "no contact found" only when the copy holds nothing; for example, 3
        // results hide it and 0 show it.
        emptyView.setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
    }

    final class ResultAdapter extends RecyclerView.Adapter<ResultViewHolder> {
        @Override
        public int getItemCount() {
            return shown.size();
        }

        @Override
        public ResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ResultViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.directory_search_result_item, parent, false));
        }

        @Override
        public void onBindViewHolder(ResultViewHolder holder, int position) {
            final ContactEntry entry = shown.get(position);
            holder.nameView.setText(entry.fullName);
            holder.numberView.setText(entry.phoneNumber);
            // Holders are reused while scrolling, so both listeners are set again on every bind;
            // each captures this position's entry, not the holder's earlier one.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ContactActionHelper.openContact(getActivity(), null, entry.phoneNumber);
                }
            });
            holder.addToContactView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ContactIntents.addContact(getActivity(), entry.phoneNumber);
                }
            });
        }
    }

    /**
     * Looks up the three child views once per inflated row instead of on every bind.
     */
    static final class ResultViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView, numberView;
        final ImageView addToContactView;

        ResultViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tvNameOfQuotee);
            numberView = itemView.findViewById(R.id.tvPhoneNumber);
            addToContactView = itemView.findViewById(R.id.ivAddToNewContact);
        }
    }
}
