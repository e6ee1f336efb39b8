/*
 * Shows the calls of one phone number looked up by that number and a given call time, and lets the
 * user play, save or delete each call's recording. onCreate only reads the intent extras and finds
 * the views; each onResume posts a refresh that requeries CallLogStore, copies the cursor rows
 * into CallLogEntry objects, fills the header and binds a fresh CallLogAdapter. A row whose
 * recording file exists and is non-empty gets a sound icon that opens an audio panel. All panels
 * share one AudioPlayer, one AudioClip, one CountDownTimer and the playbackActive and paused flags
 * held by the activity, so only one panel works at a time. onPause releases the player and timer,
 * and a later tap on the sound icon builds them again.
 */
package com.elvalio.itelmobiledialer.home;

import android.net.Uri;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.CallLog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.data.AvatarFiles;
import com.elvalio.itelmobiledialer.data.DialerCache;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ContactActionHelper;
import com.elvalio.itelmobiledialer.util.DateUtils;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.IntentUtil;
import com.elvalio.itelmobiledialer.util.NumberFormatter;
import com.elvalio.itelmobiledialer.util.ToolbarUtil;
import com.elvalio.itelmobiledialer.xdatabase.CallLogStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the photo, call and video buttons, and onClick tells
 * them apart by view id.
 */
public class CallLogDetailActivity extends BaseActivity implements OnClickListener{

    /**
     * Filled from the intent in onCreate; dateLabel is derived from callTime on each refresh.
     */
    String phoneNumber, contactName, lookupKey, dateLabel;
    long callTime;
    int callType;
    /**
     * True while any row's audio panel is open. It keeps a second row from opening a panel while
     * the shared player is in use.
     */
    boolean playbackActive = false;
    boolean isVideoCall = false;
    TextView nameView, dateView;
    /**
     * Set by the call and video buttons so that the next onResume waits 700 ms before it requeries
     * the log.
     */
    boolean refreshPending = false;
    ImageView photoView, callButton, videoButton;
    /**
     * The query result for the current refresh. It stays open while the list is built and is
     * closed just before it is replaced.
     */
    Cursor cursor;
    /**
     * Created each time a panel opens and set to null only in onPause.
     */
    AudioPlayer audioPlayer = null;
    /**
     * Rebuilt from the cursor on every refresh. The adapter reads it by position, so it must be
     * filled before setAdapter.
     */
    ArrayList<CallLogEntry> callLogs;
    /**
     * Clip of the open panel. The seek bar and play button listeners read this field, not a
     * captured copy, so they act on whichever clip was opened last.
     */
    AudioClip currentClip;
    /**
     * Each press of the play button flips this flag and calls play(). play() itself decides
     * between start and pause from isPlaying(), and completion or an IOException sets the flag
     * back to false.
     */
    boolean paused = false;
    /**
     * Moves the seek bar during playback. It is cancelled on pause, on close and before a new one
     * is started.
     */
    CountDownTimer progressTimer = null;
    ScrollView scrollView;

    RecyclerView recyclerView;
    CardView cardView;

