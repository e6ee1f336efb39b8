/*
 * Shows one emoticon category as a grid of single characters and reports taps to the hosting
 * activity. newInstance stores the category in the fragment arguments, and onCreate turns it into
 * an array of code points. onCreateView then wires up a grid whose adapter and click handler both
 * index that same array by position. Picks reach the activity only if it implements
 * OnEmoticonSelectedListener.
 */
package com.elvalio.itelmobiledialer.ims.emoticons;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.az.teleport.R;

import java.util.ArrayList;
import java.util.List;

public final class EmoticonsFragment extends Fragment {
    /**
     * Arguments key under which newInstance stores the EmoType; onCreate reads it back with the
     * same key.
     */
    public static String typeKey = "KEY_TYPE";
    GridView gridView;
    OnEmoticonSelectedListener listener;
    /**
     * Filled in onCreate, and read by position in both getView and the click handler.
     */
    private int []codePoints;

    public static Fragment newInstance(EmoType type) {
        Fragment fragment = new EmoticonsFragment();
        Bundle args = new Bundle();
        // EmoType is an enum, so it can be stored as a Serializable and comes back from the
        // arguments when the fragment is re-created.
        args.putSerializable(typeKey, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle args = getArguments();
        if (args != null && args.containsKey(typeKey)) {
            codePoints = EmoticonProvider.getCodePoints((EmoType) args.getSerializable(typeKey));
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.emo_fragment, container, false);
        
        gridView = (GridView) view.findViewById(R.id.gridView);

        // The backing list stays empty; getCount and getView read codePoints directly, so this
        // list does not drive the grid.
        EmojiAdapter adapter = new EmojiAdapter(getActivity(), new ArrayList<>());

        // The listener is looked up on each view creation; if the activity does not implement the
        // interface, taps are ignored.
        if(getActivity() instanceof OnEmoticonSelectedListener) {
            listener = (OnEmoticonSelectedListener) getActivity();
        }


        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if(listener != null) {
                    // The position maps straight to the code point, so tapping the third cell
                    // sends codePoints[2].
                    listener.onEmoticonPicked(codePoints[i]);
                }
            }
        });


        return view;
    }
    
    final class EmojiAdapter extends ArrayAdapter<String> {
        Context context;
        LayoutInflater inflater;
        
        private EmojiAdapter(Context context, List<String> emoList) {
            super(context, 0, emoList);
            this.context = context;
            inflater = ((Activity)context).getLayoutInflater();
        }

        @Override
        public final int getCount() {
        	return codePoints.length;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled cell when the grid offers one, and inflates a new one only when
            // convertView is null.
            TextView v = (TextView) convertView;

            if (v == null) {
                v = (TextView) inflater.inflate(R.layout.emo_single_item, parent, false);
            }

            v.setText(codePointToString(codePoints[position]));
            return v;
        }
    }

    public static String codePointToString(int codePoint) {
        // Character.toChars yields two chars (a surrogate pair) for code points above 0xFFFF, such
        // as 0x1F600, and one char otherwise.
        return new String(Character.toChars(codePoint));
    }
}
