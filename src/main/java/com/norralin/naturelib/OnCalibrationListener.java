package com.norralin.naturelib;

/**
 * <p>
 * 传感器校准监听器<p>
 * 用于接收传感器校准的进度与结果
 * 
 *
 */
public interface OnCalibrationListener {
    /**
     * <p>
     * 校准进行中，每检测到一次谷顶时返回
     * </p>
     * @param progress 校准进度，已检测到的峰谷数与目标峰谷数之比
     */
    public void onCalibrating(float progress);

    /**
     * 当检测到传感器精度过低时返回
     */
    public void onLowAccuracy();
    
    /**
     * 当检测到传感器精度较高时返回
     */
    public void onHighAccuracy();
    
    /**
     * <p>
     * 当峰顶与谷顶的检测次数均达到目标次数，校准完成时返回
     * </p>
     */
    public void onFinish();
}