    /**
     * Created with the activity on the main thread, so the posted refresh runs on the UI thread.
     */
    Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calllog_details_activity);

        Intent intent = getIntent();
        Bundle extra = intent.getExtras();

        // The name and number come from the extras bundle. The other values fall back to -1 for
        // the call time, 100 for the call type and false for video.
        contactName = extra.getString("CONTACT_NAME");
        phoneNumber = extra.getString("KEY_NUMBER");
        lookupKey = intent.getStringExtra("KEY_LOOKUP_KEY");
        callTime = intent.getLongExtra("CALL_TIME", -1);
        callType = intent.getIntExtra("CALL_TYPE", 100);
        isVideoCall = intent.getBooleanExtra("IS_VIDEO_CALL", false);

        // The date text and the list live inside the card, so they are looked up on the card view
        // rather than on the whole layout.
        cardView = findViewById(R.id.card);
        dateView = cardView.findViewById(R.id.date);
        nameView = findViewById(R.id.userName);
        photoView = findViewById(R.id.userPhoto);
        callButton = findViewById(R.id.callButton);
        recyclerView = cardView.findViewById(R.id.recyclerView);
        scrollView = findViewById(R.id.scrollView);
        videoButton = findViewById(R.id.videoButton);
        ToolbarUtil.setupToolbar(this, getString(R.string.call_info));
    }

    @Override
    public void onResume() {
        super.onResume();
        // With no pending flag the refresh is posted with no delay. The flag is cleared here so
        // only the first resume after starting a call waits.
        long delay = 0;
        if(refreshPending){
            delay = 700;
            refreshPending=false;
        }
        // All list and header setup runs inside this runnable, so the screen is rebuilt on every
        // resume, not only after onCreate.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The previous cursor is closed before the reference is overwritten, or it would
                // stay open.
                if (cursor != null) {
                    cursor.close();
                }
                cursor=CallLogStore.CallLogQuery.getCallLogsByNumberAndDate(phoneNumber,callTime);
                // loadCallLogs only appends, so a new list is needed to keep the last refresh's
                // rows from being counted twice.
                callLogs = new ArrayList<CallLogEntry>();
                loadCallLogs();

                nameView.setText(contactName);

                // Only the text before the first comma is kept. A result of the form "A, B" shows
                // as "A", and a result with no comma stays whole.
                dateLabel = DateUtils.formatDate(callTime);
                String[] date = dateLabel.split(",");
                dateLabel = date[0];
                dateView.setText(dateLabel);

                // An avatar file for the normalized number is preferred; otherwise the cached
                // label for that number is passed. In both cases the displayed name goes along to
                // the image loader.
                String normalizedPhoneNumber = NumberFormatter.normalize(phoneNumber);
                String avatarPath = AvatarFiles.getAvatarPath(CallLogDetailActivity.this, normalizedPhoneNumber);
                if(avatarPath != null)
                    ImageUtil.loadContactImage(CallLogDetailActivity.this, avatarPath, photoView, nameView.getText().toString());
                else
                    ImageUtil.loadContactImage(CallLogDetailActivity.this, DialerCache.labels.get(normalizedPhoneNumber), photoView, nameView.getText().toString());

                photoView.setOnClickListener(CallLogDetailActivity.this);
                callButton.setOnClickListener(CallLogDetailActivity.this);
                videoButton.setOnClickListener(CallLogDetailActivity.this);

                // The call and video buttons are hidden when the normalized number is not a key of
                // DialerCache.contactNames.
                if (!DialerCache.contactNames.containsKey(NumberFormatter.normalize(phoneNumber))){
                    callButton.setVisibility(View.GONE);
                    videoButton.setVisibility(View.GONE);
                }

                // Vertical scrolling is turned off in the layout manager so the list does not
                // scroll on its own inside the ScrollView.
                CallLogAdapter callLogAdapter = new CallLogAdapter();
                LinearLayoutManager linearLayoutManager =  new LinearLayoutManager(CallLogDetailActivity.this){
                    @Override
                    public boolean canScrollVertically() {
                        return false;
                    }
                };

                recyclerView.setAdapter(callLogAdapter);
                // This block runs on every resume. Without the count check each refresh would add
                // one more divider decoration.
                if (recyclerView.getItemDecorationCount() == 0) {
                    DividerItemDecoration decoration = new DividerItemDecoration(recyclerView.getContext(), linearLayoutManager.getOrientation());
                    recyclerView.addItemDecoration(decoration);
                }
                recyclerView.setLayoutManager(linearLayoutManager);

            }
        },delay);
    }

    @Override
    public void onPause() {
        // Any exception while stopping or releasing is printed and swallowed, so pausing the
        // activity still completes.
        super.onPause();

        try {
            // Don't waste the audio player if not in use
            if (audioPlayer != null) {
                if (audioPlayer.isPlaying()) {
                    audioPlayer.stop();
                }
                audioPlayer.release();
                if (progressTimer != null) {
                    progressTimer.cancel();
                }
                audioPlayer = null;
                progressTimer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends one CallLogEntry per cursor row, in cursor order. A null or empty cursor leaves the
     * list unchanged, and the cursor ends up past its last row.
     */
    private void loadCallLogs(){
        if(cursor!=null&&cursor.getCount()>0){
            if(cursor.moveToFirst()){
                do {
                    CallLogEntry callLogEntry = new CallLogEntry(cursor);
                    callLogs.add(callLogEntry);
                }while (cursor.moveToNext());
            }
        }
    }

    /**
     * Divides the byte count by 1,048,576 and formats it to two decimals in the default locale.
     * For example, 1,572,864 bytes gives "1.50", and a missing file gives "0.00".
     */
    public static String formatSizeMb(String file_path) {
        File file = new File(file_path);
        double length = file.length() / (1024.0 * 1024);
        String fileSizeMB = String.format("%.2f", length);
        return fileSizeMB;
    }

    /**
     * Returns the byte count as a double. File.length() gives 0 for a file that does not exist,
     * and the callers use a result of 0 to hide or refuse a clip.
     */
    public static double fileLength(String file_path) {
        File file = new File(file_path);
        double length = file.length() ;
        return length;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_call_log_details, menu);

        MenuItem delete = menu.findItem(R.id.action_delete);
        // Delete is hidden for numbers that are not in contactNames, which is the same rule that
        // hides the call buttons.
        if(!DialerCache.contactNames.containsKey(NumberFormatter.normalize(phoneNumber))){
            delete.setVisible(false);
            delete.setCheckable(false);
        }


        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Handler for options menu items
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The toolbar's up arrow just closes the screen.
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_delete:
                // Deletes the calls this screen shows (the number's calls of that day), then
                // closes the screen, which has nothing left to show.
                for (CallLogEntry entry : callLogs) {
                    CallLogStore.CallLogWriter.deleteCallLog(entry.id);
                }
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Handler for buttons
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.callButton:
                // The flag makes the next onResume wait 700 ms before it reloads the log when the
                // user comes back from the call.
                refreshPending = true;
                IntentUtil.sendStartCall(this, phoneNumber);
                break;
            case R.id.videoButton:
                refreshPending = true;
                // A video call starts only for a number in contactNames; otherwise a short toast
                // is shown instead.
                if (DialerCache.contactNames.containsKey(NumberFormatter.normalize(phoneNumber)))
                    IntentUtil.sendStartVideoCall(this, phoneNumber);
                else
                    Toast.makeText(this, "hi", Toast.LENGTH_SHORT).show();
                break;
            case R.id.userPhoto:
                // Opens the contact using the lookup key from the intent together with the raw
                // number.
                ContactActionHelper.openContact(this, lookupKey, phoneNumber);
                break;
        }
    }


    /**
     * Binds callLogs by position. A new instance is made on each refresh, so all rows rebind with
     * their panels closed.
     */
    public final class CallLogAdapter extends RecyclerView.Adapter {
        LayoutInflater inflater;

        CallLogAdapter() {
            super();
            inflater = LayoutInflater.from(CallLogDetailActivity.this);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the row view itself.
            View view = inflater.inflate(R.layout.call_log_detail_individual, parent, false);
            CallLogDetailActivity.CallLogAdapter.CallLogViewHolder callLogViewHolder
                    = new CallLogDetailActivity.CallLogAdapter.CallLogViewHolder(view);
            return callLogViewHolder;
        }


        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder1, final int position) {
            final CallLogViewHolder holder = (CallLogViewHolder) holder1;
            // The row text is the entry's date followed by its time, both taken from the same
            // timestamp in milliseconds.
            String dateTimeInWords = DateUtils.formatDate(callLogs.get(position).date)+" "+DateUtils.formatTime(callLogs.get(position).date);
            holder.dateTimeText.setText(dateTimeInWords);

            // Type 0 gets the outgoing icon and 1 gets the incoming icon. Any other value gets the
            // missed icon.
            if(callLogs.get(position).type == 0)
                holder.callSignIcon.setImageResource(R.drawable.outgoing);
            else if(callLogs.get(position).type == 1)
                holder.callSignIcon.setImageResource(R.drawable.incoming);
            else
                holder.callSignIcon.setImageResource(R.drawable.ic_call_missed_black_24dp);

            //IS_VIDEO_CALL
            if (callLogs.get(position).isVideoCall == 0) {
                // An isVideoCall value of 0 means an audio indicator, and any other value means a
                // video indicator.
                holder.videoIcon.setImageResource(R.drawable.ic_call_log_details_audio_call_indicator);
            } else {
                holder.videoIcon.setImageResource(R.drawable.ic_call_log_details_video_call_indicator);
            }

            //CALL_TYPE
            if (callLogs.get(position).callType == 1) {
                // Because this is set after the video check, a callType of 1 replaces whichever
                // indicator was set above.
                holder.videoIcon.setImageResource(R.drawable.ic_facebook_24dp);
            }
            // The formatted duration is followed by the localized minutes label.
            String duration = DateUtils.formatDuration(callLogs.get(position).duration)+" "+getString(R.string.min);
            holder.durationText.setText(duration);

            /**
             * soundClipIcon image setResource
             */
            holder.soundClipIcon.setImageResource(R.drawable.ic_jiomedia_play_button);
            // Captured as final so that the panel, save and delete listeners all work on this
            // row's file.
            final String fileName = callLogs.get(position).recordFilePath;

            // The icon is live only when the path is non-null and the file has at least one byte.
            // Otherwise the icon is hidden below.
            if (fileName != null && fileLength(fileName)>0)
            {
                holder.filePath = fileName;
                holder.soundClipIcon.setVisibility(View.VISIBLE);
                holder.soundClipIcon.setEnabled(true);
                // set a handler to play/pause sound clip when sign is clicked

                    holder.soundClipIcon.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A panel opens only if this row is closed and no row anywhere has a
                            // panel open. A tap while any panel is open falls to the close branch
                            // instead, so that branch acts as the toggle back.
                            if(holder.playState == 0 && playbackActive == false) {
                                holder.playState = 1;
                                playbackActive = true;
                                holder.playAudioLayout.setVisibility(View.VISIBLE);
                                holder.soundClipIcon.setImageResource(R.drawable.ic_jiomedia_play_button);
                                // A new clip reads its length from the file's metadata, and a new
                                // player is made for each opening of a panel.
                                currentClip = new AudioClip(fileName);
                                audioPlayer = new AudioPlayer();
                                String mp3Size = formatSizeMb(fileName);
                                holder.sizeText.setText(mp3Size + " MB");

                                holder.saveButton.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Refuses a path equal to "NO_AUDIO_FILE_FOUND" (ignoring
                                        // case) or a file that is now empty or gone, and shows the
                                        // no-file toast in that case.
                                        if(!fileName.equalsIgnoreCase("NO_AUDIO_FILE_FOUND") && fileLength(fileName)>0){
                                            InputStream inputStream = null;
                                            OutputStream outputStream = null;
                                            // The name is the text after the last '/'. For
                                            // example, "/a/b/rec1.mp3" gives "rec1.mp3", and a
                                            // path with no slash is kept whole because lastIndexOf
                                            // returns -1.
                                            String filename = fileName.substring(fileName.lastIndexOf('/') + 1, fileName.length());
                                            try {
                                                inputStream = new FileInputStream(fileName);
                                                // Copies the recording in 1 KB chunks to a file of
                                                // the same name in the public Music directory.
                                                // FileOutputStream overwrites any file already there
                                                // with that name.
                                                outputStream = new FileOutputStream(Environment.getExternalStoragePublicDirectory(
                                                        Environment.DIRECTORY_MUSIC).toString() + "/" + filename);
                                                byte[] buffer = new byte[1024];
                                                int read;
                                                while ((read = inputStream.read(buffer)) != -1) {
                                                    outputStream.write(buffer, 0, read);
                                                }
                                                inputStream.close();
                                                outputStream.flush();
                                                outputStream.close();

                                            } catch (FileNotFoundException e) {
                                                // Copy errors are only logged. The finally block
                                                // closes whichever streams were opened, including on
                                                // the failure paths that skip the closes above.
                                                Log.e("tag", e.getMessage());
                                            } catch (Exception e) {
                                                Log.e("tag", e.getMessage());
                                            } finally {
                                                try {
                                                    if (inputStream != null) inputStream.close();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                                try {
                                                    if (outputStream != null) outputStream.close();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            // Success is judged by listing the Music directory and
                                            // looking for a non-directory entry with the same
                                            // name, ignoring case. Without a match, no toast is
                                            // shown.
                                            File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
                                            File list[] = file.listFiles();
                                            if (list != null) {
                                                for (File temp : list) {
                                                    if (!temp.isDirectory()) {
                                                        if (String.valueOf(filename).equalsIgnoreCase(temp.getName())) {
                                                            Toast.makeText(CallLogDetailActivity.this, R.string.saved_in_DCIM, Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        else
                                            Toast.makeText(CallLogDetailActivity.this, R.string.no_file_found, Toast.LENGTH_SHORT).show();
                                    }
                                });

                                holder.deleteButton.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Uses the same check as save. When the file is empty or
                                        // missing the tap does nothing and shows no dialog.
                                        if(!fileName.equalsIgnoreCase("NO_AUDIO_FILE_FOUND") && fileLength(fileName)>0) {
                                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CallLogDetailActivity.this);
                                            alertDialogBuilder.setMessage(R.string.do_you_want_to_delete_this_file);
                                            alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // The file is deleted first. The player is stopped
                                                    // and released only if a progress timer exists,
                                                    // because before the first play() call there is no
                                                    // timer.
                                                    File file = new File(fileName);
                                                    file.delete();

                                                    if(audioPlayer != null && progressTimer != null) {
                                                        if (audioPlayer.isPlaying()) {
                                                            audioPlayer.stop();
                                                        }
                                                        progressTimer.cancel();
                                                        audioPlayer.release();
                                                    }
                                                    Toast.makeText(CallLogDetailActivity.this, R.string.audio_file_deleted, Toast.LENGTH_SHORT).show();
                                                    // Clearing the flag lets another row open its panel.
                                                    // Hiding the icon keeps this row from offering a
                                                    // clip it no longer has.
                                                    playbackActive = false;
                                                    holder.playAudioLayout.setVisibility(View.GONE);
                                                    holder.soundClipIcon.setVisibility(View.GONE);
                                                    dialog.dismiss();
                                                }
                                            });
                                            alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                @Override
                                                public void onCancel(DialogInterface dialog) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            alertDialogBuilder.create().show();
                                        }
                                    }
                                });

                                /**
                                 * Audio play UI
                                 */
                                currentClip.playIcon = holder.recordPlayButton;
                                // Connects the shared clip to this row's views. setPosition and
                                // showTime write to positionText, so it must be assigned before
                                // any playback starts.
                                currentClip.playIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_jiomedia_play_button));
                                currentClip.positionText = holder.audioDurationText;
                                // Before playback the time text shows the clip's full length, read
                                // again from the file's metadata.
                                currentClip.positionText.setText(currentClip.formatDuration(currentClip.filePath));
                                currentClip.seekBar = holder.seekBar;
                                // The bar's range is the clip length in milliseconds. When the
                                // metadata could not be read, the duration is 0 and the bar has no
                                // range.
                                currentClip.seekBar.setMax((int)currentClip.duration);
                                currentClip.seekBar.setProgress(0);
                                // onProgressChanged fires both for drags and for the timer's
                                // setProgress calls. Each time, the bar value becomes the clip
                                // position and the time text is updated.
                                currentClip.seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
                                    @Override
                                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                        currentClip.setPosition(seekBar.getProgress());
                                    }

                                    @Override
                                    public void onStartTrackingTouch(SeekBar seekBar) {
                                        // Dragging while playing works like this: touch-down flips
                                        // the flag and play() pauses and saves the position. The
                                        // drag then moves the position, and release flips the flag
                                        // again so play() restarts from the dragged point.
                                        if(paused) {
                                            paused = false;
                                            audioPlayer.play(currentClip);
                                        }
                                    }

                                    @Override
                                    public void onStopTrackingTouch(SeekBar seekBar) {
                                        // When nothing is playing, release still calls play(),
                                        // which starts from wherever the bar was dropped.
                                        if (!paused) {
                                            paused = true;
                                            audioPlayer.play(currentClip);
                                        }
                                        else {
                                            paused = false;
                                            audioPlayer.play(currentClip);
                                        }
                                    }
                                });
                                currentClip.seekBar.setEnabled(true);

                                // Each newly opened panel starts with the flag cleared, whatever a
                                // previous panel left in it.
                                paused = false;
                                holder.recordPlayButton.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Both branches call play(). Only the flag differs, and
                                        // play() itself chooses between starting and pausing from
                                        // isPlaying().
                                        if(!paused){
                                            paused = true;
                                            paused = true;
                                            audioPlayer.play(currentClip);
                                        }
                                        else {
                                            paused = false;
                                            audioPlayer.play(currentClip);
                                        }
                                    }
                                });
                            }else if(holder.playState == 1 || playbackActive == true){

                                // Closing the panel rebuilds the whole screen the same way
                                // onResume does. The new adapter rebinds every row, so all panels
                                // show as closed.
                                if (cursor != null) {
                                    cursor.close();
                                }
                                cursor=CallLogStore.CallLogQuery.getCallLogsByNumberAndDate(phoneNumber,callTime);
                                callLogs = new ArrayList<CallLogEntry>();
                                loadCallLogs();

                                nameView.setText(contactName);

                                dateLabel = DateUtils.formatDate(callTime);
                                String[] date = dateLabel.split(",");
                                dateLabel = date[0];
                                dateView.setText(dateLabel);

                                String normalizedPhoneNumber = NumberFormatter.normalize(phoneNumber);
                                String avatarPath = AvatarFiles.getAvatarPath(CallLogDetailActivity.this, normalizedPhoneNumber);
                                if(avatarPath != null)
                                    ImageUtil.loadContactImage(CallLogDetailActivity.this, avatarPath, photoView, nameView.getText().toString());
                                else
                                    ImageUtil.loadContactImage(CallLogDetailActivity.this, DialerCache.labels.get(normalizedPhoneNumber), photoView, nameView.getText().toString());

                                photoView.setOnClickListener(CallLogDetailActivity.this);
                                callButton.setOnClickListener(CallLogDetailActivity.this);
                                videoButton.setOnClickListener(CallLogDetailActivity.this);

                                if (!DialerCache.contactNames.containsKey(NumberFormatter.normalize(phoneNumber))){
                                    callButton.setVisibility(View.GONE);
                                    videoButton.setVisibility(View.GONE);
                                }

                                CallLogAdapter callLogAdapter = new CallLogAdapter();
                                LinearLayoutManager linearLayoutManager =  new LinearLayoutManager(CallLogDetailActivity.this){
                                    @Override
                                    public boolean canScrollVertically() {
                                        return false;
                                    }
                                };
                                recyclerView.setAdapter(callLogAdapter);
                                if (recyclerView.getItemDecorationCount() == 0) {
                                    DividerItemDecoration decoration = new DividerItemDecoration(recyclerView.getContext(), linearLayoutManager.getOrientation());
                                    recyclerView.addItemDecoration(decoration);
                                }
                                recyclerView.setLayoutManager(linearLayoutManager);

                                // Resetting this row and the activity flag lets any row open a
                                // panel on the next tap.
                                holder.playState = 0;
                                playbackActive = false;
                                // The player is stopped (if playing) and released only when a progress timer
                                // exists, that is, only after play() has started it at least once.
                                if(audioPlayer != null && progressTimer != null) {
                                    if (audioPlayer.isPlaying()) {
                                        audioPlayer.stop();
                                    }
                                    progressTimer.cancel();
                                    audioPlayer.release();
                                }
                                // INVISIBLE hides the panel but keeps its space. Since the adapter
                                // was just replaced, this holder may no longer be on screen.
                                holder.playAudioLayout.setVisibility(View.INVISIBLE);
                                holder.soundClipIcon.setImageResource(R.drawable.ic_jiomedia_play_button);
                            }
                        }
                    });


            }else {
                // RecyclerView reuses holders, so the icon is hidden and disabled here explicitly.
                // Otherwise a reused row could keep the icon and listener from a previous binding.
                holder.soundClipIcon.setVisibility(View.GONE);
                holder.soundClipIcon.setClickable(false);
                holder.soundClipIcon.setEnabled(false);
            }

            holder.callLogItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap anywhere on the row calls the screen's number. This does not set
                    // refreshPending, so coming back refreshes without the 700 ms delay.
                    IntentUtil.sendStartCall(CallLogDetailActivity.this, phoneNumber);
                }
            });

        }
        @Override
        public int getItemCount() {
            // Safe to read because onResume builds callLogs before it creates the adapter.
            return callLogs.size();
        }
        public final class CallLogViewHolder extends RecyclerView.ViewHolder {
            View callLogItem;
            TextView dateTimeText, durationText;
            ImageView callSignIcon, videoIcon, soundClipIcon;
            ImageView recordPlayButton, deleteButton, saveButton;
            LinearLayout playAudioLayout;
            TextView audioDurationText, sizeText;
            SeekBar seekBar;
            /**
             * 0 means this row's panel is closed and 1 means it is open. The delete path leaves
             * the value unchanged.
             */
            int playState = 0;
            // path of the recording shown in this row
            String filePath = null;

            CallLogViewHolder(View item) {
                super(item);

                // initialize views
                callLogItem= item.findViewById(R.id.callLogItem);
                dateTimeText = item.findViewById(R.id.dateTime);
                durationText = item.findViewById(R.id.duration);
                callSignIcon = item.findViewById(R.id.callSign);
                soundClipIcon = item.findViewById(R.id.soundClip);
                playAudioLayout = item.findViewById(R.id.playAudioLayout);
                recordPlayButton = item.findViewById(R.id.recordPlayButton);
                deleteButton = item.findViewById(R.id.delete);
                saveButton = item.findViewById(R.id.save);
                seekBar = item.findViewById(R.id.seekBar);
                audioDurationText = item.findViewById(R.id.audioDuration);
                sizeText = item.findViewById(R.id.sizeText);
                videoIcon = item.findViewById(R.id.isVideo);
                // Every row starts with its audio panel hidden until the sound icon is tapped.
                playAudioLayout.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Copies one cursor row into plain fields, so the list stays usable after the cursor is closed
     * or replaced.
     */
    final class CallLogEntry {

        private int id;
        int type;
        int callType;
        int isVideoCall;
        String processedNumber;
        String number;
        long date;
        int duration;
        String recordFilePath;


        public CallLogEntry(Cursor cursor) {
            super();

            // The row id is what the delete menu action passes to CallLogStore.
            id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
            type = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
            callType = cursor.getInt(cursor.getColumnIndex("call_type"));
            isVideoCall = cursor.getInt(cursor.getColumnIndex("is_video_call"));
            duration = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.DURATION));

            processedNumber = cursor.getString(cursor.getColumnIndex("processed_number"));
            number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
            recordFilePath = cursor.getString(cursor.getColumnIndex("record_file_path"));
            date = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
        }
    }


    /**
     * Helper class for audio playback
     */
    final class AudioPlayer extends MediaPlayer {

        // keeps track of current playback
        AudioClip currentClip = null;

        public AudioPlayer() {
            super();
            setScreenOnWhilePlaying(true);
            // The recording plays on the music stream.
            setAudioStreamType(AudioManager.STREAM_MUSIC);
        }

        // start or pause current playback
        public void play(AudioClip clip) {
            try {
                // A call while playing pauses the clip being tracked, whatever clip was passed in.
                // Any other call loads the given clip and starts it from its stored position.
                if (this.isPlaying()) {
                    pausePlayback(currentClip);
                }
                else {
                    currentClip = clip;
                    // setDataSource only works on an idle player. That is why both pausePlayback
                    // and the completion listener call reset() before the next play().
                    setDataSource(CallLogDetailActivity.this, Uri.fromFile(new File(clip.filePath)));

                    setOnCompletionListener(new OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            // When the clip finishes, the player goes back to idle, the clip is
                            // rewound and the text shows the full length. The bar returns to 0 and
                            // the flag is cleared, so the next press starts again from the
                            // beginning.
                            reset();
                            clip.setPosition(0);
                            clip.showPaused();
                            clip.showTime(clip.duration);
                            clip.seekBar.setProgress(0);
                            paused = false;
                        }
                    });
                    // prepare() runs synchronously on the UI thread before the seek and the start.
                    audioPlayer.prepare();
                    int position = clip.getPositionInt();
                    audioPlayer.seekTo(position);
                    audioPlayer.start();

                    // update the seek bar while playing
                    if (progressTimer != null) {
                        progressTimer.cancel();
                    }
                    final AudioClip trackClip = clip;
                    // The timer runs for the time left in the clip and ticks every 100 ms. For
                    // example, a 65,000 ms clip resumed at 20,000 ms runs for 45,000 ms, and the
                    // bar moves to 20,100, 20,200 and so on.
                    progressTimer = new CountDownTimer((clip.duration - position), 100) {
                        long elapsed = position;
                        @Override
                        public void onTick(long millisLeft) {
                            elapsed += 100;
                            // The position is first taken from the player. setProgress then fires
                            // the seek bar listener, which sets the position again from the bar
                            // value.
                            trackClip.setPosition(getCurrentPosition());
                            trackClip.seekBar.setProgress((int)elapsed);
                        }
                        @Override
                        public void onFinish() {

                        }
                    };
                    progressTimer.start();
                    clip.showPlaying();
                }
            }
            catch (IOException e) {
                // If the file cannot be opened or prepared, the player goes back to idle and the
                // flag is cleared, so another attempt can set the data source.
                e.printStackTrace();
                reset();
                paused = false;
            }catch (ArithmeticException e){
                e.printStackTrace();
            }
        }

        private void pausePlayback(AudioClip clip) {
            // The position has to be read before reset(), because reset() puts the player back at
            // idle.
            clip.setPosition(getCurrentPosition());
            pause();
            reset();
            clip.playing = false;
            clip.showPaused();
            // Only play() calls this, and only while playing, which is after play() has created
            // the timer.
            progressTimer.cancel();
        }
    }


    /**
     * Helper class for audio clips
     */
    final class AudioClip {

        String filePath;    // absolute path to audio clip
        long duration = 0;  // number of millis
        long position = 0;  // current number of millis
        ImageView playIcon;

        boolean playing = false;
        TextView positionText;

        SeekBar seekBar;
        public AudioClip(String filePath)  {
            super();
            this.filePath = filePath;
            this.duration = readDuration(filePath);
        }

        /**
         * On API levels above 9 the length comes from the file's duration metadata, in
         * milliseconds. A file the retriever rejects, missing metadata (parseLong of null) or any
         * other exception gives 0, and older API levels also give 0.
         */
        private long readDuration(String filePath) {
            try {
                long duration = 0;
                if (android.os.Build.VERSION.SDK_INT > 9) {
                    MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                    try {
                        mediaMetadataRetriever.setDataSource(CallLogDetailActivity.this, Uri.fromFile(new File(filePath)));
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        return 0;
                    }
                    String time = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    mediaMetadataRetriever.release();
                    duration = Long.parseLong(time);
                }
                return duration;
            }
            catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
        }

        /**
         * Sets the playing flag and the row's play icon.
         */
        public void showPlaying() {
            playing = true;
            playIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_jiomedia_play_button));
        }

        public void showPaused() {
            playing = false;
            playIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_jiomedia_play_button));
        }
        /**
         * Formats milliseconds as m:ss. For example, 65,000 gives sec = 5,000 / 1,000 = 5, which
         * is padded to "05", with minutes 1, so the result is "1:05". Zero or negative values give
         * "0:00".
         */
        private static String formatTime(long timeMillis) {

            if (timeMillis <= 0) {
                return "0:00";
            }
            int sec = (int)(timeMillis % 60000) / 1000;
            String s = (sec < 10)? "0" + sec : "" + sec;
            return (int) timeMillis / 60000 + ":" + s;
        }

        public int getPositionInt() {
            // intValueExact throws ArithmeticException when the position is outside the int range,
            // and play() catches that.
            return new BigDecimal(position).intValueExact();
        }

        /**
         * Every position change also refreshes the time text, so positionText must already be set.
         */
        public void setPosition(long position) {
            this.position = position;
            showTime(position);
        }

        // read duration
        String formatDuration(String filePath) {
            try {
                if (android.os.Build.VERSION.SDK_INT > 9) {
                    MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                    try {
                        mediaMetadataRetriever.setDataSource(CallLogDetailActivity.this, Uri.fromFile(new File(filePath)));
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        return "00:00";
                    }
                    String time = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    long timeMillis = Long.parseLong(time);
                    int sec = (int)(timeMillis % 60000) / 1000;
                    String s = (sec < 10)? "0" + sec : "" + sec;
                    String duration = (int) timeMillis / 60000 + ":" + s;
                    mediaMetadataRetriever.release();
                    return duration;
                }
            }
            catch (Exception e) {
                // unreadable clip: fall back to the default text
            }
            return "00:00";
        }

        // display total duration when clip is off, or current position
        public void showTime(long timeMillis) {
            // positionText must be assigned before this runs, which the panel setup in
            // onBindViewHolder does.
            positionText.setText(formatTime(timeMillis));
        }
    }

}
