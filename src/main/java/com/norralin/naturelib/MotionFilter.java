package com.norralin.naturelib;

/**
 * Smooths three-axis readings with a low-pass step, takes the magnitude of the smoothed vector and
 * feeds it, timestamped, to a PeakDetector whose listener receives the peak counts.
 */
public final class MotionFilter {
    private float mCurrentVal;
    private float mTimeConstant;
    private float[] mSmoothedValues;
    private PeakDetector mPeakDetector;
    
    public MotionFilter() {
        mTimeConstant = 0.45f;
        mSmoothedValues = new float[3];
        mPeakDetector = new PeakDetector();
    }
    
    public final void filter(float x, float y, float z) {
        // Each axis moves 45% of the way to the new reading, e.g. from 0 toward 10 gives 4.5, then
        // 6.975.
        mSmoothedValues[0] += mTimeConstant * (x - mSmoothedValues[0]);
        mSmoothedValues[1] += mTimeConstant * (y - mSmoothedValues[1]);
        mSmoothedValues[2] += mTimeConstant * (z - mSmoothedValues[2]);
        
        mCurrentVal = (float) Math.sqrt(mSmoothedValues[0] * mSmoothedValues[0] + mSmoothedValues[1] * mSmoothedValues[1] + mSmoothedValues[2] * mSmoothedValues[2]);
        mPeakDetector.update(mCurrentVal, System.currentTimeMillis());
    }
    
    public final void setListener(StatusListener l) {
        mPeakDetector.setListener(l);
    }
}
