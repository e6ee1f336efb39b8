package com.elvalio.itelmobiledialer.backup;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.backup.drive.ChatBackupRestorer;
import com.elvalio.itelmobiledialer.backup.drive.DriveHelper;
import com.elvalio.itelmobiledialer.signup.PrepareDatabaseActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import java.util.Collections;

/**
 * First run after login or sign-up: offers to bring the chats back from the Drive backup before
 * the database is opened. Restore signs in to Google (Drive app folder scope) and replaces the app
 * database with the backup. The start then goes on in PrepareDatabaseActivity, told whether a
 * backup was restored; a Drive error keeps the screen open instead, to try again or skip.
 */
public class BackupInFirstRunActivity extends AppCompatActivity {

    private static final int REQUEST_SIGN_IN = 61;
    TextView statusText;
    View restoreButton, skipButton, progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.backup_first_run_restore);
        statusText = findViewById(R.id.tvStatus);
        restoreButton = findViewById(R.id.bRestore);
        skipButton = findViewById(R.id.bSkip);
        progress = findViewById(R.id.progressBar);
        progress.setVisibility(View.GONE);
        restoreButton.setOnClickListener(v -> signInAndRestore());
        skipButton.setOnClickListener(v -> continueStart(false));
    }

    private void signInAndRestore() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        Scope appData = new Scope(DriveScopes.DRIVE_APPDATA);
        if (account != null && GoogleSignIn.hasPermissions(account, appData)) {
            restoreFrom(account.getAccount());
            return;
        }
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(appData)
                .build();
        startActivityForResult(GoogleSignIn.getClient(this, options).getSignInIntent(), REQUEST_SIGN_IN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_SIGN_IN) {
            return;
        }
        GoogleSignIn.getSignedInAccountFromIntent(data)
                .addOnSuccessListener(this, account -> restoreFrom(account.getAccount()))
                .addOnFailureListener(this, e -> statusText.setText(R.string.backup_sign_in_failed));
    }

    private void restoreFrom(Account account) {
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(this,
                Collections.singleton(DriveScopes.DRIVE_APPDATA));
        credential.setSelectedAccount(account);
        Drive drive = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                .setApplicationName(getString(R.string.app_name))
                .setRootUrl(DriveHelper.rootUrl)
                .build();
        restore(new DriveHelper(drive));
    }

    /** Restores through the helper, then goes on or shows the Drive error; shows progress meanwhile. */
    void restore(DriveHelper helper) {
        restoreButton.setEnabled(false);
        skipButton.setEnabled(false);
        progress.setVisibility(View.VISIBLE);
        statusText.setText(R.string.backup_restoring);
        new ChatBackupRestorer(helper).restore(this, restored -> runOnUiThread(() -> {
            if (restored != null) {
                continueStart(restored);
                return;
            }
            // Drive could not be read: the user may try again, or skip and start without a backup
            restoreButton.setEnabled(true);
            skipButton.setEnabled(true);
            progress.setVisibility(View.GONE);
            statusText.setText(R.string.backup_restore_failed);
        }));
    }

    private void continueStart(boolean restored) {
        Intent intent = new Intent(this, PrepareDatabaseActivity.class);
        intent.putExtra("KEY_IS_BACK_UP_RESTORED", restored);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
