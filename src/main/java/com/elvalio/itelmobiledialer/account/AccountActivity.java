/*
 * Builds the account screen and wires each row to a handler. onCreate binds the views and
 * switches, and showValues fills the value texts. onClick sends each row to choose, a
 * single-choice dialog, with a callback that stores the pick and refreshes the texts through
 * showValues. The language callback calls recreate() instead, and the backup rows also drive
 * WorkManager. The "SalamDialer" preferences hold the switches and backup settings, and
 * ChatBackupUploader writes the last-backup date and size into them.
 */
package com.elvalio.itelmobiledialer.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.account.language.LanguageTable;
import com.elvalio.itelmobiledialer.account.language.LocaleConfigurator;
import com.elvalio.itelmobiledialer.backup.AutoBackUpWorker;
import com.elvalio.itelmobiledialer.backup.BackupScheduler;
import com.elvalio.itelmobiledialer.data.PrefsStore;
import com.elvalio.itelmobiledialer.data.SettingsStore;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.NumberFormatter;

import java.util.concurrent.TimeUnit;

/**
 * Account settings: the UI language, who sees the profile photo and status, and the chat backup
 * (back up now, how often automatically, when the last backup ran). Opened from the contacts menu.
 */
public class AccountActivity extends BaseActivity implements View.OnClickListener {

    static final String AUTO_BACKUP_WORK = "auto_chat_backup";
    /** Days between automatic backups for AUTO_BACKUP_SELECTION_POSITION 0..2; 3 is off. */
    private static final int[] BACKUP_DAYS = {1, 7, 30};

