/*
 * Shows a two-column grid of folders that hold images or videos on external storage, one tile per
 * folder, with the folder's most recently added file as its thumbnail. onResume checks the legacy
 * storage permissions. When they are granted it starts a cursor loader over MediaStore files, and
 * onLoadFinished groups the rows into directories and firstFileByDirectory, which the adapter
 * reads for its count and its tiles. When they are not granted, a prompt view is shown instead;
 * its allow button requests the permissions with code 2, and the result either starts the loader
 * or offers a settings dialog. Tapping a tile opens MediaGalleryActivity for that folder with
 * request code 10, and a RESULT_OK return closes this screen as well.
 */
package com.elvalio.itelmobiledialer.ims;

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

import androidx.appcompat.widget.Toolbar;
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

public class MediaDirectoryActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Read from the "username" extra; it is shown in the toolbar title and passed on to the
     * gallery screen for each folder.
     */
    String userName;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private ImageAdapter adapter;
    private TextView noImageText;
    private RelativeLayout mainContent;
    private RelativeLayout askPermissionView;
    /**
     * The adapter's items: position N in the grid is directories.get(N), and firstFileByDirectory
     * supplies that folder's thumbnail path.
     */
    ArrayList<String> directories = new ArrayList<>();
    /**
     * Kept in step: a directory joins the list only when it first enters the map. Both are rebuilt
     * on every load, so each directory appears once, in first-seen order.
     */
    HashMap<String, String> firstFileByDirectory = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_gallery);
        // Expects the launching intent to carry extras with a "username" string.
        Bundle bundle = getIntent().getExtras();
        userName = bundle.getString("username");
        recyclerView = findViewById(R.id.gallery_recycler_view);
        layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(layoutManager);
        int screenWidth = DimensionUtil.getScreenWidth(this);
        DimensionUtil.initDimensions(this);
        // Half the screen width to match the two grid spans, e.g. 1080 px gives 540 x 540 tiles.
        int itemSize = screenWidth / 2;
        adapter = new ImageAdapter(itemSize, itemSize);
        mainContent = findViewById(R.id.main_content);
        askPermissionView = findViewById(R.id.ask_permission_view);
        Button allowButton = findViewById(R.id.accept_button);
        // Requests only the permissions still missing, under request code 2, which
        // onRequestPermissionsResult matches. Below M the click does nothing, because onResume
        // never shows the prompt view there.
        allowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (PermissionUtil.ungrantedLegacyStoragePermissions(MediaDirectoryActivity.this).length > 0) {
                        Log.i("StartupPermissions", "Required permissions not granted. Requesting permissions.");
                        requestPermissions(PermissionUtil.ungrantedLegacyStoragePermissions(MediaDirectoryActivity.this), 2);
                    }
                }
            }
        });
        recyclerView.setAdapter(adapter);
        noImageText = findViewById(R.id.textViewNoImage);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * One loader (id 0) is used, so id and args are ignored; the query covers the external files
     * table, not just one media collection.
     */
    @Override
    public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri = MediaStore.Files.getContentUri("external");
        String[] projection = {
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.PARENT,
                MediaStore.Files.FileColumns.DATE_ADDED,
                MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.TITLE,
                MediaStore.Files.FileColumns.SIZE
        };
        // The media-type constants are concatenated into the SQL text, so no selection arguments
        // are needed; zero-size files are excluded.
        String selection = "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                + " OR "
                + MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                + ")"
                + " AND " + "(" + MediaStore.Files.FileColumns.SIZE + " > 0 )";
        return new CursorLoader(
                this,   // Parent activity context
                uri,
                projection,        // Projection to return
                selection,        // Images and videos with a non-zero size
                null,     // No selection arguments
                MediaStore.Files.FileColumns.DATE_ADDED + " DESC"      // Sort order
        );
    }

    @Override
    public final void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Log.d("Jdoe","Cursor size for gallery "+data.getCount());
        // Only a non-empty result switches the grid on; with zero rows the visibility set by the
        // layout is left unchanged.
        if(data.getCount()>0){
            Log.d("Jdoe","Set recycle view as visible");
            recyclerView.setVisibility(View.VISIBLE);
            noImageText.setVisibility(View.GONE);
        }
        // Both structures are cleared before rebuilding, so a redelivered or refreshed cursor does
        // not leave stale or duplicated folders behind.
        firstFileByDirectory.clear();
        directories.clear();
        if (data.getCount() > 0) {
            // Rewinds before iterating, because the same cursor can be delivered again after
            // earlier passes or binds have already moved it.
            data.moveToPosition(-1);
            while (data.moveToNext()) {
                String filePath = data.getString(data.getColumnIndex(MediaStore.MediaColumns.DATA));
                // Directory is the path up to its last slash, e.g. "/sdcard/DCIM/Camera/a.jpg"
                // gives "/sdcard/DCIM/Camera".
                String directory=filePath.substring(0, filePath.lastIndexOf('/'));
                // Rows arrive newest first, so the path stored for each directory is its most
                // recently added file.
                if(!firstFileByDirectory.containsKey(directory)){
                    firstFileByDirectory.put(directory, filePath);
                    directories.add(directory);
                }
                Log.d
                        ("GalleryFragment", data.getString(data.getColumnIndex
                                (MediaStore.Files.FileColumns.PARENT)) + " " + directory + " " + data
                                .getInt
                                        (data.getColumnIndex(MediaStore.Files.FileColumns._ID)) + " ");
            }
        }
        // Called after the lists are rebuilt, so the notifyDataSetChanged inside swapCursor sees
        // the new directory count.
        adapter.swapCursor(data);
    }

    @Override
    public final void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    @Override
    public void onResume() {
        // The toolbar and the permission state are set on every resume, so permissions granted
        // from system settings take effect on return.
        super.onResume();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Title is the send_to string, a space, and the user name.
            getSupportActionBar().setTitle(getString(R.string.send_to) + " " + userName);
        }
        /*
         *   Storage permission check
         * */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (PermissionUtil.ungrantedLegacyStoragePermissions(this).length > 0) {
                mainContent.setVisibility(View.GONE);
                askPermissionView.setVisibility(View.VISIBLE);
            } else {
                mainContent.setVisibility(View.VISIBLE);
                askPermissionView.setVisibility(View.GONE);
                // initLoader reuses an existing loader with id 0 instead of restarting it, so
                // repeated resumes redeliver the loaded data rather than querying again.
                getSupportLoaderManager().initLoader(0, null, this);
            }
        } else {
            mainContent.setVisibility(View.VISIBLE);
            askPermissionView.setVisibility(View.GONE);
            getSupportLoaderManager().initLoader(0, null, this);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("MediaDirectoryActivity", "Request code: " + requestCode + " Result code: " + resultCode);
        // Code 10 matches the gallery launch in ImageViewHolder.onClick. RESULT_OK closes this
        // screen too, while any other result leaves the folder list open.
        if (requestCode == 10) {
            if (resultCode == RESULT_OK) {
                finish();
            }
        }
    }


    /*
     * Callback received when a permission request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 2 matches the request made by the allow button; other codes go to the superclass.
        if (requestCode == 2) {
            // Request for legacy_storage permission
            Log.i("StartupPermissions", "Received response for required permissions makeRequest.");
            // The grid is shown and the loader started only if every requested permission was
            // granted.
            if (PermissionUtil.allGranted(grantResults)) {
                Log.i("StartupPermissions", "All required permissions have been granted, starting " +
                        "DialerService.");
                mainContent.setVisibility(View.VISIBLE);
                askPermissionView.setVisibility(View.GONE);
                getSupportLoaderManager().initLoader(0, null, this);


            } else {
                //Permission is not granted
                Log.i("StartupPermissions", "Permissions were NOT granted. Showing exit dialog");

                // On denial the prompt stays visible, so the allow button can ask again.
                mainContent.setVisibility(View.GONE);
                askPermissionView.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MediaDirectoryActivity.this);
                        builder.setMessage("You did not grant required permissions. You can grant them from application settings.");
                        builder.setNegativeButton("Cancel", null);
                        builder.setPositiveButton("App settings", new DialogInterface
                                .OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens this app's details page in system settings, where storage
                                // access can be granted by hand.
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,

                                        Uri.fromParts("package", getPackageName(), null));

                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                startActivity(intent);
                                dialog.dismiss();
                            }
                        });

                        // Not cancelable, so the dialog closes only through Cancel or App
                        // settings.
                        builder.setCancelable(false);

                        AlertDialog alert = builder.create();

                        alert.show();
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
     * Items are directories, not cursor rows; the cursor is kept only for positioning and for
     * sizing selected.
     */
    public final class ImageAdapter extends RecyclerView.Adapter {


        private Cursor cursor;

        /**
         * Starts with one slot before any load; after each non-null swapCursor it holds one flag
         * per cursor row, which is at least the number of folders.
         */
        boolean[] selected = new boolean[1];
        int itemWidth;
        int itemHeight;

        public ImageAdapter(int width, int height) {

            itemWidth = width;
            itemHeight = height;
        }

        /**
         * Listens on both the image and the send button, but onClick acts only on taps whose id is
         * the image.
         */
        public final class ImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public ImageView image;
            public ImageView sendButton;
            public View background;
            public TextView info;
            public ImageView videoIcon;

            public ImageViewHolder(View itemView) {
                super(itemView);
                this.image = itemView.findViewById(R.id.imageViewItem);
                this.sendButton = itemView.findViewById(R.id.imageButtonImageSend);
                this.background = itemView.findViewById(R.id.imageItemBackground);
                videoIcon=itemView.findViewById(R.id.video_icon_overlay);
                info =itemView.findViewById(R.id.tv_info);

                // Each tile's background and image are forced to itemWidth x itemHeight, so the
                // staggered grid lays out equal squares.
                ViewGroup.LayoutParams layoutParams = background.getLayoutParams();
                layoutParams.height = itemHeight;
                layoutParams.width = itemWidth;
                background.setLayoutParams(layoutParams);

                sendButton.setOnClickListener(this);

                LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(itemWidth, itemHeight);
                image.setLayoutParams(imageParams);
                image.setOnClickListener(this);
            }

            @Override
            public final void onClick(View v) {
                if (v.getId() == R.id.imageViewItem) {
                    // A tap can arrive while the adapter data is changing; NO_POSITION would
                    // otherwise index directories at -1.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    selected[this.getAdapterPosition()] = !selected[this.getAdapterPosition()];
                    Intent intent = new Intent(MediaDirectoryActivity.this, MediaGalleryActivity.class);
                    Log.d("Jdoe","Selected item position "+directories.size()+" "+getAdapterPosition());
                    // The folder path goes to the gallery as the "directory" extra, together with
                    // the user name.
                    intent.putExtra("directory",directories.get(getAdapterPosition()));
                    intent.putExtra("username", userName);
                    // Rebinds every tile before the gallery screen opens.
                    notifyDataSetChanged();
                    startActivityForResult(intent, 10);
                    Log.d("MediaDirectoryActivity", "Item clicked");
                }

            }
        }

        @Override
        public final int getItemCount() {
            // The count comes from directories, not from the cursor, so it reflects the number of
            // folders rather than the number of files.
            return directories.size();
        }

        /**
         * A null cursor keeps the previous selected array; a non-null one resets every flag to
         * false.
         */
        public final void swapCursor(Cursor newCursor) {
            cursor = newCursor;

            if (cursor != null) {
                selected = new boolean[cursor.getCount()];
            }
            notifyDataSetChanged();
        }


        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.image_gallery_item, parent, false);
            return new ImageViewHolder(view);
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            ImageViewHolder model = (ImageViewHolder) holder;
            // Moves the cursor to the row with the tile's index, but the tile's content comes from
            // directories and firstFileByDirectory.
            cursor.moveToPosition(position);

            try {
                model.videoIcon.setVisibility(View.GONE);
                // Glide loads the folder's newest file, crops it to fill the square without a
                // fade-in, and shows invalid_image_file if it cannot be decoded.
                com.bumptech.glide.Glide.with(MediaDirectoryActivity.this)
                        .load(firstFileByDirectory.get(directories.get(position)))
                        .centerCrop().dontAnimate().error(R.drawable.invalid_image_file)
                        .into(model.image);
                // The label is the last path segment, e.g. "/sdcard/DCIM/Camera" shows "Camera".
                model.info.setText(directories.get(position).substring(directories.get(position).lastIndexOf('/')+1));
                model.info.setVisibility(View.VISIBLE);

                // Folder tiles show only the thumbnail and the name; the send button and
                // background are hidden.
                model.sendButton.setVisibility(View.GONE);
                model.background.setVisibility(View.GONE);
            } catch (Exception e) {
                Log.e("Jdoe", "Exception with glide " + e.getMessage());

            }
        }
    }
}
