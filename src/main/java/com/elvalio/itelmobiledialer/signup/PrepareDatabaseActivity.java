/*
 * Marks the database as ready in PrefsStore and goes straight on to PrepareDialerActivity, passing
 * on the backup-restored flag, then finishes so it never stays in the back stack.
 */
package com.elvalio.itelmobiledialer.signup;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.data.PrefsStore;

public class PrepareDatabaseActivity extends AppCompatActivity {

    boolean isBackupRestored;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prepare_database);

		Intent intent = getIntent();
        // The flag defaults to false when the launching intent does not carry it.
        isBackupRestored = intent.getBooleanExtra("KEY_IS_BACK_UP_RESTORED", false);
		PrefsStore.init(getApplicationContext());
        PrefsStore.markDbReady();

		Intent dialerActivityIntent = new Intent(this, PrepareDialerActivity.class);
		dialerActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		dialerActivityIntent.putExtra("KEY_IS_BACK_UP_RESTORED", isBackupRestored);
		startActivity(dialerActivityIntent);
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
