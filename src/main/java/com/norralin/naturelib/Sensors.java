/*
 * Base class for sensor handling. The constructor reads a MetaInfo annotation on the runtime
 * subclass and fetches the default sensor for each keyword found in its value. onResume registers
 * the stored listener for all five sensor slots, and onPause unregisters them.
 * registerSensorEventListener must be called before onResume. Registration failures go to the
 * subclass through onGetSensorError.
 */
package com.norralin.naturelib;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public abstract class Sensors {
	private SensorEventListener mListener;
	private final SensorManager mSensorMgr;
	private Sensor mMagSensor;
	private Sensor mAccSensor;
	private Sensor mGyroSensor;
	private Sensor mOrientationSensor;
	private Sensor mPressureSensor;

	public Sensors(Context c) {
		// getClass() returns the concrete subclass, so the annotation must be on that class.
		// Without one, or with an empty value, every sensor field stays null.
		MetaInfo annotation = this.getClass().getAnnotation(MetaInfo.class);
		mSensorMgr = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
		if (annotation == null) {
			return;
		}
		String sensors = annotation.value();
		if (sensors.equals("")) {
			return;
		}
		// Keywords are matched as substrings, so one value such as "mag,acc" can request several
		// sensors, and a keyword inside a longer word also matches.
		if (sensors.contains("mag")) {
			mMagSensor = mSensorMgr.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		}
		if (sensors.contains("acc")) {
			mAccSensor = mSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}
		if (sensors.contains("ori")) {
			mOrientationSensor = mSensorMgr.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		}
		if (sensors.contains("pres")) {
			mPressureSensor = mSensorMgr.getDefaultSensor(Sensor.TYPE_PRESSURE);

		}
		if (sensors.contains("gyr")) {
			mGyroSensor = mSensorMgr.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		}
	}

	public void onResume() {
		if (mListener == null) {
			throw new IllegalStateException(
					"Must register SensorEventListener ahead of onResume()" + " by invoking registerSensorEventListener().");
		}

		// Every slot is registered, including slots that were never requested. Whenever
		// registerListener returns false, onGetSensorError reports it with that slot's sensor
		// type.
		if (mSensorMgr != null) {
			if (!mSensorMgr.registerListener(mListener, mMagSensor, SensorManager.SENSOR_DELAY_NORMAL)) {
				onGetSensorError("mag sensor can't be registered", Sensor.TYPE_MAGNETIC_FIELD);
			}
			if (!mSensorMgr.registerListener(mListener, mAccSensor, SensorManager.SENSOR_DELAY_NORMAL)) {
				onGetSensorError("acc sensor can't be registered", Sensor.TYPE_ACCELEROMETER);
			}
			if (!mSensorMgr.registerListener(mListener, mPressureSensor, SensorManager.SENSOR_DELAY_NORMAL)) {
				onGetSensorError("pressure sensor can't be registered", Sensor.TYPE_PRESSURE);
			}
			if (!mSensorMgr.registerListener(mListener, mOrientationSensor, SensorManager.SENSOR_DELAY_NORMAL)) {
				onGetSensorError("orientation sensor can't be registered", Sensor.TYPE_ORIENTATION);
			}
			if (!mSensorMgr.registerListener(mListener, mGyroSensor, SensorManager.SENSOR_DELAY_NORMAL)) {
				onGetSensorError("gyroscope sensor can't be registered", Sensor.TYPE_GYROSCOPE);
			}
		}
	}

	public void onPause() {
		// Without a registered listener this does nothing instead of throwing.
		if (mSensorMgr != null && mListener != null) {
			mSensorMgr.unregisterListener(mListener, mMagSensor);
			mSensorMgr.unregisterListener(mListener, mAccSensor);
			mSensorMgr.unregisterListener(mListener, mPressureSensor);
			mSensorMgr.unregisterListener(mListener, mOrientationSensor);
			mSensorMgr.unregisterListener(mListener, mGyroSensor);
		}
	}

	public final void registerSensorEventListener(final SensorEventListener listener) {
		mListener = listener;
	}

	public abstract void onGetSensorError(String info, int sensorType);

	public abstract void onDestroy();
}
