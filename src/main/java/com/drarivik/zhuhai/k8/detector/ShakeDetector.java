package com.drarivik.zhuhai.k8.detector;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;

/**
 * 用加速度传感器检测摇晃手机的动作，检测到后通知所有已注册的监听者。
 */
public class ShakeDetector implements SensorEventListener {

	/** 两次采样间加速度变化的阈值（米/秒²）。 */
	private static final float SHAKE_THRESHOLD = 12f;
	/** 两次摇晃通知的最短间隔（毫秒）。 */
	private static final long SHAKE_INTERVAL = 1000;

	public interface OnShakeListener {
		void onShake();
	}

	private SensorManager mSensorManager;
	private final ArrayList<OnShakeListener> mListeners = new ArrayList<OnShakeListener>();

	private float mLastX, mLastY, mLastZ;
	private boolean mHasLast = false;
	private long mLastShakeTime = 0;

	public ShakeDetector(Context context) {
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	public void registerOnShakeListener(OnShakeListener listener) {
		if (listener != null && !mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void unregisterOnShakeListener(OnShakeListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * 开始检测。没有加速度传感器时什么也不做。
	 */
	public void start() {
		if (mSensorManager == null) {
			return;
		}
		Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (sensor != null) {
			mHasLast = false;
			mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	public void stop() {
		if (mSensorManager != null) {
			mSensorManager.unregisterListener(this);
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];

		if (mHasLast) {
			float delta = Math.abs(x - mLastX) + Math.abs(y - mLastY) + Math.abs(z - mLastZ);
			long now = System.currentTimeMillis();
			if (delta > SHAKE_THRESHOLD && now - mLastShakeTime > SHAKE_INTERVAL) {
				mLastShakeTime = now;
				for (OnShakeListener listener : new ArrayList<OnShakeListener>(mListeners)) {
					listener.onShake();
				}
			}
		}

		mLastX = x;
		mLastY = y;
		mLastZ = z;
		mHasLast = true;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
