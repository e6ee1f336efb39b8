/*
 * Lists one chat's stored messages of the kinds a tab accepts as text rows (file name or content,
 * then date) and opens the tapped one. onCreateView runs a DataHelper query by group or by number,
 * depending on isGroup, and keeps each row that passes accepts. The documents and links subclasses
 * override accepts to choose their kinds. The accepted messages and their labels are filled side
 * by side, so a tapped position indexes the same message in both. open then picks the viewer by
 * kind and file path.
 */
package com.elvalio.itelmobiledialer.ims.MediaDetails;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.ims.VideoPlayerExoActivity;
import com.elvalio.itelmobiledialer.model.MimeType;
import com.elvalio.itelmobiledialer.util.DateUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * The pictures, videos and voice messages of one chat (contactNumber, or a group when isGroup),
 * newest last; a tap opens the file. The documents and links tabs list other kinds the same way.
 */
public class MediaFragment extends Fragment {
    /**
     * Title of the app chooser that open shows for a file.
     */
    public String fragmentName;
    /**
     * Picks the group query over the number query in onCreateView; set before the view is created,
     * since it is read there.
     */
    public boolean isGroup;
    /**
     * A group id when isGroup is set, otherwise a phone number; read in onCreateView, so it must
     * be set before the view is created.
     */
    public String contactNumber;
    /**
     * Parallel to the adapter's labels: entry i of both is the same message, which the click
     * listener relies on.
     */
    final ArrayList<MediaMessage> items = new ArrayList<>();

    /** Whether a message of this kind belongs in this tab. */
    boolean accepts(MimeType mimeType) {
        return mimeType == MimeType.Image || mimeType == MimeType.Video || mimeType == MimeType.Audio;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        ArrayList<String> labels = new ArrayList<>();
        // The view can be created again for the same fragment; without the clear, old entries
        // would stay ahead of the new labels and taps would open the wrong message.
        items.clear();
        DataHelper helper = DataHelper.getInstance(getActivity());
        Cursor cursor = isGroup ? helper.getMediaMessagesByGroup(contactNumber) : helper.getMediaMessagesByNumber(contactNumber);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                MediaMessage message = new MediaMessage(cursor);
                if (accepts(message.mimeType)) {
                    items.add(message);
                    // A file row shows only its file name, e.g. "/storage/x/report.pdf" gives
                    // "report.pdf"; rows without a path, such as links, show their text.
                    String label = TextUtils.isEmpty(message.filePath) ? message.content : new File(message.filePath).getName();
                    labels.add(label + "\n" + DateUtils.formatDate(message.date));
                }
            }
            // Closed once every row has been read into items and labels.
            cursor.close();
        }
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, labels));
        // The position counts the same rows as labels, so it also indexes items.
        list.setOnItemClickListener((parent, view, position, id) -> open(items.get(position)));
        return list;
    }

    /** Videos play in the app's player; links and other files go to the app that views them. */
    void open(MediaMessage message) {
        // A video without a path matches none of the branches, so the tap does nothing.
        if (message.mimeType == MimeType.Video && !TextUtils.isEmpty(message.filePath)) {
            Intent intent = new Intent(getActivity(), VideoPlayerExoActivity.class);
            intent.putExtra("FILE_PATH", message.filePath);
            startActivity(intent);
        } else if (message.mimeType == MimeType.Link) {
            // The link text is trimmed so that spaces or line breaks around it do not end up in
            // the Uri.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(message.content.trim())));
        } else if (!TextUtils.isEmpty(message.filePath)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(com.elvalio.itelmobiledialer.util.GenericFileProvider.getUriForFile(getActivity(),
                    getActivity().getPackageName() + ".my.package.name.provider", new File(message.filePath)), "*/*");
            // Without this grant the chosen viewer could not read the content Uri.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, fragmentName));
        }
    }
}
