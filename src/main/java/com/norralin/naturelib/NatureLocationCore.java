/*
 * Collects magnetometer, accelerometer, pressure, orientation and optional light readings into a
 * bounded window of samples. It turns detected steps into dead-reckoned positions and keeps the
 * latest WiFi or beacon scan buffers for a subclass's computePosition. The constructor picks the
 * sensors, an optional initial position and a radio scanner. start launches a PositioningThread
 * and the scanner, onResume registers the sensor listeners and onPause removes them. Sensor and
 * step callbacks write shared volatile fields such as sampleWindow, lastSampleIndex, heading and
 * locationEstimate. Status and error events are posted as messages to UiMessageHandler, while step
 * positions and angles go straight to mListener.
 */
package com.norralin.naturelib;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.util.Log;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Abstract positioning core. Subclasses supply computePosition, sendHeartbeat, reconnect and
 * connect. This class gathers sensor samples, counts steps through MotionFilter callbacks,
 * stores radio scan buffers and posts events through UiMessageHandler.
 */
abstract class NatureLocationCore extends ShituLocationManager implements
		SensorEventListener, ScanResultListener, StatusListener {

	/**
	 * Capacity of each history array; sampleWindow may hold up to 30 more readings than this
	 * before its oldest reading is dropped.
	 */
	protected static final int maxClusterWidth;

	protected static final int walkInterval;

	/**
	 * Number of accepted samples needed before a window start is marked; half of it is the point
	 * at which stepCount is cleared.
	 */
	protected static final int minClusterWidth;

	/**
	 * After the first window, a new window start is marked whenever sampleCount is a multiple of
	 * this.
	 */
	static final int stepInterval;

	static {
		// All four values are read once, when the class is loaded.
		maxClusterWidth = ShituLocationParameters.lbnMxClWd();

		walkInterval = ShituLocationParameters.lbnWlkItl();
		minClusterWidth = ShituLocationParameters.lbnMnClWd();
		stepInterval = ShituLocationParameters.lbnSItl();
	}

	/**
	 * Set by the first connection or position failure that reportError posts; while it is true,
	 * later errors of either kind are dropped.
	 */
	protected boolean errorReported = false;

	private PositioningThread positioningThread;

	protected volatile Position currentPosition;

	/**
	 * Last barometer value divided by 10; stays -1 until the first pressure event, and so on
	 * devices without a barometer.
	 */
	protected float pressure = -1;

	/**
	 * Set when the device lacks key sensors.
	 */
	private volatile boolean unsupported = false;

	/**
	 * The constructor sets this to 5500 for every location type.
	 */
	volatile int newScanInterval;

	private RadioScanner radioScanner;

	private SensorManager sensorManager;

	private Sensor magneticSensor;

	private Sensor accelerometer;

	private Sensor pressureSensor;

	private Sensor orientationSensor;

	private Sensor lightSensor;

	volatile float meanPressure;

	volatile Orientation attitude;

	/**
	 * 导航角度
	 */
	float heading = 0;

	/**
	 * Magnetic samples accepted since the last relocate; drives window marking and the reset of
	 * stepCount.
	 */
	volatile int sampleCount = 0;

	/**
	 * Counts every magnetic event, so the very first one is sampled whatever the time gap.
	 */
	private int rawSampleCount = 0;

	private long lastSampleTime = 0;

	protected Handler eventHandler;

	/**
	 * Recent sensor readings since the last reset
	 */
	volatile List<SensorReading> sampleWindow = Collections
			.synchronizedList(new LinkedList<SensorReading>());

	/**
	 * Index in sampleWindow where the current window starts, or -1 when none is marked; it is
	 * decremented when the head of the list is dropped, so it keeps pointing at the same reading.
	 */
	volatile int lastSampleIndex = -1;

	/**
	 * 步进检测
	 */
	private MotionFilter stepDetector;

	/**
	 * -1 until the first step; after that, steps less than 400 ms after the last accepted one are
	 * ignored.
	 */
	private long lastStepTime = -1;

	int stepCount = 0;

	/**
	 * 楼层
	 */
	protected volatile int floor = NO_FLOOR;

	volatile long lastActivityTime;

	/**
	 * Status of the latest fix, copied by UiMessageHandler; onStatus uses it to decide whether a
	 * step moves lastX/lastY and whether it is reported.
	 */
	volatile int locStatus;

	volatile int idleCount = 0;

	volatile int walkingCount = 2;

	/**
	 * UiMessageHandler reports fixes after the sixth stable one only while this is 200.
	 */
	volatile short motionState = 200;

	/**
	 * When true, UiMessageHandler drops EVENT_NATURESTATUS messages.
	 */
	volatile boolean statusMuted = false;

	/**
	 * These stay -1 until an initial position or a step sets them. The handler resets them to -1
	 * on an OK_MATCH fix from source 2.
	 */
	protected volatile float lastX = -1;

	protected volatile float lastY = -1;

	/**
	 * Accumulates the offset of each step; fixes applied by UiMessageHandler do not move it,
	 * unlike locationEstimate.
	 */
	protected volatile float deadReckonX;

	protected volatile float deadReckonY;

	/**
	 * 内部最后输出定位点
	 */
	volatile Position locationEstimate = new Position();

	/**
	 * Counts the fixes received after initialization.
	 */
	volatile int stableCount = 0;

	/**
	 * counts number of times valid fix is got
	 */
	volatile int fixCount = 0;

	protected volatile int noMatchCount = 0;

	/**
	 * Set once a position has been established.
	 */
	protected volatile boolean initialized = false;

	/**
	 * True until the first window start after a reset is marked.
	 */
	private boolean firstWindow = true;

	/**
	 * While true, every step after initialization is reported, whatever locStatus is.
	 */
	protected volatile boolean forceRefresh = true;

	private int angleEvents = 0;

	protected volatile int mode = 2;

	/**
	 * Kept between 0 and 52: each orientation event with a roll above 20 degrees raises it and any
	 * other lowers it, so a long tilt needs 52 level events to fall back to 0.
	 */
	protected volatile int tiltScore = 0;

	protected volatile int levelCount = 0;

	protected volatile int tiltedCount = 0;

	/**
	 * Forces the next step position to be reported once.
	 */
	protected volatile boolean pendingRefresh = false;

	/**
	 * Code stored by postStatus and read by UiMessageHandler when the message is handled, not when
	 * it is posted.
	 */
	int statusCode;

	volatile boolean sensorSeen = false;

	/**
	 * Read by UiMessageHandler when EVENT_NATUREERROR is handled, together with errorCode.
	 */
	String errorMessage;

	private float[] magneticValues = new float[3];

	private float[] accelValues = new float[3];

	/**
	 * 16 entries give the 4x4 layout that SensorManager.getRotationMatrix accepts.
	 */
	private float[] rotationMatrix = new float[16];

	private float lightValue;

	private float[] inclinationMatrix = new float[16];

	int errorCode;

	volatile boolean trackingActive = false;

	volatile long lastLocationTime;

	/**
	 * Each history array is allocated by the constructor with maxClusterWidth entries.
	 */
	float[] mxHistory;

	float[] myHistory;

	float[] mzHistory;

	float[] pitchHistory;

	float[] rollHistory;

	float[] azimuthHistory;

	float[] lightHistory;

	/**
	 * Supplied by the subclass: it receives the sensor histories with windowSize, the step
	 * offsets, the latest radio buffers with their lengths and the light history, and may throw
	 * PositionInvalidException.
	 */
	abstract Position computePosition(float[] mx, float[] my,
			float[] mz, float[] pitch, float pressure, float[] roll,
			float[] azimuth, int windowSize, float stepX,
			float stepY, byte[] wifiData, int wifiSize,
			byte[] beaconData, int beaconSize, float pureStepX, float pureStepY,
			float[] light) throws PositionInvalidException;

	abstract void sendHeartbeat() throws PositionInvalidException;

	abstract void reconnect();

	abstract void connect();

	/**
	 * Latest WiFi scan bytes from onScanResult; each scan replaces the reference, and signalBufLen
	 * holds its length.
	 */
	volatile byte[] signalBuf;

	/**
	 * Latest beacon scan bytes, with their length in beaconBufLen.
	 */
	volatile byte[] beaconBuf;

	volatile int signalBufLen;

	volatile int beaconBufLen;

	/**
	 * Only magnetic location types are accepted. If the magnetometer, accelerometer or orientation
	 * sensor is missing, it reports the error, marks the instance unsupported and returns early,
	 * which leaves stepDetector, the scanner and the history arrays null; start, onResume and
	 * onPause then return at once.
	 */
	NatureLocationCore(Context context, ShituLocationParameters setting) {
		super(context, setting);
		if (setting.getLocType() == LOC_WIFI_ONLY)
			throw new IllegalArgumentException(
					"This class can't handle the WIFI_ONLY location");
		this.mPosParameters = setting;
		this.mContext = context;

		// Created before any posting, because the initial position case below sends
		// EVENT_INITPOSITION; a Handler built this way uses the constructing thread's looper.
		eventHandler = new UiMessageHandler(this);

		attitude = new Orientation();

		debug("parameters got: " + setting.toString());

		sensorManager = (SensorManager) mContext
				.getSystemService(Context.SENSOR_SERVICE);
		magneticSensor = sensorManager
				.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		accelerometer = sensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
		orientationSensor = sensorManager
				.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		if (mPosParameters.isLightEnable()) {
			lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
		}

		// devices lacking key sensors can't locate in the magnetic modes
		if (magneticSensor == null || accelerometer == null
				|| orientationSensor == null) {

			reportError("device dosen't support key sensors", ShituLocationListener.ERROR_LACKOF_KEY_SENSORS);
			Log.e("SHITUSDK",
					"device lack of key sensors, which can't locate in LOC_MAG_WIFI or LOC_MAG_ONLY mode, please switch to LOC_WIFI_ONLY");
			unsupported = true;
			return;
		}
		// A missing barometer is only reported, and pressure then stays -1 in each sample.
		if (pressureSensor == null) {
			reportError("device dosen't support pressure", ShituLocationListener.ERROR_LACKOF_NORMAL_SENSORS);
		}

		// Steps found by the filter arrive in onStatus.
		stepDetector = new MotionFilter();
		stepDetector.setListener(this);

		// With an initial position, the instance starts initialized with an OK_MATCH fix, and the
		// posted EVENT_INITPOSITION makes UiMessageHandler handle it as the first fix.
		if (mPosParameters.useInitPos()) {
			debug("useInitPos");
			currentPosition = new Position(mPosParameters.getInitX(),
					mPosParameters.getInitY(), 9999,
					mPosParameters.getInitFloor(), 9999.0F, Position.OK_MATCH, -1);
			currentPosition.setLocSource(Position.LOC_SOURCE_INIT_POSITION);
			initialized = true;
			eventHandler.sendEmptyMessage(EVENT_INITPOSITION);
			lastX = mPosParameters.getInitX();
			lastY = mPosParameters.getInitY();
			locationEstimate.setX(mPosParameters.getInitX());
			locationEstimate.setY(mPosParameters.getInitY());
			floor = mPosParameters.getInitFloor();
		}

		signalBuf = null;

		// LOC_MAG_WIFI gets a WiFi scanner and LOC_MAG_IBEACON a beacon scanner; any other type
		// gets no scanner and takes its floor from the parameters, and start calls startScan only
		// for the two scanning types.
		if (mPosParameters.getLocType() == LOC_MAG_WIFI) {
			radioScanner = new WifiScanner(mContext, 1000, 30, -85);
			radioScanner.setOnRadioSignalResultListener(this);
			newScanInterval = 5500;
		} else if (mPosParameters.getLocType() == LOC_MAG_IBEACON) {
			radioScanner = new BeaconScanner(mContext, 1000, 30, BLUEPRINT_SIGNAL_LEVEL);
			radioScanner.setOnRadioSignalResultListener(this);
			newScanInterval = 5500;
		} else {
			newScanInterval = 5500;
			this.floor = mPosParameters.getInitFloor();
		}

		this.mxHistory = new float[maxClusterWidth];
		this.myHistory = new float[maxClusterWidth];
		this.mzHistory = new float[maxClusterWidth];
		this.pitchHistory = new float[maxClusterWidth];
		this.rollHistory = new float[maxClusterWidth];
		this.azimuthHistory = new float[maxClusterWidth];
		this.lightHistory = new float[maxClusterWidth];

	}

	/**
	 * Requires ShituLocationLoader.getInstance(null) to return an instance, or throws
	 * NullPointerException. A new PositioningThread and the scan start only when no thread is
	 * alive, so repeated calls while it runs do nothing.
	 */
	@Override
	public final void start() {
		if (unsupported)
			return;
		// First detect if SDK Loader is present or not
		ShituLocationLoader loader = ShituLocationLoader
				.getInstance(null);
		if (loader != null) {
			if (this.positioningThread == null || !this.positioningThread.isAlive()) {
				this.positioningThread = new PositioningThread(this);
				this.positioningThread.start();

				if (mPosParameters.getLocType() == LOC_MAG_WIFI
						|| mPosParameters.getLocType() == LOC_MAG_IBEACON) {
					this.radioScanner.startScan();
				}
			}
		} else {
			throw new NullPointerException(
					"You must invoke the SDKLoader ahead of NatureLocation");
		}
	}

	/**
	 * Registers each present sensor at the rate from lbnSTm. A failed registration of a key sensor
	 * or of the barometer reports ERROR_ENABLE_SENSOR_FAILED, while a failed light sensor is only
	 * logged.
	 */
	@Override
	public void onResume() {
		debug("onResume");
		if (unsupported)
			return;
		if (this.sensorManager != null) {
			int sampleDelay = ShituLocationParameters.lbnSTm();
			if (magneticSensor != null
					&& !sensorManager.registerListener(this, magneticSensor,
							sampleDelay)) {
				reportError("can't enabled sensors", ShituLocationListener.ERROR_ENABLE_SENSOR_FAILED);
			}
			if (accelerometer != null
					&& !sensorManager.registerListener(this, accelerometer,
							sampleDelay)) {
				reportError("can't enabled sensors", ShituLocationListener.ERROR_ENABLE_SENSOR_FAILED);
			}
			if (this.pressureSensor != null
					&& !this.sensorManager.registerListener(this,
							pressureSensor, sampleDelay)) {
				reportError("can't enabled sensors", ShituLocationListener.ERROR_ENABLE_SENSOR_FAILED);
			}
			if (this.orientationSensor != null
					&& !this.sensorManager.registerListener(this,
							orientationSensor, sampleDelay)) {
				reportError("can't enabled sensors", ShituLocationListener.ERROR_ENABLE_SENSOR_FAILED);
			}
			if (lightSensor != null
					&& !sensorManager.registerListener(this, lightSensor,
							sampleDelay)) {
				Log.e("ShituNatureLocationLocal",
						"can't register light sensor");
			}

			this.lastActivityTime = System.currentTimeMillis() + 2000;
			this.eventHandler.sendEmptyMessage(EVENT_START);
		}
	}

	@Override
	public void onPause() {
		if (unsupported)
			return;
		debug("onPause");
		if (this.sensorManager != null) {
			this.sensorManager.unregisterListener(this, magneticSensor);
			this.sensorManager.unregisterListener(this, accelerometer);
			this.sensorManager.unregisterListener(this, pressureSensor);
			this.sensorManager.unregisterListener(this, orientationSensor);
			this.sensorManager.unregisterListener(this, lightSensor);
		}
	}

	/**
	 * Interrupts the positioning thread and clears its running flag, leaving a finished thread
	 * alone, then stops the radio scan.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		debug("onDestroy");
		if (this.positioningThread != null && this.positioningThread.isAlive()) {
			this.positioningThread.interrupt();
			this.positioningThread.running = false;
		}
		if (radioScanner != null) {
			radioScanner.stopScan();
		}
	}

	/**
	 * Collects sensor readings into the sample window and tracks the heading.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {

		if (!this.sensorSeen) {
			this.sensorSeen = true;
		}

		switch (event.sensor.getType()) {

		// Each magnetic event rebuilds the rotation from the latest accelerometer values.
		case Sensor.TYPE_MAGNETIC_FIELD:

			magneticValues[0] = event.values[0];
			magneticValues[1] = event.values[1];
			magneticValues[2] = event.values[2];

			float[] values = new float[3];
			SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix,
					accelValues, magneticValues);
			SensorManager.getOrientation(rotationMatrix, values);
			// getOrientation fills radians in the order azimuth, pitch, roll; azimuth is taken
			// from the orientation sensor instead.
			attitude.pitch = (float) Math.toDegrees(values[1]);
			attitude.roll = (float) Math.toDegrees(values[2]);
			this.rawSampleCount++;
			// samples are taken at most once every 80 ms
			if (this.rawSampleCount == 1
					|| (System.currentTimeMillis() - this.lastSampleTime > 80)) {
				this.lastSampleTime = System.currentTimeMillis();
				if (event.values != null) {
					/*
					 * Once the sample count reaches the minimum cluster width,
					 * the window start is marked at the first sample and then
					 * every stepInterval samples.
					 */
					if ((sampleCount == this.minClusterWidth / 2)
							&& mListener != null) {
						// Happens as the sample at index minClusterWidth / 2 is processed; for
						// example, with minClusterWidth 20 it is the 11th accepted sample, since
						// the check comes before the increment.
						stepCount = 0;
					}
					// With minClusterWidth 20 and stepInterval 5, starts are marked at sampleCount
					// 20, then 25, 30 and so on. Each mark is the list size before the add, so it
					// points at the reading about to be appended.
					if (sampleCount >= this.minClusterWidth) {
						if (firstWindow) {
							this.lastSampleIndex = sampleWindow.size();
							firstWindow = false;
						} else if ((sampleCount % stepInterval == 0))
							this.lastSampleIndex = sampleWindow.size();
					}

					sampleCount++;
					sampleWindow.add(new SensorReading(event.values, attitude,
							pressure, lightValue));

					// Discards the older readings.
					if (sampleWindow.size() > maxClusterWidth + 30) {
						synchronized (sampleWindow) {
							sampleWindow.remove(0);
							lastSampleIndex--;
						}
					}
				}
			}

			break;
		// The filter sees these values before accelValues is updated; the rotation uses
		// accelValues only on the next magnetic event.
		case Sensor.TYPE_ACCELEROMETER:

			/*
			 * Step detection
			 */
			stepDetector.filter(event.values[0], event.values[1],
					event.values[2]);

			/*
			 * Keeps the most recent acceleration values for rotation.
			 */

			accelValues[0] = event.values[0];
			accelValues[1] = event.values[1];
			accelValues[2] = event.values[2];
			break;
		case Sensor.TYPE_PRESSURE:
			// The platform reports hPa, so 1013 hPa is stored as 101.3.
			this.pressure = (event.values[0] / 10);
			break;
		case Sensor.TYPE_LIGHT:
			this.lightValue = event.values[0];
			break;
		case Sensor.TYPE_ORIENTATION:

			float s = event.values[0];
			float angleOffset;
			// Throws NullPointerException when the current floor has no parameters.
			if (floor == NO_FLOOR) {
				angleOffset = 0;
			} else {
				if (mPosParameters.getFloorParameters(floor) == null) {
					throw new NullPointerException("unknown floor " + floor);
				}
				angleOffset = mPosParameters.getFloorParameters(floor).angleOffset;
			}

			// heading is not wrapped, so with an angleOffset it can fall outside 0 to 360;
			// onStatus and onGetAngle use it as it is.
			this.heading = s + angleOffset;
			
			// Turns the azimuth half round into (0, 360]: 270 becomes 450 and then 90, 90 becomes
			// 270, and 180 stays at 360.
			s = event.values[0] + 180;
			attitude.azimuth = s > 360 ? s - 360 : s;

			// scores how long the device is held tilted by more than 20 degrees
			if (Math.abs(attitude.roll) > 20) {
				tiltScore++;
				if (tiltScore > 52)
					tiltScore = 52;
			} else {
				tiltScore--;
				if (tiltScore < 0)
					tiltScore = 0;
			}
			this.angleEvents++;
			if (mListener != null) {
				mListener.onGetAngle((int) heading);
			}
			break;
		default:
			// pass
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// Only the magnetometer's accuracy is forwarded; LOW is reported like UNRELIABLE, and HIGH
		// sends nothing.
		if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			if (mListener != null)
				switch (accuracy) {
				case SensorManager.SENSOR_STATUS_UNRELIABLE:
					mListener.onGetStatus(ShituLocationListener.STATUS_UNRELIABLE_ACCURACY);
					break;
				case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
					mListener.onGetStatus(ShituLocationListener.STATUS_UNRELIABLE_ACCURACY);
					break;
				case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
					mListener.onGetStatus(ShituLocationListener.STATUS_MEDIUM_ACCURACY);
					break;
				}
		}
	}

	/**
	 * Called by MotionFilter for each detected step; value is only logged.
	 */
	@Override
	public final void onStatus(int value) {
		if (lastStepTime == -1) {
			lastStepTime = System.currentTimeMillis();
		} else {
			long t = System.currentTimeMillis();
			if (t - lastStepTime < 400) {
				return;
			}
			lastStepTime = t;
		}
		stepCount++;
		lastActivityTime = System.currentTimeMillis();

		debug("onStep: " + value);
		Position loc = new Position();
		loc.setLocSource(Position.LOC_SOURCE_STEP);

		float scale;
		if (floor == NO_FLOOR) {
			scale = 0;
		} else {
			if (mPosParameters.getFloorParameters(floor) == null) {
				throw new NullPointerException("unknown floor " + floor);
			}
			scale = mPosParameters.getFloorParameters(floor).scale;
		}
		// Step length is 0.55 of the floor's scale, so a scale of 20 moves each step 11 units;
		// with no floor the length is 0 and the point stays put.
		float stepLength = scale * 0.55F;

		// The angle is heading + 180 degrees in radians, so x changes by L·sin(heading) and y by
		// -L·cos(heading); for example, heading 90 with L 11 adds 11 to x and leaves y unchanged.
		loc.mX = (float) (locationEstimate.mX - stepLength
				* Math.sin((this.heading + 180) / 180 * Math.PI));
		loc.mY = (float) (locationEstimate.mY + stepLength
				* Math.cos((this.heading + 180) / 180 * Math.PI));
		this.deadReckonX -= stepLength
				* Math.sin((this.heading + 180) / 180 * Math.PI);
		this.deadReckonY += stepLength
				* Math.cos((this.heading + 180) / 180 * Math.PI);
		// lastX and lastY follow steps only after initialization, outside OK_MATCH, and while
		// the current position is a nature position.
		if (initialized
				&& locStatus != Position.OK_MATCH
				&& currentPosition.isNaturePosition()) {
			lastX = loc.getX();
			lastY = loc.getY();
		}
		// The step point copies area and radius from locationEstimate and takes its angle from
		// attitude.azimuth rather than heading; locationEstimate then moves to it, so the next
		// step starts from here.
		loc.mArea = locationEstimate.mArea;
		loc.mAngle = (int) attitude.azimuth;
		loc.mRadius = locationEstimate.mRadius;
		locationEstimate.mX = loc.mX;
		locationEstimate.mY = loc.mY;

		// Under OK_MATCH, steps are reported only when no fix has arrived for 3.5 s. Area -199
		// suppresses delivery. pendingRefresh clears once these conditions pass, even with no
		// listener.
		if (initialized
				&& (locStatus == Position.BAD_MATCH
						|| locStatus == Position.DISCARD_MATCH
						|| locStatus == Position.NO_MATCH
						|| locStatus == Position.RELOCATE_MATCH
						|| (sampleCount > 0 && sampleCount < minClusterWidth)
						|| (locStatus == Position.OK_MATCH && (System
								.currentTimeMillis() - lastLocationTime) > 3500)
						|| forceRefresh || pendingRefresh)) {
			// Also reached while the first window after a relocate is still filling (sampleCount
			// from 1 to minClusterWidth - 1) and after any failed match; delivery further needs
			// currentPosition to be a nature position.
			if (mListener != null && loc.mArea != -199) {
				if (currentPosition.isNaturePosition()) {
					mListener.onGetLocation(loc);
					debug("send stepRefreshPoint");
				}
			}
			if (pendingRefresh)
				pendingRefresh = false;
		}
	}

	/**
	 * Clears the sample window and restarts position calculation.
	 * 
	 * @param reason
	 *            reason of the reset; 3 also resets the fix counters.
	 */
	final void relocate(int reason) {
		notifyFault("relocate " + reason);
		this.firstWindow = true;
		// A new window start is marked only after minClusterWidth new accepted samples.
		sampleWindow.clear();
		sampleCount = 0;
		this.lastSampleIndex = -1;

		// Reason 3 also drops initialization, so the next fix takes UiMessageHandler's first-fix
		// path again, with radius 40 and STATUS_START_LOCATE.
		if (reason == 3) {
			this.stableCount = 0;
			this.fixCount = 0;
			this.stepCount = 0;
			idleCount = 0;
			walkingCount = 0;
			this.initialized = false;
			this.firstWindow = true;
		}
		// Reasons 1 and 3 post EVENT_STOP and reason 2 posts EVENT_START as status codes; other
		// values post nothing. UiMessageHandler forwards EVENT_STOP to the listener but not
		// EVENT_START.
		switch (reason) {
		case 1:
		case 3:
			this.postStatus(EVENT_STOP);
			break;
		case 2:
			this.postStatus(EVENT_START);

		}
	}

	@Override
	public final void onScanResult(byte[] wifiBuf, int wifiLen, byte[] bleBuf,
			int bleLen, int sensorSource) {
		// Source 1 stores the WiFi buffer and source 2 the beacon buffer; other sources are
		// ignored.
		if (sensorSource == 1) {
			signalBuf = wifiBuf;
			signalBufLen = wifiLen;
		} else if (sensorSource == 2) {
			beaconBuf = bleBuf;
			beaconBufLen = bleLen;
		}
	}

	protected final void postStatus(int event) {
		statusCode = event;
		eventHandler.sendEmptyMessage(EVENT_NATURESTATUS);
	}

	/**
	 * Message what codes for eventHandler; EVENT_START and EVENT_STOP also serve as status codes
	 * through postStatus.
	 */
	static final int EVENT_STOP = 401;

	static final int EVENT_START = 402;

	static final int EVENT_NATURESTATUS = 1203;

	static final int EVENT_NATUREERROR = 1204;

	static final int EVENT_NODATA = 2;

	static final int EVENT_SWITCHFLOOR = 406;

	static final int EVENT_INITPOSITION = 200;

	/**
	 * Stores the message and the code for UiMessageHandler, which passes them to onException.
	 * Codes 13 and 14 share the single errorReported flag, so once either is sent both are dropped
	 * while the flag stays true.
	 */
	protected final void reportError(String message, int errorCode) {
		// a 13 or 14 that is not reported leaves the pending error as it is
		if ((errorCode == ShituLocationListener.ERROR_FAILED_CONNECTING_TO_SERVER
				|| errorCode == ShituLocationListener.ERROR_FAILED_TO_GET_POSITION) && errorReported)
			return;
		this.errorMessage = message;
		this.errorCode = errorCode;
		// errors 13 and 14 are reported only once
		if (errorCode == ShituLocationListener.ERROR_FAILED_CONNECTING_TO_SERVER
				|| errorCode == ShituLocationListener.ERROR_FAILED_TO_GET_POSITION) {

			if (!errorReported) {
				eventHandler.sendEmptyMessage(EVENT_NATUREERROR);
				errorReported = true;
			}
		} else
			eventHandler.sendEmptyMessage(EVENT_NATUREERROR);
	}

	/**
	 * UiMessageHandler turns EVENT_NODATA into STATUS_RECONNECT_SUCCESS.
	 */
	protected final void notifyNoData() {
		eventHandler.sendEmptyMessage(EVENT_NODATA);
	}

	/**
	 * Posts HANDLER_ON_DEBUGINFO; the message text is not used.
	 */
	protected final void notifyFault(String msg) {
		eventHandler.sendEmptyMessage(HANDLER_ON_DEBUGINFO);
	}

	/**
	 * Posted as a what code, which UiMessageHandler ignores, unlike postStatus(EVENT_STOP).
	 */
	final void stopWalking() {
		debug("Stop");
		eventHandler.sendEmptyMessage(EVENT_STOP);
	}

	/**
	 * relocate(1) already posts EVENT_STOP as a status; the EVENT_START message that follows is
	 * ignored by the handler.
	 */
	final void startToWalk() {
		relocate(1);
		debug("startToWalk");
		eventHandler.sendEmptyMessage(EVENT_START);
	}

	// status codes 2001 and 2002 are not forwarded to the listener
	final void postFirstStable() {
		postStatus(ShituLocationListener.STATUS_FIRST_STABLE);
	}

	final void postFirstUnstable() {
		postStatus(ShituLocationListener.STATUS_FIRST_UNSTABLE);
	}

	final void resetSampleIndex(int index) {
		lastSampleIndex = -1;
	}

	/**
	 * Difference between two angles in degrees, kept in [0, 360).
	 */
	static float angleDifference(float from, float to) {
		// Example: from 10 and to 350 gives -340 + 360 = 20, while from 350 and to 10 gives 340.
		float diff = from - to;
		if (diff < 0) {
			diff += 360;
		}
		return diff;
	}

}