    private SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The language is applied before super.onCreate and setContentView, so the layout is
        // inflated after it. setLanguage ends in recreate(), which runs this path again with the
        // new index already stored.
        SettingsStore.init(getApplicationContext());
        LocaleConfigurator.applyLanguage(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        // This is the same preferences file that ChatBackupUploader writes last_backup_date and
        // last_backup_size to. That is why showValues can read the outcome of a backup here.
        prefs = getSharedPreferences("SalamDialer", Context.MODE_PRIVATE);
        AccountPrefs.initialize(getApplicationContext());

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.account_title);
        }
        // All five rows share this activity as their listener, and onClick tells them apart by
        // view id.
        for (int id : new int[]{R.id.languageRow, R.id.photoPrivacyRow, R.id.statusPrivacyRow,
                R.id.backupNowRow, R.id.autoBackupRow}) {
            findViewById(id).setOnClickListener(this);
        }
        // Read by receiver.AutoStart after boot and by receiver.InternationalCallReceiver.
        bindSwitch(R.id.autoStartSwitch, "autostart");
        bindSwitch(R.id.integrateWithDialerSwitch, "integratewithdialer");
        // end-to-end encryption: the mode messages are sent in and buddies' keys asked for in
        CompoundButton e2e = findViewById(R.id.e2eSwitch);
        // The switch shows on only when the mode is exactly 1, and any other value shows off.
        // Toggling it writes back only 1 or 0.
        e2e.setChecked(NumberFormatter.getEncryptionMode() == 1);
        e2e.setOnCheckedChangeListener((button, on) -> PrefsStore.putInt("E2E_ENCRYPTION_MODE", on ? 1 : 0));
        showValues();
    }

    /** A switch row kept in the setting its reader uses; off until the user turns it on. */
    private void bindSwitch(int id, String key) {
        CompoundButton row = findViewById(id);
        // A key that was never written reads as false, so the switch starts off.
        row.setChecked(prefs.getBoolean(key, false));
        row.setOnCheckedChangeListener((button, on) -> prefs.edit().putBoolean(key, on).apply());
    }

    private void showValues() {
        ((TextView) findViewById(R.id.tvLanguageValue)).setText(LanguageTable.getLanguageName());
        ((TextView) findViewById(R.id.tvPhotoPrivacyValue)).setText(
                AccountPrefs.getPrivacyLabel(getResources(), "PROFILE_PICTURE_PRIVACY"));
        ((TextView) findViewById(R.id.tvStatusPrivacyValue)).setText(
                AccountPrefs.getPrivacyLabel(getResources(), "STATUS_PRIVACY"));
        // A date of 0 is the default for a missing key, and it means no backup has been stored
        // yet. Otherwise the date is formatted in the device's date format and the size with
        // formatShortFileSize.
        long last = prefs.getLong("last_backup_date", 0);
        ((TextView) findViewById(R.id.tvLastBackupValue)).setText(last == 0
                ? getString(R.string.backup_never)
                : getString(R.string.backup_last, DateFormat.getDateFormat(this).format(last),
                Formatter.formatShortFileSize(this, prefs.getLong("last_backup_size", 0))));
        ((TextView) findViewById(R.id.tvAutoBackupValue)).setText(getResources()
                .getStringArray(R.array.auto_backup_choices)[prefs.getInt("AUTO_BACKUP_SELECTION_POSITION", 0)]);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.languageRow) {
            // The dialog pre-selects the stored language index, 0 when none is stored.
            choose(R.string.language, LanguageTable.getLanguageNames(), SettingsStore.getInt("language", 0),
                    this::setLanguage);
        } else if (id == R.id.photoPrivacyRow) {
            // The third argument is the requestFor code: 0 for the photo and 1 for the status.
            choosePrivacy(R.string.profile_photo_privacy, "PROFILE_PICTURE_PRIVACY", 0);
        } else if (id == R.id.statusPrivacyRow) {
            choosePrivacy(R.string.status_privacy, "STATUS_PRIVACY", 1);
        } else if (id == R.id.backupNowRow) {
            // The request is not unique work, so each tap enqueues another independent run of
            // AutoBackUpWorker.
            WorkManager.getInstance(this).enqueue(new OneTimeWorkRequest.Builder(AutoBackUpWorker.class).build());
            Toast.makeText(this, R.string.backup_started, Toast.LENGTH_SHORT).show();
        } else if (id == R.id.autoBackupRow) {
            choose(R.string.auto_backup, getResources().getStringArray(R.array.auto_backup_choices),
                    prefs.getInt("AUTO_BACKUP_SELECTION_POSITION", 0), this::setAutoBackup);
        }
    }

    /** Stores the language and builds the screen again, so its strings come in that language. */
    void setLanguage(int index) {
        SettingsStore.setInt("language", index);
        recreate();
    }

    /**
     * Stores who may see the photo (request 0) or status (request 1); the switch answers the next
     * privacy request with a nonce, and SignupManager then sends the lists of the kind named by
     * KEY_SENDING_CHANGE_REQUEST_FOR.
     */
    private void choosePrivacy(int title, String key, int requestFor) {
        // The dialog position is what gets stored: 0 for everyone, 1 for my contacts, 2 for
        // nobody.
        String[] labels = {getString(R.string.everyOne), getString(R.string.myContacts), getString(R.string.nobody)};
        choose(title, labels, AccountPrefs.getIntPref(key), which -> {
            AccountPrefs.setInt(key, which);
            // This marks which kind of privacy list has a change still to be sent.
            AccountPrefs.setInt("KEY_SENDING_CHANGE_REQUEST_FOR", requestFor);
            showValues();
        });
    }

    /** Runs automatic backups every 1, 7 or 30 days through WorkManager, or stops them. */
    void setAutoBackup(int position) {
        // The position is saved first, so showValues and the next opening of the screen show the
        // new choice even if scheduling fails.
        prefs.edit().putInt("AUTO_BACKUP_SELECTION_POSITION", position).apply();
        WorkManager workManager = WorkManager.getInstance(this);
        // Positions 0 to 2 schedule periodic work; position 1, for example, gives BACKUP_DAYS[1] =
        // 7 days. UPDATE changes the existing work under AUTO_BACKUP_WORK instead of adding a
        // second schedule.
        if (position < BACKUP_DAYS.length) {
            workManager.enqueueUniquePeriodicWork(AUTO_BACKUP_WORK, ExistingPeriodicWorkPolicy.UPDATE,
                    new PeriodicWorkRequest.Builder(AutoBackUpWorker.class, BACKUP_DAYS[position], TimeUnit.DAYS).build());
        } else {
            // Position 3 ("off") or any larger value cancels the periodic work.
            workManager.cancelUniqueWork(AUTO_BACKUP_WORK);
        }
        // This runs in both branches, so it also runs when automatic backup is turned off.
        BackupScheduler.scheduleNextBackup();
        showValues();
    }

    /**
     * Receives the index of the item the user picked in a choose dialog.
     */
    private interface Choice {
        void chosen(int which);
    }

    private void choose(int title, String[] items, int checked, Choice choice) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setSingleChoiceItems(items, checked, (dialog, which) -> {
                    dialog.dismiss();
                    choice.chosen(which);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow just closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
