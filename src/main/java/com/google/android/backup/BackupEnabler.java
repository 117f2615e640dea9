/*
 * Applies a backup on/off setting carried in the start intent, clears a tagged notification, then
 * stops itself; binding only returns a bare Binder.
 */
package com.google.android.backup;

import android.app.NotificationManager;
import android.app.Service;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

public class BackupEnabler extends Service {
	private Binder binder = new Binder();

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		// Without the extra, nothing changes and the notification stays, but the service still
		// stops.
		if ( intent.hasExtra( "BACKUP_ENABLE" ) ) {
			this.enableBackup( intent.getBooleanExtra( "BACKUP_ENABLE", true ) );
		}
		// Stops only if no newer start request has arrived since this one.
		stopSelf( startId );
		return START_NOT_STICKY;
	}

	protected void enableBackup( boolean enable ) {

		// apply the requested backup state
		BackupManager bm = new BackupManager( this );
		bm.setBackupEnabled( enable );

		// take down the notification
		NotificationManager nm =
			(NotificationManager)getSystemService( Context.NOTIFICATION_SERVICE );
		// Cancels only if tag and id 1 match the posted notification.
		nm.cancel( "com.google.android.backup.notification.tag",
						1 );

		Log.i( "BackupTransportService", "enableBackup() succeeded" );
	}

	@Override
	public IBinder onBind( Intent intent ) {
		return this.binder;
	}

}
