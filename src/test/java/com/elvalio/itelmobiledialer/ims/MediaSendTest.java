/*
 * Two tests send pictures from the chat with 994501112233. openChat registers a receiver for
 * "fileupload" bags on MessageFragment.DIALER_COMMAND_ACTION before it opens MessageActivity, so
 * no upload broadcast is missed. The first test confirms one cached file with a caption and checks
 * one upload and one stored row that agree on path and call id. The second serves
 * MediaStoreStandIn as the "media" provider and walks attach, gallery, folder list, picture grid
 * and confirmation, passing each started intent on by hand. It then checks two uploads in the
 * order they were picked. tapTile and shownTiles supply the waiting and layout that the grids
 * need.
 */
package com.elvalio.itelmobiledialer.ims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.AppStart;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.service.dialerService.MessageBag;
import com.elvalio.itelmobiledialer.xdatabase.MessageDb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A picture picked from the open chat and confirmed is stored in the chat and handed over for upload. */
@RunWith(RobolectricTestRunner.class)
public class MediaSendTest {

    /** The chat with 994501112233, the file uploads it asks the service for collected in uploads. */
    private static org.robolectric.android.controller.ActivityController<MessageActivity> openChat(Application app,
            final List<MessageBag> uploads) {
        // The same action can carry other commands, so only intents with a "fileupload" extra are
        // collected.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (intent.hasExtra("fileupload")) {
                    uploads.add(intent.getParcelableExtra("fileupload"));
                }
            }
        }, new IntentFilter(MessageFragment.DIALER_COMMAND_ACTION));
        // The chat's number travels in the PhoneNumber extra that the chat list also sets.
        return Robolectric.buildActivity(MessageActivity.class, new Intent(app, MessageActivity.class)
                .putExtra("com.elvalio.itelmobiledialer.ims.MessageActivity.PhoneNumber", "994501112233")).setup();
    }

    @Test
    public void confirmedPictureIsStoredAndUploaded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppStart.launchPrepared();
        MessageDb.MessageDeleter.deleteAllMessages();
        // The file only has to exist at its path; the asserts below compare paths, not content.
        File picture = new File(app.getCacheDir(), "holiday.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 0x00});
        }
        final ArrayList<MessageBag> uploads = new ArrayList<>();
        org.robolectric.android.controller.ActivityController<MessageActivity> chat = openChat(app, uploads);

        // the gallery hands the picked file to the confirmation screen
        Intent confirm = new Intent(app, MediaSendConfirmationActivity.class)
                .putExtra("filepath", picture.getAbsolutePath())
                .putExtra("username", "994501112233");
        // The confirmation screen receives the file path and the chat's number, as the gallery
        // would pass them.
        MediaSendConfirmationActivity activity =
                Robolectric.buildActivity(MediaSendConfirmationActivity.class, confirm).setup().get();
        ((EditText) activity.findViewById(R.id.edit_text)).setText("at the sea");
        activity.findViewById(R.id.imageButton).performClick();
        // Polls for up to 100 rounds of 10 ms until the upload broadcast arrives.
        for (int i = 0; i < 100 && uploads.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        // After sending, the confirmation screen finishes and returns RESULT_OK to its caller.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(1, uploads.size());
        // The bag's messageText holds the absolute file path, not the caption.
        assertEquals(picture.getAbsolutePath(), uploads.get(0).messageText);
        assertEquals("994501112233", uploads.get(0).senderName);
        Cursor rows = DataHelper.getInstance(app).getConversationMessages("994501112233");
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        assertEquals(picture.getAbsolutePath(), rows.getString(rows.getColumnIndex("filepath")));
        // The uploaded bag's callId matches the stored row's callerid, which ties the upload to
        // the chat row.
        assertEquals(uploads.get(0).callId, rows.getString(rows.getColumnIndex("callerid")));
        rows.close();
        chat.pause().stop().destroy();
    }

    /** The gallery's two-step pick from the chat's own attach button: folder, two pictures, confirmation, send. */
    @Test
    public void twoPicturesPickedInTheGalleryAreSent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppStart.launchPrepared();
        MessageDb.MessageDeleter.deleteAllMessages();
        // The "Camera" folder under the app's external files directory is where both picture paths
        // point.
        File folder = new File(app.getExternalFilesDir(null), "Camera");
        folder.mkdirs();
        // b.jpg is listed before a.jpg, so the provider gives b the id 1 and a the id 2.
        final List<String> pictures = Arrays.asList(new File(folder, "b.jpg").getPath(), new File(folder, "a.jpg").getPath());
        // Registered under the "media" authority, so the gallery's MediaStore queries reach this
        // provider.
        ShadowContentResolver.registerProviderInternal("media", new MediaStoreStandIn(pictures));
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final ArrayList<MessageBag> uploads = new ArrayList<>();
        org.robolectric.android.controller.ActivityController<MessageActivity> chat = openChat(app, uploads);
        MessageFragment fragment = (MessageFragment) chat.get().getSupportFragmentManager().findFragmentById(R.id.container);
        fragment.getView().findViewById(R.id.attachButton).performClick();
        fragment.getView().findViewById(R.id.attachGallery).performClick();
        // the gallery screens cover the chat until the pictures are sent
        Activity folders = Robolectric.buildActivity(MediaDirectoryActivity.class,
                shadowOf(chat.get()).getNextStartedActivityForResult().intent).setup().get();
        // The chat is paused and stopped while the gallery screens cover it, and it is destroyed
        // only at the end.
        chat.pause().stop();
        // The first tile; both pictures sit in the one folder.
        tapTile(folders, 0);
        MediaGalleryActivity gallery = Robolectric.buildActivity(MediaGalleryActivity.class,
                shadowOf(folders).getNextStartedActivityForResult().intent).setup().get();
        // Picture 0 is b.jpg; tapping it opens a confirmation screen for that single picture.
        tapTile(gallery, 0);
        Intent single = shadowOf(gallery).getNextStartedActivityForResult().intent;
        MediaSendConfirmationActivity first = Robolectric.buildActivity(MediaSendConfirmationActivity.class, single).setup().get();
        // The "more image" button ends the single confirmation with a result that keeps the
        // gallery open for further picks.
        first.findViewById(R.id.image_button_more_image).performClick();
        // Robolectric does not pass results between separately built activities, so the
        // confirmation's code and data are fed back to the gallery here.
        shadowOf(gallery).receiveResult(single, shadowOf(first).getResultCode(), shadowOf(first).getResultIntent());
        // Picture 1 is a.jpg, the second pick.
        tapTile(gallery, 1);
        gallery.findViewById(R.id.buttonSend).performClick();
        MediaSendConfirmationActivity confirm = Robolectric.buildActivity(MediaSendConfirmationActivity.class,
                shadowOf(gallery).getNextStartedActivityForResult().intent).setup().get();
        // Both picks reach the final confirmation, one tile each.
        assertEquals(2, shownTiles(confirm.findViewById(R.id.recycler_view)));
        confirm.findViewById(R.id.imageButton).performClick();
        // Polls until both uploads arrive, for at most 100 rounds of 10 ms.
        for (int i = 0; i < 100 && uploads.size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertEquals(2, uploads.size());
        // Uploads follow pick order: b.jpg first, then a.jpg.
        assertEquals(pictures.get(0), uploads.get(0).messageText);
        assertEquals(pictures.get(1), uploads.get(1).messageText);
        assertEquals("994501112233", uploads.get(1).senderName);
        chat.destroy();
    }

    /** Lays the screen's grid out once its rows have loaded and taps the picture of one tile. */
    private static void tapTile(Activity screen, int position) throws InterruptedException {
        RecyclerView grid = screen.findViewById(R.id.gallery_recycler_view);
        // Waits up to about 2 s for the grid's adapter to load rows from the provider.
        for (int i = 0; i < 200 && grid.getAdapter().getItemCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Layout creates the view holders that findViewHolderForAdapterPosition needs.
        shownTiles(grid);
        // The click goes to the tile's imageViewItem child, not to the tile itself.
        grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.imageViewItem).performClick();
        // Idling runs whatever the click posted, such as starting the next screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int shownTiles(RecyclerView grid) {
        // measure(0, 0) passes UNSPECIFIED specs; the fixed 480x800 layout then decides how many
        // tiles are placed.
        grid.measure(0, 0);
        grid.layout(0, 0, 480, 800);
        // The count is of laid-out child views, not of adapter items.
        return grid.getChildCount();
    }

    /** The phone's media store: the given pictures (newest first), those under a queried folder (a LIKE prefix with backslash escapes). */
    static final class MediaStoreStandIn extends ContentProvider {
        /**
         * The order of this list is the query order and also sets each picture's id.
         */
        private final List<String> pictures;

        MediaStoreStandIn(List<String> pictures) {
            this.pictures = pictures;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor's columns follow the caller's projection.
            MatrixCursor rows = new MatrixCursor(projection);
            for (String path : pictures) {
                // With no arguments every picture is returned; otherwise args[0] loses a trailing
                // % and each backslash escape is unwrapped before a prefix match, so "/x/Camera/%"
                // becomes "/x/Camera/" and "a\_b%" becomes "a_b".
                if (args == null || path.startsWith(args[0].replaceAll("%$", "").replaceAll("\\\\(.)", "$1"))) {
                    Object[] row = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        // _data gets the path and media_type gets 1; every other column gets the
                        // path's 1-based position in the list (b.jpg 1, a.jpg 2), and duplicate
                        // paths would share the first one's id.
                        row[i] = projection[i].equals("_data") ? path : projection[i].equals("media_type") ? 1 : pictures.indexOf(path) + 1;
                    }
                    rows.addRow(row);
                }
            }
            return rows;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // Only queries get answers: the type is null, and inserts, deletes and updates change
            // nothing.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
