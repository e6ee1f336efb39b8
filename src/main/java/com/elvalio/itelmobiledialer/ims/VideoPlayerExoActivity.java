/*
 * Plays a local video file full screen with ExoPlayer and can hand the same file to another app.
 * onCreate reads FILE_PATH from the extras and finishes if it is null, wires the close and
 * open-with buttons, and sizes the player view to the display. preparePlayer and releasePlayer
 * build and tear down the player: on API 24+ in onStart/onStop, below that in onResume/onPause,
 * and onResume also rebuilds whenever no player exists. releasePlayer saves play-when-ready,
 * position and item index so the next preparePlayer resumes there. Both playback and open-with
 * turn the path into a content URI under a provider authority and need a MIME type derived from
 * the file extension.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.MediaController;

import com.az.teleport.R;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.elvalio.itelmobiledialer.util.AppContext;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.GenericFileProvider;

import java.io.File;
import java.net.MalformedURLException;

public class VideoPlayerExoActivity extends BaseActivity {
    MediaController mediaController;
    PlayerView playerView;
    private ExoPlayer player;
    /**
     * Together with the next two fields, this is resume state that releasePlayer saves and
     * preparePlayer applies; the defaults autoplay from the start of the first item.
     */
    private boolean playWhenReady = true;
    private int currentWindow = 0;
    private long playbackPosition = 0;
    /**
     * Stays "" when the intent has no extras at all; only a present bundle with a null path
     * finishes the activity.
     */
    String filePath = "";
    DisplayMetrics displayMetrics;
    ImageView closeButton, openWithButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, which is why the window is configured first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.video_player_exo_activity_layout);
        Log.d("Jamie", "onResume");

        //get intent
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            filePath = bundle.getString("FILE_PATH");
            Log.d("Jamie", "path: " + filePath);
            if (filePath == null)
            {
                finish();
                // Returning here skips the view setup below, because the activity is closing.
                return;
            }

        }

        closeButton = findViewById(R.id.close);
        closeButton.setOnClickListener(view -> onCloseClicked(view));

        openWithButton = findViewById(R.id.open_with_button);
        openWithButton.setOnClickListener(view -> onOpenWithClicked(view));

        //media controller
        playerView = findViewById(R.id.video_player_view);
        mediaController = new MediaController(this);
        displayMetrics = new DisplayMetrics();
        // The display size in pixels becomes the view's minimum width and height, so the player
        // fills the screen.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        playerView.setMinimumWidth(displayMetrics.widthPixels);
        playerView.setMinimumHeight(displayMetrics.heightPixels);

    }

    private void onCloseClicked(View view) {
        finish();
    }

    private void onOpenWithClicked(View view) {
        if (filePath == null) return;

        File file = new File(filePath);
        String mimeType = determineMimeType(file);
        Log.d("Jamie", "File Name " + file.getName() + " Type " + mimeType);
        // Without a MIME type the viewer intent cannot be typed, so a dialog is shown instead.
        if (mimeType != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String packageName = AppContext.context.getPackageName();
            // The authority is the app's package name plus a fixed suffix and must match the one
            // the file provider is registered under, or no URI can be built.
            String authorityStr = packageName + ".my.package.name.provider";
            Uri fileUri = GenericFileProvider.getUriForFile(AppContext.context, authorityStr, file);
            Log.d("fileUri", "openDocument: fileUri " + fileUri);

            intent.setDataAndType(fileUri, mimeType);
            // Lets the receiving app read the content URI; setFlags replaces any flags already on
            // the intent.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } else {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setMessage("Can not determine file type")
                   .setPositiveButton("OK", null);
            Log.d("Jamie", "Showing alert dialog: can not determine file type");
            builder.create().show();
        }

    }

    /**
     * Builds a new player on each call; if the path is null or the MIME type is unknown it leaves
     * player null, so the next onResume tries again.
     */
    private void preparePlayer() {

        if (filePath == null) return;

        File file = new File(filePath);
        String mimeType = determineMimeType(file);
        Log.d("Jamie", "File Name " + file.getName() + " Type " + mimeType);
        if (mimeType != null) {
            player = new ExoPlayer.Builder(this).build();
            playerView.setPlayer(player);
            String packageName = AppContext.context.getPackageName();
            String authorityStr = packageName + ".my.package.name.provider";
            Uri fileUri = GenericFileProvider.getUriForFile(AppContext.context, authorityStr, file);

            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, "exoplayer-acmeapp");

            // build the media item for the local file uri
            MediaItem.Builder mediaItemBuilder = new MediaItem.Builder();
            mediaItemBuilder.setUri(fileUri);
            ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItemBuilder.build());
            // Play-when-ready and the seek are applied before the source, and passing false to
            // setMediaSource keeps that saved position instead of resetting to 0; prepare then
            // starts loading.
            player.setPlayWhenReady(playWhenReady);
            player.seekTo(currentWindow, playbackPosition);
            player.setMediaSource(mediaSource, false);
            player.prepare();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // From API 24 an activity can stay visible while paused (multi-window), so the player is
        // tied to start/stop there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            preparePlayer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the status and navigation bars on every resume; sticky immersive mode lets a swipe
        // show them briefly before they hide again.
        playerView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                | View.SYSTEM_UI_FLAG_LOW_PROFILE);
        // The null check also covers API 24+ when onStart could not build a player.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.N) || (player == null)) {
            preparePlayer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            releasePlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            releasePlayer();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            // Saved before release so that preparePlayer resumes from the same point, for example
            // 12,000 ms into item 0.
            playWhenReady = player.getPlayWhenReady();
            playbackPosition = player.getCurrentPosition();
            currentWindow = player.getCurrentMediaItemIndex();
            player.release();
            // Cleared so onResume's null check knows a rebuild is needed.
            player = null;
        }
    }

    /**
     * Takes the extension from the file's URI string and looks it up in MimeTypeMap; e.g.
     * "/x/clip.mp4" becomes "file:/x/clip.mp4", then "mp4", then "video/mp4". It returns null for
     * a missing or unknown extension or when either caught exception occurs.
     */
    private static String determineMimeType(File file) {
        try {
            String extension = MimeTypeMap.getFileExtensionFromUrl(file.toURI().toURL().toString());
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        } catch (MalformedURLException e) {
            Log.e("Tlee", "Exception in determineFileMimeType");
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
            Log.e("Tlee", "Exception in determineFileMimeType");
        }
        return null;
    }

}
