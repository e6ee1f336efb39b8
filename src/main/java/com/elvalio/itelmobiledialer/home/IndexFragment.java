package com.elvalio.itelmobiledialer.home;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.az.teleport.R;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * A–Z plus "#" side index. A touch's y position picks a letter, and the list scrolls to that
 * letter's entry in letterPositions.
 */
public final class IndexFragment extends Fragment {
    public ListView externalListView = null;
    /**
     * Maps a letter to a list position. IndexTouchListener ignores letters that are missing from
     * this map.
     */
    public Map<String, Integer> letterPositions;

    ListView listView;
    LinearLayoutManager layoutManager = null;
    int selectedIndex = 0;

    public IndexFragment() {
        letterPositions = new HashMap<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.index_layout, container, false);
        listView = (ListView) view.findViewById(R.id.lvIndex);
        IndexAdapter adapter = new IndexAdapter(getContext());
        listView.setAdapter(adapter);

        // The touch bands are computed from the list's height once it is laid out (measured
        // before, it is one row high), and again when that height changes.
        listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int height = bottom - top;
                if (height == oldBottom - oldTop) {
                    return;
                }
                TreeMap<Double, Integer> itemIndexToSelect = new TreeMap<>();
                populateIndexMap(itemIndexToSelect, height);

                listView.setOnTouchListener(new IndexTouchListener(IndexFragment.this, height, itemIndexToSelect));
            }
        });
        return view;
    }

    /**
     * Splits the height into 27 bands. For example, height 540 gives 20 px bands: 0.0→0,
     * 19.9→null, 20.0→1, 39.9→null, and so on until the anchor passes the height. A height under
     * 27 px gives 0 px bands and leaves the map empty (touches then select nothing).
     */
    private static void populateIndexMap(TreeMap<Double, Integer> itemIndexToSelect, int height)
    {
        double maxRange = height;
        int letterCount = 26;
        int itemCount = letterCount + 1;
        // band height per index item, truncated to whole pixels
        double fragmentHeight = height / itemCount;
        double anchor = 0.0;
        for (int i = 0; anchor <= maxRange && fragmentHeight > 0; i++)
        {
            itemIndexToSelect.put(anchor, i);
            anchor += fragmentHeight;
            // null marker just below the next band start
            itemIndexToSelect.put(anchor - 0.1, null);
        }
    }

    final class IndexAdapter extends BaseAdapter {
        private String[] letters;
        Context context;
        LayoutInflater inflater;

        private IndexAdapter(Context context) {
            // 27 entries, A–Z then "#", matching letterCount + 1 in populateIndexMap.
            letters = new String[27];
            for (int i = 0; i < 26; i++) {
                letters[i] = Character.toString((char) ('A' + i));
            }
            letters[26] = "#";
            this.context = context;
            // The cast requires the context passed in to be an Activity.
            inflater = ((Activity) context).getLayoutInflater();
        }

        @Override
        public int getCount() {
            return letters.length;
        }

        @Override
        public Object getItem(int position) {
            return letters[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LetterViewHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.index_single_item, parent, false);
                holder = new LetterViewHolder();
                holder.letterView = convertView.findViewById(R.id.tvPhoneBookIndex);
                convertView.setTag(holder);
            } else {
                holder = (LetterViewHolder) convertView.getTag();
            }

            holder.letterView.setText(letters[position]);
            return convertView;
        }

        final class LetterViewHolder {
            TextView letterView;
        }
    }
}
