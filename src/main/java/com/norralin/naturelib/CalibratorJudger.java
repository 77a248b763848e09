/*
 * Counts alternating peaks and valleys on the gyroscope's first axis while calibration is on,
 * reporting progress after each valley and finishing once eight of each are seen. A peak needs the
 * running maximum above 5, a valley needs the running minimum below -2, and a valley more than
 * 3500 ms after the last peak resets both counts. Accuracy changes are forwarded as high or low.
 */
package com.norralin.naturelib;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

@MetaInfo("mag,gyr")
public final class CalibratorJudger extends Sensors implements SensorEventListener {
    /**
     * Peaks and valleys must each reach this count, so progress is divided by 16.
     */
    private int targetCount = 8;
    private int peakCount = 0;
    private int valleyCount = 0;
    private float maxValue = 0.0F;
    private long peakTime = 0;
    private float minValue = 0.0F;
    private long valleyTime = 0;
    
    private OnCalibrationListener listener;
    
    private float peakThreshold = 5.0f;
    private float valleyThreshold = -2.0f;
    
    private boolean rising = true;
    private boolean calibrating = false;
    
    public CalibratorJudger(Context context) {
        super(context);
        this.registerSensorEventListener(this);
    }
    
    public final void setOnCalibrationListener(OnCalibrationListener listener) {
        this.listener = listener;
    }

    public final void startCalibration() {
        // Counters and extremes are not reset here, so counts left from an earlier run carry over.
        this.calibrating = true;
        rising = true;
    }
    
    public final void finishCalibration() {
        this.calibrating = false;
    }

    @Override
    public final void onGetSensorError(String message, int sensorType) {
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Changes that come before a listener is set are dropped.
        if (listener == null) {
            return;
        }
        switch (accuracy) {
        // Only high accuracy maps to onHighAccuracy; every other status goes to onLowAccuracy.
        case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
            listener.onHighAccuracy();
            break;
        default:
            listener.onLowAccuracy();
            break;
        }
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        if (calibrating && event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            float[] values = event.values;
            
            // This check runs at the start of the event after the eighth valley was counted;
            // calibrating stays true, so counting starts again from zero.
            if (peakCount >= targetCount && valleyCount >= targetCount){
            	Log.d("CalibratorJudger", "calibration success");
            	
            	if (listener != null) {
            		listener.onFinish();
            	}
                
                maxValue = 0.0F;
                minValue = 0.0F;
                peakCount = 0;
                valleyCount = 0;
                peakTime = 0;
                valleyTime = 0;
            }
        
            if (rising) {
                if (maxValue < values[0]) {
                    maxValue = values[0];
                } else if(maxValue > peakThreshold) {
                	Log.d("CalibratorJudger", "peakNum=" + peakCount);
                	
                    peakCount ++;
                    peakTime = System.currentTimeMillis();
                    rising = !rising;
                }
            } else {
                if (minValue > values[0]) {
                    minValue = values[0];
                } else if (minValue < valleyThreshold) {
                	Log.d("CalibratorJudger", "valleyNum=" + valleyCount);
                	
                    valleyCount ++;
                    valleyTime = System.currentTimeMillis();
                    rising = !rising;
                    
                    if (listener != null) {
                    	// Example: 3 peaks and 3 valleys give 6 / 16 = 0.375.
                    	listener.onCalibrating((float) (valleyCount + peakCount) / (targetCount << 1));
                    }
                    
                    if (valleyTime - peakTime > 3500) {
                        valleyCount = 0;
                        peakCount = 0;
                        rising = true;
                        
                        Log.d("CalibratorJudger", "reset to 0");
                    }
                    
                    // Both extremes go back to zero, so the next rise and fall are measured from
                    // zero.
                    maxValue = 0.0F;
                    minValue = 0.0F;
                }
            }
        }
    }

	@Override
	public final void onDestroy() {
	}
}
