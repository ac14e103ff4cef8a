/*
 * Copies a database served by another app's bound service into this app's local database file.
 * Tapping OK binds that service by explicit class name. Once it connects, copyDatabase runs on the
 * UI thread and starts a progress task whose background step streams the bytes, reloads the
 * database and closes the service. When the task finishes, the service is unbound and the activity
 * closes.
 */
package com.garvalio.plus.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;

import com.garvalio.model.appprefs.AppContext;
import com.garvalio.dialogs.progressRx.ProgressRxDialog;
import com.garvalio.dialogs.progressRx.ProgressRxTask;
import com.garvalio.plus.R;
import com.garvalio.service.DbService;
import com.garvalio.progress.ProgressController;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SFDBLoad extends Activity {

	/**
	 * Non-null while a bind is pending or active; onOk checks it to avoid binding twice, and
	 * unbindDbService or a disconnect clears it.
	 */
	private ServiceConnection dbServiceConnection;
	private DbService dbService;

	public void copyDatabase() {
		ProgressRxDialog dlg = new ProgressRxDialog(this, true, null);
		dlg.setMessage("Processing:<br><b>Transfering Harborpad Database</b><p>Please Wait...");
		dlg.setTitleText("Database Transfer");
		dlg.setCancelable(true);
		ProgressRxTask copyTask = new ProgressRxTask(dlg, null, false, new ProgressRxTask.Callback() {

			// copies the database from the bound service into the local database file in 4 KB chunks
			@Override
			public int runInBackground(ProgressController controller, Object stepData, boolean first) {
				// If the service is gone by the time the task runs, nothing is copied and 0 is
				// returned.
				if (dbService != null) {
					BufferedOutputStream os = null;
					try {
						long size = dbService.getSize();
						// A size of zero or less counts as an unopenable database; each failure
						// path returns a string resource id in place of 0.
						if (size <= 0) {
							controller.complete();
							return R.string.unableToOpenDb;
						}
						try {
							File dbFile = AppContext.getInstance().getDatabaseFile("com.garvalio.plus");
							os = new BufferedOutputStream(new FileOutputStream(dbFile));
						} catch (FileNotFoundException e) {
							controller.complete();
							return R.string.unableToCreateDb;
						}
						// One progress step per full 4096-byte chunk: a 10,000-byte database gives
						// 2 steps, while its three reads of 4096, 4096 and 1808 bytes each advance
						// progress by one.
						controller.startStep(R.string.copyingDbFile, (int) (size / 4096));
						controller.complete();
						byte[] buffer = new byte[4096];
						int count = dbService.read(buffer);
						// Copying stops at the first read that returns zero or less.
						while (count > 0) {
							controller.onProgressStep(1, 0);
							os.write(buffer, 0, count);
							count = dbService.read(buffer);
						}
						// Flushing before the reload pushes every buffered byte to the file the
						// reload reads; the stream itself is closed in finally.
						os.flush();
						AppContext.getInstance().reloadDatabase("com.garvalio.plus");
					} catch (IOException e) {
						controller.complete();
						return R.string.unableToWriteDb;
					} catch (RemoteException e) {
						controller.complete();
						return R.string.unableToWriteDb;
					} finally {
						if (os != null) {
							try {
								os.close();
							} catch (IOException e) {
							}
						}
						// Once a copy has been attempted, the service is closed whatever the
						// outcome.
						try {
							SFDBLoad.this.dbService.close();
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
				return 0;
			}

			@Override
			public void onFinished(ProgressController controller, Integer result) {
				// This runs for success and failure alike, so every outcome unbinds and ends the
				// activity.
				unbindDbService();
				finish();
			}
		});
		copyTask.execute();
	}

	public void unbindDbService() {
		if (this.dbServiceConnection != null) {
			unbindService(this.dbServiceConnection);
			dbServiceConnection = null;
		}
	}

	public void onCancel(View view) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sfdbload);
	}

	public void onOk(View view) {
		if (this.dbServiceConnection == null) {
			this.dbServiceConnection = new ServiceConnection() {

				@Override
				public void onServiceConnected(ComponentName className, IBinder service) {
					dbService = DbService.Stub.asInterface(service);
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							copyDatabase();
						}
					});
				}

				@Override
				public void onServiceDisconnected(ComponentName className) {
					dbService = null;
					dbServiceConnection = null;
				}
			};
			Intent ii = new Intent();
			// The service lives in another package, so it is addressed by explicit package and
			// class name.
			ii.setClassName("com.garvalio.sailform", "com.garvalio.sailform.SFDBService");
			bindService(ii, this.dbServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}
}
