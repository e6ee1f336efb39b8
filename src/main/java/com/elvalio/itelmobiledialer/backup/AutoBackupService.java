/*
 * Copies the app's SQLite database file into a new Google Drive file and records the outcome in
 * shared preferences. onCreate builds a single driveClient with this service as both listener
 * types and calls b() on it, and onStartCommand calls b() again on each start. The a(Bundle)
 * override passes driveContentsCallback to the Drive entry point; that callback starts a thread
 * that writes the database bytes and then creates the file. After creation, the returned id and
 * the file's metadata date and size are stored under the "SalamDialer" preferences, and
 * driveClient.c() is called at most exits.
 */
package com.elvalio.itelmobiledialer.backup;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.d;
import com.google.android.gms.common.api.i;
import com.google.android.gms.drive.b;
import com.google.android.gms.drive.c;
import com.google.android.gms.drive.e;
import com.google.android.gms.drive.g;
import com.google.android.gms.drive.k;
import com.elvalio.itelmobiledialer.data.AppIdentity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * The class implements d.b and d.c and is passed as both to the builder in onCreate, which is why
 * the three a(...) overrides near the end exist.
 */
public class AutoBackupService extends Service implements d.b, d.c{

	/**
	 * Set in onCreate and then read and written from the background thread and from nested
	 * callbacks, so onCreate must run before any callback here.
	 */
	SharedPreferences preferences;
	/**
	 * Built at most once per service instance because of the null check in onCreate; the callbacks
	 * reach it through the enclosing instance and call c() on it when a backup path ends.
	 */
	d driveClient;

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("BackupGooGleDrive", "Service: OnBind");
        // Returning null means clients cannot bind, so the service is only driven through start
        // requests.
        return null;
    }

    @Override
    public void onCreate() {
    	Log.d("BackupGooGleDrive", "Service: OnCreate");
    	preferences = getSharedPreferences("SalamDialer", MODE_PRIVATE);
		
	    // The null check prevents a second client from being built if onCreate runs again on this
	    // instance.
	    if(driveClient == null){
	    	driveClient = new d.a(this).a(com.google.android.gms.drive.a.d).a(com.google.android.gms.drive.a.c).a((d.b) this).a((d.c) this).a();
	    }
	    
		driveClient.b();
    }

    @Override
    public void onStart(Intent intent, int startid) {
    	Log.d("BackupGooGleDrive", "Service: OnStart");
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	Log.d("BackupGooGleDrive", "Service: OnStartCommand");
    	
    	// This runs on every start request as well as once in onCreate, so the first start after
    	// creation calls b() twice.
    	driveClient.b();
    	
    	return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
    	Log.d("BackupGooGleDrive", "Service: OnDestroy");
    	
    	// The guard avoids a NullPointerException if creation never got as far as building the
    	// client.
    	if(driveClient != null){
    		driveClient.c();
    	}

        super.onDestroy();
    }
    
    /**
     * This is the root of the backup chain, handed over in a(Bundle); nothing else happens unless
     * result.b().c() is true.
     */
    final i<b.a> driveContentsCallback = new i<b.a>() {
        @Override
        public void a(b.a result) {
        	if(result.b().c()){
        		final c driveContents = result.c();

        		// write db to google drive
        		new Thread() {
        			@Override
        			public void run() {	
        				// This builds the app-private database path from the package name, so it
        				// follows the installed package and needs no storage permission.
        				String data = "/data/data/" + AutoBackupService.this.getPackageName() + "/databases/elvaLioAppDB";

        				File source = new File(data);
        				// If the file is missing, nothing is written to the contents, but the
        				// metadata and creation steps below still run with whatever the contents
        				// hold.
        				if (source.exists()) {
        					try {
        						FileInputStream fis = new FileInputStream(source);
        						try {
        							// readStream loads the whole file into memory before a single
        							// write; fis is closed in the finally block because readStream
        							// does not close it.
        							driveContents.c().write(readStream(fis));
        						} finally {
        							fis.close();
        						}
        					} catch (FileNotFoundException e) {
        						e.printStackTrace();
        					} catch (IOException e) {
        						e.printStackTrace();
        					}
        				}
        				
        				// An empty default makes a first run, with no stored id, take the else
        				// branch that creates a file directly.
        				String localDeviceId = preferences.getString("google_drive_backup_id", "");
        				if (!TextUtils.isEmpty(localDeviceId))
        				{
        					Log.d("BackupGooGleDrive", "Deleting existing backup from google drive with deviceId: " + localDeviceId);

        					i<b.a> callback = new i<b.a>() {
        						public void a(b.a result) {

        							// When the check fails, the chain stops here after the log
        							// lines and c(), and no file is created.
        							if (!result.b().c()) {
        								// handle error
        								Log.e("BackupGooGleDrive", "Failed to delete existing db");

        								Log.w("BackupGooGleDrive", "updating backup failed");
        								if (driveClient != null) {
        									driveClient.c();
        								}
        								return;
        							}

        							// This builds the file's metadata from its name and the
        							// standard SQLite MIME type; with an id of 42, for example,
        							// the name is "elvaLioAppDB_42".
        							k metadataChangeSet = new k.a().b("elvaLioAppDB_" + AppIdentity.getId())
        									.a("application/x-sqlite3").a().b();

        							// create a file in google drive
        							com.google.android.gms.drive.a.f.b(driveClient).a(driveClient, metadataChangeSet,
        									driveContents).a(new i<e.a>() {
        								@Override
        								public void a(e.a result) {
        									if (result.b().c()) {
        										Log.d("BackupGooGleDrive",
        												"Database backup in google drive successful  DriveId: "
        														+ result.a().a());
        										preferences
        										.edit()
        										.putString("google_drive_backup_id",
        												result.a().a().b())
        												.commit();

        										result.a().a(driveClient)
        										.a(new i<g.a>() {
        											@Override
        											public void a(
        													g.a result) {
        												Log.d("BackupGooGleDrive", "callback");
        												// On this early return the code logs and exits
        												// without calling driveClient.c(), unlike the other
        												// failure paths.
        												if (!result.b()
        														.c()) {
        													Log.d("BackupGooGleDrive", "Problem while trying to fetch metadata");
        													return;
        												}

        												com.google.android.gms.drive.i metadata = result
        														.a();
        												Log.d("BackupGooGleDrive",
        														preferences.getLong(
        																"last_backup_date", 0)
        																+ "  "
        																+ preferences.getLong(
        																		"last_backup_size",
        																		0));

        												// The date is stored as the millisecond value from
        												// getTime(), and each value is committed in its own
        												// edit.
        												preferences.edit()
        												.putLong("last_backup_date",
        														metadata.b().getTime())
        														.commit();

        												preferences.edit()
        												.putLong("last_backup_size",
        														metadata.d()).commit();
        												Log.d("BackupGooGleDrive",
        														metadata.b().getTime()
        														+ "  " + metadata.d());
        												Log.d("BackupGooGleDrive",
        														preferences.getLong(
        																"last_backup_date", 0)
        																+ "  "
        																+ preferences.getLong(
        																		"last_backup_size",
        																		0));

        												Log.w("BackupGooGleDrive", "updating backup successful");
        												if (driveClient != null) {
        													driveClient.c();
        												}
        											}
        										});
        									} else {
        										Log.d("BackupGooGleDrive",
        												"Database backup in google drive failed ");
        										Log.w("BackupGooGleDrive",
        										"updating backup failed");
        										if (driveClient != null) {
        											driveClient.c();
        										}
        									}
        								}
        							});
        						}
        					};
        					com.google.android.gms.drive.a.f.a(driveClient).a(callback);

        				}
        				else // create
        				{
        					k metadataChangeSet = new k.a().b("elvaLioAppDB_" + AppIdentity.getId())
        							.a("application/x-sqlite3").a().b();

        					// create a file in google drive
        					com.google.android.gms.drive.a.f
        					.b(driveClient)
        					.a(driveClient, metadataChangeSet,
        							driveContents)
        							.a(new i<e.a>() {
        								@Override
        								public void a(e.a result) {
        									if (result.b().c()) {
        										Log.d("BackupGooGleDrive", "Database backup in google drive successful  DriveId: " + result.a().a());
        										preferences.edit().putString("google_drive_backup_id", result.a().a().b()).commit();

        										result.a().a(driveClient)
        										.a(new i<g.a>() {
        											@Override
        											public void a(g.a result) {
        												Log.d("BackupGooGleDrive", "callback");
        												if (!result
        														.b().c()) {
        													Log.d("BackupGooGleDrive", "Problem while trying to fetch metadata");
        													return;
        												}

        												com.google.android.gms.drive.i metadata = result
        														.a();
        												Log.d("BackupGooGleDrive",
        														preferences.getLong(
        																"last_backup_date",
        																0)
        																+ "  "
        																+ preferences.getLong(
        																		"last_backup_size",
        																		0));

        												preferences.edit()
        												.putLong("last_backup_date",
        														metadata.b().getTime())
        														.commit();

        												preferences.edit()
        												.putLong("last_backup_size",
        														metadata.d())
        														.commit();
        												Log.d("BackupGooGleDrive",
        														metadata.b().getTime()
        														+ "  "
        														+ metadata.d());
        												Log.d("BackupGooGleDrive",
        														preferences.getLong(
        																"last_backup_date",
        																0)
        																+ "  "
        																+ preferences.getLong(
        																		"last_backup_size",
        																		0));

        												Log.w("BackupGooGleDrive", "updating backup successful");
        												if (driveClient != null) {
        													driveClient.c();
        												}
        											}
        										});
        									} else {
        										Log.d("BackupGooGleDrive", "Database backup in google drive failed ");
        										Log.w("BackupGooGleDrive","updating backup failed");
        										if (driveClient != null) {
        											driveClient.c();
        										}
        									}
        								}
        							});
        				}
        			}
        		}.start();
        	}
        }
	};
	   
	@Override
	public final void a(Bundle bundle) {
		// It starts the chain with driveContentsCallback; the int and ConnectionResult overrides
		// below start nothing.
		com.google.android.gms.drive.a.f.a(driveClient).a(driveContentsCallback);
	}

	@Override
	public final void a(int cause) {
		
	}

	@Override
	public final void a(ConnectionResult result) {
		Log.i("BackupGooGleDrive", "GoogleApiClient connection failed: " + result.toString());
        // Both outcomes of the check end the method, so a failure is only logged and no retry is
        // made.
        if (!result.a()) {
            return;
        }
	}
	
	/**
	 * Reads the stream to its end and returns every byte; an empty stream gives an empty array,
	 * and the caller must close the stream.
	 */
	public static byte[] readStream(InputStream is) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] b = new byte[1024];
		int bytesRead;
		// The loop handles short reads of any size; for example, a 2500-byte file typically
		// arrives as 1024, 1024 and 452 bytes before read returns -1, giving a 2500-byte array.
		while ((bytesRead = is.read(b)) != -1) {
		    bo.write(b, 0, bytesRead);
		}
		byte[] byteArray = bo.toByteArray();
		return byteArray;
	}
}
