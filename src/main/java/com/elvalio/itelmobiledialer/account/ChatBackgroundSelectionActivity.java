/*
 * Shows a list of background choices for one chat and records the pick. onCreate builds the list
 * as default, one row per colour, then gallery. A click saves the default or a colour at once, or
 * opens an image picker. The picked image is copied in onActivityResult and then saved, and save
 * stores the value and closes the screen. showBackground is static, so the chat screen can apply
 * the stored value without opening this activity.
 */
package com.elvalio.itelmobiledialer.account;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.util.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Picks the background of one chat (extra KEY_CHAT_BACKGROUND_PICK_FOR, the chat's number): the
 * default, a plain colour or a picture from the gallery, copied into the app's files. The choice
 * is kept in the account preferences under "CHAT_BACKGROUND_" + number: "" for the default,
 * "#rrggbb" for a colour, else the picture's path.
 */
public class ChatBackgroundSelectionActivity extends BaseActivity {

    /**
     * This code is matched in onActivityResult to recognise the image picker's answer.
     */
    private static final int REQUEST_PICTURE = 71;
    /**
     * The last colour is dark, so its row is drawn with white text.
     */
    private static final String[] COLOURS = {"#FFFFFF", "#ECE5DD", "#DCF8C6", "#D6EAF8", "#FADBD8", "#2C3E50"};

    /**
     * When the extra is missing, number is null. The key then becomes "CHAT_BACKGROUND_null" and
     * the picture file "null.jpg".
     */
    String number;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_background_selection);
        AccountPrefs.initialize(getApplicationContext());
        number = getIntent().getStringExtra("KEY_CHAT_BACKGROUND_PICK_FOR");
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.chat_background);
        }

        // There are two more labels than colours. Index 0 is the default, 1 to 6 are the colours,
        // and 7 is the gallery.
        String[] labels = new String[COLOURS.length + 2];
        labels[0] = getString(R.string.chat_background_default);
        for (int i = 0; i < COLOURS.length; i++) {
            labels[i + 1] = COLOURS[i];
        }
        labels[labels.length - 1] = getString(R.string.selectFromGallery);
        ListView list = findViewById(R.id.backgroundList);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                // Rows 1 to 6 are painted in their own colour. For example, row 6 gets COLOURS[5],
                // "#2C3E50", with white text.
                boolean colour = position >= 1 && position <= COLOURS.length;
                row.setBackgroundColor(colour ? Color.parseColor(COLOURS[position - 1]) : Color.TRANSPARENT);
                row.setTextColor(colour && position == COLOURS.length ? Color.WHITE : Color.BLACK);
                return row;
            }
        });
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (position == 0) {
                save("");
            } else if (position <= COLOURS.length) {
                save(COLOURS[position - 1]);
            } else {
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                startActivityForResult(Intent.createChooser(pick, getString(R.string.selectFromGallery)), REQUEST_PICTURE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If the picker was cancelled or returned no uri, nothing is saved and the screen stays
        // open.
        if (requestCode == REQUEST_PICTURE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            File picture = copyPicture(data.getData());
            if (picture != null) {
                save(picture.getAbsolutePath());
            }
        }
    }

    private File copyPicture(Uri source) {
        File dir = new File(getFilesDir(), "chat_backgrounds");
        dir.mkdirs();
        // Each chat gets one file, with every character that is not a letter or digit turned into
        // '_'. For example, "+880 17" becomes "_880_17.jpg", so a new picture overwrites the
        // chat's old one.
        File target = new File(dir, String.valueOf(number).replaceAll("[^0-9A-Za-z]", "_") + ".jpg");
        try (InputStream in = getContentResolver().openInputStream(source);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return target;
        } catch (Exception e) {
            Toast.makeText(this, R.string.error_no_image_selected, Toast.LENGTH_SHORT).show();
            return null;
        }
    }

    void save(String background) {
        // The value is stored in the account preferences, so it belongs to the signed-in user.
        AccountPrefs.setString("CHAT_BACKGROUND_" + number, background);
        Toast.makeText(this, R.string.chat_background_set, Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Shows on view (the chat's message list) the background kept for the chat with number: none
     * for the default, else the colour or the picture. The account preferences are the signed-in
     * user's, so without one the default stays.
     */
    public static void showBackground(View view, String number) {
        // Without a signed-in user the method returns at once, so the view keeps whatever
        // background it already had.
        if (TextUtils.isEmpty(UserSession.getUsername())) {
            return;
        }
        AccountPrefs.initialize(view.getContext().getApplicationContext());
        String background = AccountPrefs.getStringPref("CHAT_BACKGROUND_" + number, "");
        // A value starting with '#' is a colour. An empty value clears the background, and any
        // other value is loaded as a picture from that path.
        if (background.startsWith("#")) {
            view.setBackgroundColor(Color.parseColor(background));
        } else {
            view.setBackground(background.isEmpty() ? null : Drawable.createFromPath(background));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen without changing the stored background.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
