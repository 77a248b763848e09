/*
 * A worker thread that waits for the loader's key check, connects the engine, then loops every 200
 * ms over the shared NatureLocationCore. Each pass classifies tilt and motion from the engine's
 * counters, fires one-shot callbacks on state changes, copies the newest sensor window out of the
 * shared sample queue and either requests a position or sends a heartbeat. The thread reads and
 * writes the engine's fields directly; within this loop only the window copy runs under a lock, on
 * sampleWindow. It ends when running is cleared, on an interrupt, on a no-data result, or when the
 * key check times out or fails.
 */
package com.norralin.naturelib;

import android.util.Log;

import java.util.ListIterator;
import java.util.concurrent.TimeUnit;

final class PositioningThread extends Thread {
    /**
     * The shared core whose fields this loop reads and mutates; set once by the constructor.
     */
    private NatureLocationCore engine;
    /**
     * Volatile so that clearing it from another thread is seen by the loop condition; it starts
     * true.
     */
    volatile boolean running = true;

    PositioningThread(NatureLocationCore engine) {
        this.engine = engine;
    }

    @Override
    public final void run() {
        ShituLocationLoader lib = ShituLocationLoader.getInstance(null);
        // Counts 200 ms waits: the check sees count 21 on the 22nd pass, so the key check times
        // out after about 4.4 seconds.
        int count = 0;
        // Wait while the key check is still pending
        while (lib.valid() == 8) {
            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }
            if (count > 20) {
                Log.e("SHITUSDK", "auth time out, please try again later.");
                return;
            }
            count++;
        }
        // Any result other than 2, including a pending 8 after the timeout path, ends the thread
        // before connecting.
        if (lib.valid() != 2) {
            Log.e("SHITUSDK", "failed to start location because of your key is invalid.");
            return;
        }
        // A failed connect is reported (error 13) but does not stop the loop below.
        this.engine.connect();
        // Start of the warm-up period measured against newScanInterval below.
        long beginTime = System.currentTimeMillis();
        while (this.running) {
            // Until the engine has seen sensor data the loop only sleeps, rechecking running every
            // 200 ms.
            if (!this.engine.sensorSeen) {
                try {
                    TimeUnit.MILLISECONDS.sleep(200L);
                } catch (InterruptedException e) {
                    return;
                }
            } else {
                int pressureCount;
                // Tilt is classified only once stableCount exceeds 1; a score of 27 gives mode 1,
                // 26 or less gives mode 2. Each side's counter resets the other, so each counts
                // consecutive passes.
                if (this.engine.stableCount > 1) {
                    if (this.engine.tiltScore > 26) {
                        this.engine.mode = 1;
                        this.engine.tiltedCount++;
                        this.engine.levelCount = 0;
                    } else if (this.engine.tiltScore <= 26) {
                        this.engine.mode = 2;
                        this.engine.levelCount++;
                        this.engine.tiltedCount = 0;
                    }
                }
                // Nothing is classified until newScanInterval has passed since the loop began. Idle
                // longer than walkInterval gives motion state 400; otherwise it is 200.
                if ((System.currentTimeMillis() - beginTime) > this.engine.newScanInterval) {
                    if ((System.currentTimeMillis() - this.engine.lastActivityTime) > NatureLocationCore.walkInterval) {
                        this.engine.motionState = 400;
                        this.engine.idleCount++;
                        this.engine.walkingCount = 0;
                    } else {
                        this.engine.motionState = 200;
                        this.engine.idleCount = 0;
                        this.engine.walkingCount++;
                    }
                    // idleCount and walkingCount each reset the other, so each equals 1 only on
                    // the first pass after a change, and the stop or start callback runs once per
                    // transition.
                    if (this.engine.idleCount == 1) {
                        this.engine.stopWalking();
                        NatureLocationCore.debug("startToStop");
                    }
                    if (this.engine.walkingCount == 1) {
                        this.engine.startToWalk();
                        NatureLocationCore.debug("startToWalk");
                    }
                }
                // These counters equal 1 on the first classified pass of a new level or tilted
                // run, which is when these callbacks fire.
                if (this.engine.levelCount == 1) {
                    this.engine.postFirstStable();
                    NatureLocationCore.debug("firstStable");
                }
                if (this.engine.tiltedCount == 1) {
                    this.engine.postFirstUnstable();
                    NatureLocationCore.debug("firstUnstable");
                }
                // The window is clamped to maxClusterWidth and starts at lastSampleIndex -
                // windowSize. For example, index 150 with max 100 copies entries 50..149.
                // sampleWindow must hold at least lastSampleIndex entries, or next() throws
                // NoSuchElementException.
                if (this.engine.lastSampleIndex >= NatureLocationCore.minClusterWidth) {
                    int windowSize;
                    if (this.engine.lastSampleIndex > NatureLocationCore.maxClusterWidth) {
                        windowSize = NatureLocationCore.maxClusterWidth;
                    } else {
                        windowSize = this.engine.lastSampleIndex;
                    }
                    float pressureSum = 0.0F;
                    pressureCount = 0;
                    // Defaults to the current azimuth, so a window shorter than 20 samples gives a
                    // difference of zero and never sets pendingRefresh; otherwise the copy loop
                    // replaces it with the pitch of the sample at index windowSize - 20.
                    float referenceAngle = this.engine.attitude.azimuth;
                    NatureLocationCore.debug("mxSize=" + this.engine.mxHistory.length + ", mReadIndex="
                            + this.engine.lastSampleIndex + ", jisuanWindow=" + windowSize + ", magQueue.size=" + this.engine.sampleWindow.size() + ",onStep:"
                            + this.engine.stepCount + ", stepPos=" + this.engine.lastX + ","
                            + this.engine.lastY);
                    // Copy the latest window of samples out of the shared queue
                    synchronized (this.engine.sampleWindow) {
                        int n = Math.max(this.engine.lastSampleIndex - windowSize, 0);
                        ListIterator<SensorReading> lit = this.engine.sampleWindow.listIterator(n);
                        for (int idx = 0; idx < windowSize; idx++) {
                            SensorReading aReading = lit.next();
                            this.engine.mxHistory[idx] = aReading.mx;
                            this.engine.myHistory[idx] = aReading.my;
                            this.engine.mzHistory[idx] = aReading.mz;
                            this.engine.pitchHistory[idx] = aReading.pitch;
                            this.engine.rollHistory[idx] = aReading.roll;
                            this.engine.azimuthHistory[idx] = aReading.azimuth;
                            this.engine.lightHistory[idx] = aReading.light;
                            // For windowSize 100 this is the sample at index 80.
                            if (idx == (windowSize - 20)) {
                                referenceAngle = aReading.pitch;
                            }
                            // Sums the pressure over the last 10 samples, or over all of them when
                            // windowSize < 10, so pressureCount = min(10, windowSize).
                            if (idx >= (windowSize - 10)) {
                                pressureSum += aReading.pressure;
                                pressureCount++;
                            }
                        }
                    }
                    this.engine.meanPressure = pressureSum / pressureCount;
                    this.engine.resetSampleIndex(-1);
                    // Differences strictly between 45 and 315 set pendingRefresh; for example 90
                    // sets it, while 20 or 340 do not.
                    if ((NatureLocationCore.angleDifference(this.engine.attitude.azimuth, referenceAngle) > 45.0F)
                            && (NatureLocationCore.angleDifference(this.engine.attitude.azimuth, referenceAngle) < 315.0F)) {
                        this.engine.pendingRefresh = true;
                    }
                    try {
                        // A position is computed only at motion state 200 or while sampleCount is
                        // at most 40; otherwise this pass is a heartbeat.
                        if ((this.engine.motionState == 200) || (this.engine.sampleCount <= 40)) {
                            // Only the first windowSize entries of each history array were
                            // refreshed on this pass; the dead-reckoning and buffer fields are
                            // passed as they stand.
                            this.engine.currentPosition = this.engine.computePosition(this.engine.mxHistory,
                                    this.engine.myHistory, this.engine.mzHistory,
                                    this.engine.pitchHistory,
                                    this.engine.meanPressure, this.engine.rollHistory,
                                    this.engine.azimuthHistory, windowSize, this.engine.lastX,
                                    this.engine.lastY,
                                    this.engine.signalBuf, this.engine.signalBufLen, this.engine.beaconBuf, this.engine.beaconBufLen,
                                    this.engine.deadReckonX, this.engine.deadReckonY,
                                    this.engine.lightHistory);
                            if (this.engine.currentPosition != null) {
                                NatureLocationCore.debug("calc:" + this.engine.currentPosition.toDebug());
                                // No-match adds to a consecutive count and posts the
                                // repeated-failure status on each multiple of stepInterval, e.g.
                                // the 5th and 10th with an interval of 5. No data ends the thread.
                                // A busy server waits 200 ms and retries. Any other result resets
                                // the count, after relocating when it is a relocate match.
                                if (this.engine.currentPosition.isNoMatch()) {
                                    this.engine.noMatchCount++;
                                    this.engine.trackingActive = false;
                                    if (this.engine.noMatchCount % NatureLocationCore.stepInterval == 0) {
                                        this.engine.postStatus(ShituLocationListener.STATUS_FAILED_TO_GETLOCATION_MANYTIMES);
                                    }
                                } else if (this.engine.currentPosition.noData()) {
                                    this.engine.trackingActive = false;
                                    this.engine.reportError("no data", ShituLocationListener.ERROR_NO_DATAS);
                                    return;
                                } else if (this.engine.currentPosition.isServerBusy()) {
                                    this.engine.trackingActive = false;
                                    this.engine.reportError("Server is busy", ShituLocationListener.ERROR_NO_DATAS);
                                    try {
                                        TimeUnit.MILLISECONDS.sleep(200L);
                                    } catch (InterruptedException inte) {
                                        return;
                                    }
                                    // The continue skips the floor and init events, the
                                    // statusMuted reset and the trailing sleep; the sleep just
                                    // above takes its place.
                                    continue;
                                } else {
                                    if (this.engine.currentPosition.isRelocateMatch()) {
                                        this.engine.relocate(3);
                                    }
                                    this.engine.noMatchCount = 0;
                                }
                                // EVENT_SWITCHFLOOR is sent only when the area changes; EVENT_INITPOSITION
                                // follows every non-null result that gets this far.
                                if (this.engine.floor != this.engine.currentPosition.getArea()) {
                                    this.engine.floor = this.engine.currentPosition.getArea();
                                    this.engine.eventHandler.sendEmptyMessage(NatureLocationCore.EVENT_SWITCHFLOOR);
                                }
                                this.engine.eventHandler.sendEmptyMessage(NatureLocationCore.EVENT_INITPOSITION);
                            }
                            // Cleared after each computation that does not throw; the catch below
                            // sets it again.
                            this.engine.statusMuted = false;
                        } else {
                            // The heartbeat branch also clears the no-match streak, so a later
                            // failure streak counts from zero.
                            this.engine.noMatchCount = 0;
                            this.engine.sendHeartbeat();
                            NatureLocationCore.debug("heartbeat");
                            this.engine.trackingActive = false;
                        }
                    } catch (PositionInvalidException e) {
                        e.printStackTrace();
                        this.engine.reportError("network problems " + e.getMessage(), ShituLocationListener.ERROR_FAILED_TO_GET_POSITION);
                        NatureLocationCore.error(e.getMessage());
                        this.engine.statusMuted = true;
                        this.engine.reconnect();
                    }
                }
                try {
                    TimeUnit.MILLISECONDS.sleep(200L);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
