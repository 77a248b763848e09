package com.norralin.naturelib;

/**
 * 
 * <p>检测峰谷的实现类，用于传感器滤波值更新时检测峰值</p>
 * 
 */
final class PeakDetector {
    
    /**
     * 是否处于上升阶段，若为false则为下降阶段
     */
    private boolean mBeRising;
    /**
     * 当前更新值
     */
    private float mCurrent;
    /**
     * 谷顶值
     */
    private float mValley;
    /**
     * 峰顶值
     */
    private float mPeak;
    /**
     * 峰顶时间戳
     */
    private long mPeakTime;
    /**
     * 谷顶时间戳
     */
    private long mValleyTime;
    /**
     * 上一次更新值的时间戳
     */
    private long mLatestTime;
    /**
     * Holds the three most recent accepted peaks. mEdgeHolderIndex is the next free slot until it
     * reaches 3; after that, older entries move down and slot 2 takes the newest.
     */
    private TimestampHolder[] mEdgeHolders;
    private int mPeakCount = 0;
    private int mEdgeHolderIndex;
    /**
     * 检测到峰顶的监听器，用于将峰顶结果上传
     */
    private StatusListener mListener;
    
    /**
     * <p>创建实例，初始化峰谷记录</p>
     */
    PeakDetector() {
        // 存放三个最新的峰谷插值
        mEdgeHolders = new TimestampHolder[3];
        
        for (int i = 0; i < 3; i++) {
            mEdgeHolders[i] = new TimestampHolder();
        }
    }
    
    /**
     * <p>外部调用该方法更新最新的滤波值及峰谷检测评估(该方法会同时根据滤波值做峰谷检测)</p>
     * @param newValue 最新的滤波值
     * @param timestamp 最新滤波值的时间戳
     */
    final void update(float newValue, long timestamp) {
        // Each call judges the previous sample (mCurrent at mLatestTime). newValue only shows
        // which way the signal turned after it.
        if (mBeRising) {
            // 说明之前是上升态，当前点满足条件则认为是一项峰顶
            // 条件一：下降趋势
            // 条件二：峰谷相差0.4 - 25之间
            // 条件三：若已有记录，峰顶时间与记录的时间戳相差超过450ms
            if (newValue < mCurrent) {
                if (mCurrent - mValley > 0.4f && mCurrent - mValley < 25) {
                    // After the first counted cycle, a peak value and time are kept only if they
                    // are more than 450 ms after the newest recorded peak, the holder just before
                    // mEdgeHolderIndex. The very first peak needs no gap.
                    if (mPeakCount != 0 && mLatestTime - mEdgeHolders[mEdgeHolderIndex - 1].getTimestamp() > 450) {
                        mPeak = mCurrent;
                        mPeakTime = mLatestTime;
                    } else if (mPeakCount == 0) {
                        mPeak = mCurrent;
                        mPeakTime = mLatestTime;
                    }
                    
                    // The state switches to falling whenever the amplitude test passes, even if
                    // the 450 ms check kept the earlier peak value and time.
                    mBeRising = !mBeRising;
                }
            }
        } else {
            // 说明之前是下降态，当前点满足以下条件则认为是一项谷顶
            // 条件一：上升趋势
            // 条件二：有峰顶且顶点在谷顶时间之后
            // 条件三：距上一谷顶时间在1000ms内
            // 条件四：峰谷相差0.4 - 25之间
            if (newValue > mCurrent && mValleyTime < mPeakTime && mPeakTime < mLatestTime && mLatestTime - mValleyTime < 1000 && mPeak - mCurrent > 0.4f && mPeak - mCurrent < 25) {
                // 谷顶可靠，记录检测到的一项峰顶，包括谷顶至今的时长、峰顶时间、谷顶值以及峰顶值
                long valleyToPeakSpend = mLatestTime - mValleyTime;
                long timeStamp = mPeakTime;
                float valInValley = mValley;
                float valInPeak = mPeak;
                
                // Slots 0 to 2 are filled in order; from the fourth accepted result on, the oldest
                // holder is reused for the newest, which is written to slot 2.
                if (mEdgeHolderIndex < 3) {
                    mEdgeHolders[mEdgeHolderIndex].setTimestamp(valleyToPeakSpend, timeStamp, valInValley, valInPeak);
                    mEdgeHolderIndex++;
                } else {
                    TimestampHolder oldest = mEdgeHolders[0];
                    mEdgeHolders[0] = mEdgeHolders[1];
                    mEdgeHolders[1] = mEdgeHolders[2];
                    mEdgeHolders[2] = oldest;
                    mEdgeHolders[2].setTimestamp(valleyToPeakSpend, timeStamp, valInValley, valInPeak);
                }
                
                // This counts confirmed valley-after-peak cycles, and the running total is what
                // the listener receives.
                mPeakCount++;
                
                if (mListener != null) {
                    mListener.onStatus(mPeakCount);
                }
                
                // The confirmed valley becomes the base for the next rise's 0.4 to 25 amplitude
                // check.
                mValley = mCurrent;
                mValleyTime = mLatestTime;
                mBeRising = !mBeRising;
            } else if (newValue > mCurrent) {
                // 说明由下降态转变为上升态，将当前点位作为谷顶点位，之后便是上升过程
                mValley = mCurrent;
                mValleyTime = mLatestTime;
                mBeRising = !mBeRising;
            }
        }
        
        // Stored after the checks, so the next call judges this sample.
        mLatestTime = timestamp;
        mCurrent = newValue;
    }
    
    /**
     * <p>设置监听代理</p>
     * @param l 监听实例
     */
    final void setListener(StatusListener l) {
        this.mListener = l;
    }
}
