/*
 * Shows a preview of one or more media files chosen for a chat, lets the user give each file its
 * own caption, and then passes paths, captions and MIME types to IntentUtil.sendMessageWithFiles.
 * onCreate fills three parallel lists from the launching intent: paths, captions and MIME types,
 * all read by the same index. selectedIndex marks the entry that is shown in the large preview and
 * edited in the caption box. Tapping a thumbnail in the strip moves selectedIndex and reloads the
 * preview and the caption, and the caption watcher writes every edit back at that index. The
 * more-images button hands the current paths and captions back to the caller instead of sending
 * them.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.IntentUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

public class MediaSendConfirmationActivity extends BaseActivity {
	ImageView previewImage;
	ImageView videoIconOverlay;
	String filePath;
	EditText captionEditText;
	String userName;
	ArrayList<String> filePathList;
	boolean multipleImages;
	boolean multipleImageEnabled;
	String fPath[];
	/**
	 * Index into the parallel lists for the file now in the preview. It is -1 until onCreate sets
	 * it to 0 after filling the lists. That must happen before the caption box is first set,
	 * because the watcher writes captionList at this index.
	 */
	int selectedIndex = -1;
	/**
	 * Same length and order as filePathList. An entry is null when the file's extension maps to no
	 * known MIME type.
	 */
	ArrayList<String> mimeTypeList;
	ArrayList<String> captionList;
	HashMap<Integer, String> captionMap;
	RecyclerView recyclerView;
	private ThumbnailAdapter thumbnailAdapter;
	RecyclerView.LayoutManager layoutManager;
	ImageButton moreImageButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_media_send_confirmation);

		filePathList = new ArrayList<>();
		mimeTypeList = new ArrayList<>();
		captionList = new ArrayList<>();
		captionMap = new HashMap<>();

		previewImage = (ImageView) findViewById(R.id.image_view);
		videoIconOverlay = (ImageView) findViewById(R.id.video_icon_overlay);

		recyclerView = findViewById(R.id.recycler_view);
		// One horizontal row of thumbnails, each 96 dp square after conversion to pixels for this
		// screen's density.
		layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL);
		recyclerView.setLayoutManager(layoutManager);
		thumbnailAdapter = new ThumbnailAdapter(DimensionUtil.dpToPx(96.0F, this), DimensionUtil.dpToPx(96.0F, this));
		recyclerView.setAdapter(thumbnailAdapter);

		captionEditText = (EditText) findViewById(R.id.edit_text);
		captionEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs on every change to the box, including the setText calls made when the
				// selection changes. Those calls write the just-loaded caption back unchanged, so
				// each file keeps its caption without a save step.
				captionList.set(selectedIndex, captionEditText.getText().toString());
			}
		});

		Intent intent = getIntent();
		// Assumes the intent carries extras. Only the multi-file branch below gives filePath a
		// second read.
		filePath = intent.getExtras().getString("filepath");
		userName = intent.getExtras().getString("username");
		if (userName != null) {
			// Only the part before the first separator is kept, for example "name_:::*:::_rest"
			// gives "name". The asterisk is escaped because split takes a regular expression.
			if (userName.contains("_:::*:::_")) {
				String[] temp = userName.split("_:::\\*:::_");
				userName = temp[0];
			}
		}
		multipleImageEnabled = intent.getExtras().getBoolean("isMultipleImageEnabled");
		// With multiple selection off, the more-images button and its divider line are both
		// hidden. Otherwise only the button is shown again.
		if (multipleImageEnabled == false) {
			findViewById(R.id.image_button_more_image).setVisibility(View.GONE);
			findViewById(R.id.line).setVisibility(View.GONE);
		} else {
			findViewById(R.id.image_button_more_image).setVisibility(View.VISIBLE);
		}
		multipleImages = intent.getExtras().getBoolean("isMultipleImages");
		if (multipleImages) {
			// Paths and captions come as parallel arrays. The caption array may be missing or
			// shorter than the path array.
			fPath = intent.getExtras().getStringArray("filepathArray");
			String[] captions = intent.getExtras().getStringArray("captionArray");
			for (int i = 0; i < fPath.length; i++) {
				// An empty caption is added where the caption array does not cover that index. Captions and
				// paths are both read by the same index, so the lists are kept at equal
				// length.
				if (captions != null && captions.length > i) {
					Log.d("MediaSendConfirmation", fPath[i] + "captions: " + captions[i]);
					captionList.add(captions[i]);
				} else {
					captionList.add("");
				}
				filePathList.add(fPath[i]);
				// The MIME type is guessed from the file name's extension alone, not from the
				// file's content.
				String fileMimeType = determineFileMimeType(new File(filePathList.get(i)));
				mimeTypeList.add(fileMimeType);
			}
		} else {
			// Single-file mode gives one path and an empty caption, so all three lists have size
			// 1.
			filePath = intent.getExtras().getString("filepath");
			filePathList.add(filePath);
			captionList.add("");
			String fileMimeType = determineFileMimeType(new File(filePath));
			mimeTypeList.add(fileMimeType);
		}
		// The thumbnail strip is shown only when there is more than one file to pick between.
		if (filePathList.size() <= 1) {
			recyclerView.setVisibility(View.GONE);
		} else {
			recyclerView.setVisibility(View.VISIBLE);
		}

		moreImageButton = findViewById(R.id.image_button_more_image);
		moreImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				// Result code 10 returns every path and its current caption, edited ones included,
				// to the launching activity. The screen then finishes without sending anything.
				String[] paths = filePathList.toArray(new String[0]);
				i.putExtra("media_file_paths", paths);
				String[] captions = captionList.toArray(new String[0]);
				i.putExtra("media_file_captions", captions);
				setResult(10, i);
				finish();
			}
		});

		selectedIndex = 0;
		// This local filePath shadows the field. The first entry is always the initial preview,
		// and a file that cannot load shows the broken-file drawable.
		String filePath = filePathList.get(selectedIndex);
		com.bumptech.glide.Glide.with(this).load(filePath).error(R.drawable.file_broken).into(previewImage);
		String caption = captionList.get(0);
		captionEditText.setText(caption);
		File tempFile = new File(filePathList.get(selectedIndex));
		String mimeType = determineFileMimeType(tempFile);

		String toolBarText = getString(R.string.send_photo);

		// The title and play overlay follow the first file's type. A MIME type containing "video"
		// gives the video title and shows the overlay. A null or any other type keeps the photo
		// title and hides the overlay.
		if (mimeType != null && mimeType.contains("video")) {
			toolBarText = getString(R.string.sendVideo);
			videoIconOverlay.setVisibility(View.VISIBLE);
		} else {
			videoIconOverlay.setVisibility(View.GONE);
		}

		videoIconOverlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the current selection, so after a thumbnail tap the overlay plays that
				// file. It returns at once unless the file's MIME type contains "video".
				File videoPath = new File(filePathList.get(selectedIndex));

				String fileType = determineFileMimeType(videoPath);
				Log.d("Rmoss", "File Name " + videoPath.getName() + " Type " + fileType);
				if (fileType == null || fileType == null || !fileType.contains("video")) {
					return;
				}
				try {
					// This holds the file extension, not a MIME type. Every video opens the Exo player.
					String mimeType = MimeTypeMap.getFileExtensionFromUrl(videoPath.toURI().toURL().toString());
					if (mimeType.toLowerCase().contains("mpeg")) {
						Intent videoPlayerIntent = new Intent(MediaSendConfirmationActivity.this,
								VideoPlayerExoActivity.class);
						videoPlayerIntent.putExtra("FILE_PATH", videoPath.getAbsolutePath());
						startActivity(videoPlayerIntent);
					} else {
						Intent videoPlayerIntent = new Intent(MediaSendConfirmationActivity.this,
								VideoPlayerExoActivity.class);
						videoPlayerIntent.putExtra("FILE_PATH", videoPath.getAbsolutePath());
						startActivity(videoPlayerIntent);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("Tobin", "Exception in opening video file");
				}
			}
		});

		findViewById(R.id.toolbar);

		// The subtitle shows the user name after it has been trimmed at the separator above.
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setTitle(toolBarText);
			getSupportActionBar().setSubtitle(userName);
		}

		final ImageButton sendButton = (ImageButton) this.findViewById(R.id.imageButton);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled first so that a second tap before finish() cannot send the same files
				// twice.
				sendButton.setEnabled(false);
				// All three lists are copied in their own order, so index i of each array
				// describes the same file.
				String[] filePathArray = new String[filePathList.size()];
				filePathArray = filePathList.toArray(filePathArray);
				String[] captionArray = new String[captionList.size()];
				captionArray = captionList.toArray(captionArray);
				String[] mimeTypeArray = new String[mimeTypeList.size()];
				mimeTypeArray = mimeTypeList.toArray(mimeTypeArray);

				IntentUtil.sendMessageWithFiles(MediaSendConfirmationActivity.this, filePathArray, captionArray,
						mimeTypeArray);
				setResult(Activity.RESULT_OK);
				finish();
			}
		});

		// Hides the soft keyboard if some view has focus once setup is done.
		View view = this.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The toolbar's up arrow acts the same as the back key.
		if (id == android.R.id.home) {
			this.onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Binds one thumbnail for each entry of the outer activity's filePathList. It reads the
	 * activity's lists directly rather than keeping copies, so its item count is always
	 * filePathList.size().
	 */
	public final class ThumbnailAdapter extends RecyclerView.Adapter {
		int thumbnailWidth;
		int thumbnailHeight;

		public ThumbnailAdapter(int thumbnailWidth, int thumbnailHeight) {
			this.thumbnailWidth = thumbnailWidth;
			this.thumbnailHeight = thumbnailHeight;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View imageView = inflater.inflate(R.layout.image_gallery_item, parent, false);
			RecyclerView.ViewHolder viewHolder = new ThumbnailViewHolder(imageView);
			return viewHolder;

		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			ThumbnailViewHolder imageHolder = (ThumbnailViewHolder) holder;
			// Any exception from loading or from the overlay check is logged and skipped. The item
			// is then left with whatever it showed before.
			try {
					com.bumptech.glide.Glide.with(MediaSendConfirmationActivity.this)
							.load(filePathList.get(position))
							.centerCrop().dontAnimate().error(R.drawable.invalid_image_file)
							.into(imageHolder.imageView);
				// The small play icon appears only for entries whose stored MIME type contains
				// "video".
				if (mimeTypeList.get(position) != null && mimeTypeList.get(position).contains("video")) {
					imageHolder.videoIconOverlay.setVisibility(View.VISIBLE);
				} else {
					imageHolder.videoIconOverlay.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				Log.e("MediaSendConfirmation", "Exception with glide " + e.getMessage());
			}
		}

		@Override
		public int getItemCount() {
			return filePathList.size();
		}

		public final class ThumbnailViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
			public ImageView imageView;
			public View itemBackground;
			public ImageView sendButton;
			public ImageView videoIconOverlay;

			public ThumbnailViewHolder(View itemView) {
				super(itemView);
				imageView = (ImageView) itemView.findViewById(R.id.imageViewItem);
				sendButton = (ImageView) itemView.findViewById(R.id.imageButtonImageSend);
				// The per-item send button is hidden here. It still gets this click listener, but
				// onClick acts only on taps on the image view.
				sendButton.setVisibility(View.GONE);
				itemBackground = itemView.findViewById(R.id.imageItemBackground);
				videoIconOverlay = (ImageView) itemView.findViewById(R.id.video_icon_overlay);

				// The background and the image are both sized to the thumbnail width and height
				// passed to the adapter.
				ViewGroup.LayoutParams params = itemBackground.getLayoutParams();
				params.height = thumbnailHeight;
				params.width = thumbnailWidth;
				itemBackground.setLayoutParams(params);

				sendButton.setOnClickListener(this);
				LinearLayout.LayoutParams layoutParams;
				layoutParams = new LinearLayout.LayoutParams(thumbnailWidth, thumbnailHeight);
				imageView.setLayoutParams(layoutParams);
				imageView.setOnClickListener(this);
			}

			@Override
			public void onClick(View view) {
				// Only a tap on the image changes the selection. Taps on any other view do
				// nothing.
				if (view.getId() == R.id.imageViewItem) {
					selectedIndex = getAdapterPosition();
					String filePath = filePathList.get(selectedIndex);
					com.bumptech.glide.Glide.with(MediaSendConfirmationActivity.this).load(filePath)
							.centerCrop().dontAnimate().error(R.drawable.invalid_image_file)
							.into(previewImage);
					// The MIME type is worked out again from the path here, not read from
					// mimeTypeList, and it drives the activity's large play overlay.
					File tempFile = new File(filePathList.get(selectedIndex));
					String mimeType = determineFileMimeType(tempFile);
					if (mimeType != null && mimeType.contains("video")) {
						MediaSendConfirmationActivity.this.videoIconOverlay.setVisibility(View.VISIBLE);
					} else {
						MediaSendConfirmationActivity.this.videoIconOverlay.setVisibility(View.GONE);
					}
					String caption = captionList.get(getAdapterPosition());
					// setText fires the caption watcher, which writes at selectedIndex.
					// selectedIndex was already moved above, so the caption lands back on the file
					// it belongs to.
					captionEditText.setText(caption);
				}
			}

		}
	}

	/**
	 * Takes the extension from the file's URL form, lowercases it and looks it up in the platform
	 * MimeTypeMap. For example "clip.MP4" gives "mp4" and then "video/mp4". An unknown or missing
	 * extension yields null. The octet-stream default is returned only when one of the caught
	 * exceptions is thrown before the lookup finishes.
	 */
	private static String determineFileMimeType(File file) {
		String ret = "application/octet-stream";
		try {
			String mimeType = MimeTypeMap.getFileExtensionFromUrl(file.toURI().toURL().toString());
			String extension = mimeType.toLowerCase();
			ret = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		} catch (MalformedURLException mime) {
			Log.e("Rmoss", "Exception in determineFileMimeType");
			mime.printStackTrace();
		} catch (NullPointerException npe) {
			npe.printStackTrace();
			Log.e("Rmoss", "Exception in determineFileMimeType");
		}
		return ret;
	}
}
