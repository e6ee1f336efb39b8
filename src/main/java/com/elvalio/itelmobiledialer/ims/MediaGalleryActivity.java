/*
 * Shows the images and videos under one directory in a two-column grid so the user can pick media
 * to send to one contact. onCreate checks storage permissions and then starts loader 0.
 * onCreateLoader queries MediaStore, and onLoadFinished hands the cursor to GalleryAdapter, whose
 * row positions index the shared selectedItems flags. A thumbnail tap toggles its flag and, in
 * single-image mode, opens MediaSendConfirmationActivity for that file with request code 10. When
 * that activity returns result code 10 with paths and captions, the gallery switches to
 * multi-select, marks those rows and shows a send button that forwards every flagged row with its
 * caption.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.permissions.PermissionUtil;
import com.elvalio.itelmobiledialer.util.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class MediaGalleryActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = "MediaGalleryActivity";

    GalleryAdapter galleryAdapter;
    /**
     * Cursor row positions currently chosen; swapCursor reads it to find the chosen file paths
     * before a new cursor replaces the old one.
     */
    ArrayList<Integer> selectedIndices;
    /**
     * One flag per cursor row, indexed by adapter position; swapCursor replaces it with a new
     * array of the cursor's row count, so the initial length of 1 only lasts until the first load.
     */
    boolean[] selectedItems = new boolean[1];
    String userName;
    ImageView homeUpButton;
    TextView titleText;
    Button sendButton;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private TextView noImageText;
    private RelativeLayout mainContentView;
    private RelativeLayout permissionView;
    /**
     * Row positions that the next swapCursor flags after it installs its cursor; that call always
     * empties it again.
     */
    private ArrayList<Integer> pendingSelections = new ArrayList<>();
    /**
     * Stays true until MediaSendConfirmationActivity returns result code 10; after that, taps only
     * toggle selection and the send button is used.
     */
    boolean singleImageMode = true;
    String directory;
    String[] filePaths;
    /**
     * Maps a file path to the caption returned for it; the send button looks captions up here by
     * the path read from the cursor.
     */
    HashMap<String, String> captionMap;

    @Override
    public final Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        final Uri contentUri = MediaStore.Files.getContentUri("external");
        final String[] projection = {"_id", "_data", "parent", "date_added", "media_type", "mime_type", "title", "_size"};
        // Matches images and videos (MediaStore media types 1 and 3) that are non-empty and whose
        // path lies inside directory, at any depth. With directory "/sdcard/Pics", the pattern
        // "/sdcard/Pics/%" matches "/sdcard/Pics/a/b.jpg" but not "/sdcard/Pics2/c.jpg".
        final String selection = "(media_type=1 OR media_type=3) AND (_size > 0 ) AND (_data Like ? ESCAPE '\\')";
        final String folder = directory.endsWith("/") ? directory : directory + "/";
        // Backslash is escaped first so the escapes added for % and _ are not doubled; these LIKE
        // wildcards in the folder then match literally. For example, "/sdcard/my_pics" becomes
        // "/sdcard/my\_pics/%".
        final String[] selectionArgs = {folder.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%"};
        // Newest first. Row positions from this order are used as indices into selectedItems and
        // selectedIndices.
        final String sortDate = "date_added DESC";
        return new CursorLoader(this, contentUri, projection, selection, selectionArgs, sortDate);
    }

    @Override
    public final void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
        // Only loader 0 is ever started here, so results for any other id are ignored.
        if (loader.getId() != 0) {
            return;
        }
        Log.d("Mkhan", "Cursor size for gallery " + data.getCount());

        // With zero rows the visibility of the list and the empty text is left as the layout set
        // it.
        if (data.getCount() > 0) {
            Log.d("Mkhan", "Set recycle view as visible");
            recyclerView.setVisibility(View.VISIBLE);
            noImageText.setVisibility(View.GONE);
        }


        // swapCursor also rebuilds the selection flags for the new row order, so selections
        // survive a reload.
        galleryAdapter.swapCursor(data);
    }

    @Override
    public final void onLoaderReset(final Loader<Cursor> loader) {
        // Passing null keeps the old selectedItems array but stops the adapter from reading the
        // released cursor, and getItemCount then reports 0.
        galleryAdapter.swapCursor(null);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "Request code: " + requestCode + " Result code: " + resultCode);

        if (requestCode == 10) {
            // RESULT_OK means the confirmation screen sent the media, so this screen closes and
            // reports success to its own caller.
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK);
                finish();

            } else if (resultCode == 10) {
                Log.d(TAG, "Checked file: ");
                // Result code 10 is the confirmation screen returning its current file list; from
                // now on taps only toggle selection.
                singleImageMode = false;
                sendButton.setVisibility(View.VISIBLE);
                // The paths and captions arrays are read as parallel lists, so captions must have
                // at least as many entries as media_file_paths.
                filePaths = data.getStringArrayExtra("media_file_paths");
                Log.e("ffiillee", filePaths.length + " : length");
                for (int i = 0; i < filePaths.length; i++) {
                    Log.e("ffiillee", filePaths[i]);
                }
                String[] captions = data.getStringArrayExtra("media_file_captions");

                // The returned list replaces the previous captions and positions, but existing
                // flags in selectedItems are not cleared here.
                captionMap.clear();
                selectedIndices.clear();

                for (int j = 0; j < filePaths.length; j++) {
                    Log.d(TAG, "Selected file: " + j + " " + filePaths[j] + "captions: " + captions[j]);
                    captionMap.put(filePaths[j], captions[j]);
                    // Each returned path is found by a linear scan of the cursor, compared
                    // case-insensitively; only the first matching row is flagged. With three paths
                    // and 200 rows this reads up to 600 rows.
                    if (galleryAdapter.cursor != null && galleryAdapter.cursor.moveToFirst()) {
                        int row = 0;
                        do {
                            String file_path = galleryAdapter.cursor.getString(galleryAdapter.cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
                            Log.e("ffiillee", file_path + " ...");
                            Log.d(TAG, "Checked file: " + row + " " + file_path);
                            if (file_path.equalsIgnoreCase(filePaths[j])) {
                                // The match is flagged in selectedItems right away and recorded
                                // in selectedIndices so it survives a cursor reload.
                                selectedItems[row] = true;
                                selectedIndices.add(row);
                                Log.d(TAG, "selected array  " + row + " made true");
                                break;
                            }
                            row++;
                        }
                        while (galleryAdapter.cursor.moveToNext());
                    }
                }
                // Redraws every row so the newly flagged items show their send icon and overlay.
                galleryAdapter.notifyDataSetChanged();

            }

        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_media_gallery);

        final Intent intent = getIntent();
        // getExtras() must not be null and must carry "username", which is shown in the title.
        this.userName = intent.getExtras().getString("username");
        this.selectedIndices = new ArrayList<>();
        // The "directory" extra is required: onCreateLoader calls endsWith on it.
        directory = intent.getExtras().getString("directory");
        Log.d("GalleryActivity", "Directory: " + directory);

        homeUpButton = (ImageView) findViewById(R.id.ivHomeUp);
        homeUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        titleText = (TextView) findViewById(R.id.title);
        titleText.setText(getString(R.string.send_to) + " " + this.userName);
        sendButton = (Button) findViewById(R.id.buttonSend);
        this.sendButton.setVisibility(View.GONE);
        this.sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                final ArrayList<String> paths = new ArrayList<>();
                final ArrayList<String> captions = new ArrayList<>();
                // Walks flags in row order, so paths are sent newest first, not in the order they
                // were tapped; the loop stops early if the cursor is missing or closed.
                for (int i = 0; i < selectedItems.length && galleryAdapter.cursor != null && !galleryAdapter.cursor.isClosed(); ++i) {
                    if (selectedItems[i] && galleryAdapter.cursor.moveToPosition(i)) {
                        final String path = galleryAdapter.cursor.getString(galleryAdapter.cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
                        paths.add(path);
                        if (captionMap.containsKey(path)) {
                            captions.add(captionMap.get(path));
                        } else {
                            captions.add("");
                        }
                    }
                }
                // Nothing is launched when no row is flagged.
                if (paths.size() != 0) {
                    final Intent intent = new Intent(MediaGalleryActivity.this, MediaSendConfirmationActivity.class);
                    intent.putExtra("filepathArray", paths.toArray(new String[0]));
                    intent.putExtra("captionArray", captions.toArray(new String[0]));
                    intent.putExtra("username", userName);
                    intent.putExtra("isMultipleImageEnabled", true);
                    intent.putExtra("isMultipleImages", true);
                    // Uses the same request code 10 as a single-image tap, so both paths end in
                    // onActivityResult.
                    startActivityForResult(intent, 10);
                }
            }
        });

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.send_to) + " " + this.userName);
        }
        captionMap = new HashMap<>();
        this.recyclerView = (RecyclerView) findViewById(R.id.gallery_recycler_view);
        this.layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        this.recyclerView.setLayoutManager(this.layoutManager);


        int screenWidth = DimensionUtil.getScreenWidth(this);
        DimensionUtil.getScreenHeight(this);
        // Each cell is half the screen wide and square, matching the two spans of the grid; on a
        // 1080-pixel-wide screen a cell is 540 by 540.
        int itemWidth = screenWidth / 2;
        int itemHeight = itemWidth;

        this.galleryAdapter = new GalleryAdapter(itemWidth, itemHeight);
        this.mainContentView = (RelativeLayout) this.findViewById(R.id.main_content);
        this.permissionView = (RelativeLayout) this.findViewById(R.id.ask_permission_view);
        ((Button) this.findViewById(R.id.accept_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Runtime permission requests exist only from API 23; the request code 2 is what
                // onRequestPermissionsResult checks for.
                if (Build.VERSION.SDK_INT >= 23
                        && PermissionUtil.ungrantedLegacyStoragePermissions(MediaGalleryActivity.this).length > 0) {
                    Log.i("StartupPermissions", "Required permissions not granted. Requesting permissions.");
                    requestPermissions(PermissionUtil.ungrantedLegacyStoragePermissions(MediaGalleryActivity.this), 2);
                }
            }
        });
        this.recyclerView.setAdapter(this.galleryAdapter);
        this.noImageText = (TextView) this.findViewById(R.id.textViewNoImage);

        // Verify that all required permissions have been granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && PermissionUtil.ungrantedLegacyStoragePermissions(this).length > 0) {
            // Permissions are not available: show the view that lets the user grant them.
            this.mainContentView.setVisibility(View.GONE);
            this.permissionView.setVisibility(View.VISIBLE);

        } else {
            // All required permissions have been granted: show the gallery.
            this.mainContentView.setVisibility(View.VISIBLE);
            this.permissionView.setVisibility(View.GONE);
            // Starts loader 0 afresh, discarding any earlier loader with that id.
            LoaderManager.getInstance(this).restartLoader(0, null, this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.

        int id = item.getItemId();
        if (id == android.R.id.home) {

            onBackPressed();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the storage request made by the accept button carries code 2; other codes go to the
        // superclass.
        if (requestCode == 2) {
            Log.i("StartupPermissions", "Received response for required permissions makeRequest.");

            // Check if all required permissions have been granted
            if (PermissionUtil.allGranted(grantResults)) {
                Log.i("StartupPermissions", "All required permissions have been granted, starting DialerService.");
                this.mainContentView.setVisibility(View.VISIBLE);
                this.permissionView.setVisibility(View.GONE);
                // initLoader reuses an existing loader 0 if one is already running, otherwise it
                // creates one through onCreateLoader.
                LoaderManager.getInstance(this).initLoader(0, null, this);

            } else {
                //Permission request was denied.
                Log.i("StartupPermissions", "Permissions were NOT granted. Showing exit dialog");

                this.mainContentView.setVisibility(View.GONE);
                this.permissionView.setVisibility(View.VISIBLE);


                // The permission view stays visible behind the dialog, so the user can still retry
                // with the accept button after closing it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);

                        builder.setMessage("You did not grant required permissions. You can grant them from application settings.");

                        builder.setNegativeButton("Cancel", null);

                        builder.setPositiveButton("App settings", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Opens this app's details page in system settings, where storage
                                // permissions can be granted by hand.
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.fromParts("package", MediaGalleryActivity.this.getPackageName(), null));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                startActivity(intent);
                                dialogInterface.dismiss();
                            }
                        });
                        // Not cancelable, so the dialog closes only through one of its two
                        // buttons.
                        builder.setCancelable(false);

                        final AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                }
            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        }
    }


    /**
     * Shows one square cell per cursor row; it owns the current cursor, and the activity's send
     * button and result handling read that cursor directly.
     */
    public final class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.GalleryItemHolder> {
        int itemHeight;
        int itemWidth;
        private Cursor cursor;

        public GalleryAdapter(int width, int height) {
            this.itemWidth = width;
            this.itemHeight = height;
        }

        @Override
        public final int getItemCount() {
            if (this.cursor != null) {
                return this.cursor.getCount();
            }
            return 0;
        }

        /**
         * Collects the chosen paths from the old cursor before switching, then finds those paths
         * in the new cursor. For example, if rows 0 and 3 were chosen and a new file appears at
         * the top, the same files are found at rows 1 and 4, and these become the new flags and
         * selectedIndices.
         */
        public final void swapCursor(final Cursor cursor) {
            final ArrayList<String> keptPaths = selectedPaths();
            this.cursor = cursor;
            // A null cursor keeps the old flag array, since there is no row count to size it by.
            if (cursor != null) {
                selectedItems = new boolean[cursor.getCount()];
            }
            // When nothing is queued, earlier choices in selectedIndices that are still flagged are
            // queued again so they survive a cursor reload. They are found again by file path.
            if (pendingSelections != null && pendingSelections.size() == 0 && selectedIndices != null && cursor != null) {
                // Cleared here because the positions refer to the old cursor's order; they are
                // added back below from pendingSelections.
                selectedIndices.clear();
                if (keptPaths.size() > 0 && cursor.moveToFirst()) {
                    int i = 0;
                    do {
                        if (keptPaths.contains(cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA)))) {
                            pendingSelections.add(i);
                        }
                        i++;
                    } while (cursor.moveToNext());
                }
            }

            notifyDataSetChanged();
            // Applies the queued positions to the fresh flag array and records them in
            // selectedIndices, then empties the queue for the next swap.
            if (pendingSelections != null && pendingSelections.size() != 0) {
                for (int i = 0; i < pendingSelections.size(); i++) {
                    selectedItems[pendingSelections.get(i)] = true;
                    selectedIndices.add(pendingSelections.get(i));
                }
                pendingSelections.clear();
            }
        }

        /**
         * Returns the paths of positions in selectedIndices that are still flagged and inside the
         * flag array; an empty list if there is no open cursor or no index list.
         */
        private ArrayList<String> selectedPaths() {
            final ArrayList<String> paths = new ArrayList<>();
            if (this.cursor == null || this.cursor.isClosed() || selectedIndices == null) {
                return paths;
            }
            for (int i = 0; i < selectedIndices.size(); i++) {
                final int position = selectedIndices.get(i);
                // Positions toggled off since they were recorded, or beyond the current array, are
                // skipped.
                if (position < selectedItems.length && selectedItems[position] && this.cursor.moveToPosition(position)) {
                    paths.add(this.cursor.getString(this.cursor.getColumnIndex(MediaStore.MediaColumns.DATA)));
                }
            }
            return paths;
        }

        @Override
        public final void onBindViewHolder(final GalleryItemHolder galleryItemHolder, final int position) {
            // The cursor is shared with other readers, so it is repositioned for every bind before
            // columns are read.
            this.cursor.moveToPosition(position);
            try {
                galleryItemHolder.filePath = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
                int mediaType = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE));
                // Only video rows show the play overlay; image rows must hide it because holders
                // are reused.
                if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                    galleryItemHolder.videoIconView.setVisibility(View.VISIBLE);
                } else {
                    galleryItemHolder.videoIconView.setVisibility(View.GONE);
                }

                // Glide loads the thumbnail from the file path, cropped to fill the cell, and
                // shows the error drawable when the file cannot be decoded.
                com.bumptech.glide.Glide.with(MediaGalleryActivity.this).load(galleryItemHolder.filePath).centerCrop().dontAnimate().error(R.drawable.invalid_image_file).into(galleryItemHolder.thumbnailView);
                // Selected rows show the send icon and the background overlay; both are hidden
                // otherwise, so a reused holder does not keep another row's state.
                if (selectedItems[position]) {
                    Log.e("ffiillee", "Selected item position in onBindViewHolder " + position);
                    Log.d("Mkhan", "Selected item position in onBindViewHolder " + position);
                    galleryItemHolder.sendIconView.setVisibility(View.VISIBLE);
                    galleryItemHolder.itemBackground.setVisibility(View.VISIBLE);
                } else {
                    galleryItemHolder.sendIconView.setVisibility(View.GONE);
                    galleryItemHolder.itemBackground.setVisibility(View.GONE);
                }
            } catch (final Exception ex) {
                // Any failure while binding is only logged, leaving the holder with whatever it
                // showed before.
                Log.e("Mkhan", "Exception with glide " + ex.getMessage());
            }
        }

        @Override
        public final GalleryItemHolder onCreateViewHolder(final ViewGroup viewGroup, final int n) {
            final GalleryItemHolder galleryItemHolder = new GalleryItemHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.image_gallery_item, viewGroup, false));
            return galleryItemHolder;
        }

        /**
         * Holds the views of one cell and handles taps on it, using the adapter's cell size and
         * the activity's selection state.
         */
        public final class GalleryItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public ImageView thumbnailView;
            public ImageView sendIconView;
            public View itemBackground;
            public ImageView videoIconView;
            public String filePath;
            public TextView infoText;

            public GalleryItemHolder(View itemView) {
                super(itemView);

                this.thumbnailView = (ImageView) itemView.findViewById(R.id.imageViewItem);
                this.sendIconView = (ImageView) itemView.findViewById(R.id.imageButtonImageSend);
                this.itemBackground = itemView.findViewById(R.id.imageItemBackground);
                this.videoIconView = (ImageView) itemView.findViewById(R.id.video_icon_overlay);
                infoText = (TextView) itemView.findViewById(R.id.tv_info);

                // The background overlay and the thumbnail are both forced to the computed cell
                // size so every cell is the same square.
                ViewGroup.LayoutParams lp = itemBackground.getLayoutParams();
                lp.height = itemHeight;
                lp.width = itemWidth;

                itemBackground.setLayoutParams(lp);


                this.sendIconView.setOnClickListener(this);
                LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(itemWidth, itemHeight);
                this.thumbnailView.setLayoutParams(imageParams);
                this.thumbnailView.setOnClickListener(this);

            }

            @Override
            public final void onClick(final View view) {
                if (view.getId() == R.id.imageViewItem) {
                    // A holder that is no longer bound to a row has no position, and indexing
                    // selectedItems with it would fail.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    // XOR with true toggles the flag, so a second tap on the same cell clears it.
                    selectedItems[this.getAdapterPosition()] ^= true;
                    Log.d("Mkhan", "Selected item position " + this.getAdapterPosition());
                    // In single-image mode the tap also opens the confirmation screen for just
                    // this file; its result arrives in onActivityResult with request code 10.
                    if (singleImageMode) {
                        Intent intent = new Intent(MediaGalleryActivity.this, MediaSendConfirmationActivity.class);
                        intent.putExtra("filepath", this.filePath);
                        intent.putExtra("username", userName);
                        intent.putExtra("isMultipleImageEnabled", true);
                        intent.putExtra("isMultipleImages", false);
                        MediaGalleryActivity.this.startActivityForResult(intent, 10);

                    }
                    // Redraws all rows so the toggled cell shows or hides its send icon and
                    // overlay.
                    GalleryAdapter.this.notifyDataSetChanged();

                    Log.d("MediaGalleryActivity", "Item clicked");
                }
            }
        }
    }
}
