/*
 * Bound service that hands out a single StateBinder, created on first bind and reused by later
 * binds. When clients unbind, the binder's task and timers are stopped. Start commands are
 * accepted and passed to handleCommand, which does nothing.
 */
package com.drarivik.zhuhai.k8.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.drarivik.android.common.log.KLog;

public class StateService extends Service {

	private IBinder mBinder;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		handleCommand(intent, 0, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleCommand(intent, flags, startId);
		// START_STICKY asks the system to recreate the service after a kill without redelivering
		// the intent.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		KLog.i("SVRState", "Service.onDestroy()");
		super.onDestroy();
	}

	private void handleCommand(Intent intent, int flags, int startId) {
	}

	@Override
	public boolean onUnbind(Intent intent) {
		KLog.i("SVRState", "Service.onUnbind");
		// The binder is kept, so a later bind returns the same object, whose run must be called
		// again to restart work.
		if (this.mBinder != null) {
			((StateBinder) this.mBinder).stop();
		}
		return super.onUnbind(intent);
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		KLog.i("SVRState", "Service.onBind()");
		if (this.mBinder == null) {
			this.mBinder = new StateBinder(this);
		}

		return this.mBinder;
	}
}
