package com.norralin.naturelib;

import android.util.Log;

import java.util.ListIterator;
import java.util.concurrent.TimeUnit;

/**
 * Background loop: waits for the key check, connects, then every 200 ms turns the newest sensor
 * window into a position until running is cleared or a fatal result ends it.
 */
final class PositioningThread extends Thread {
    private NatureLocationCore engine;
    /**
     * Volatile so that clearing it from another thread is seen by the loop condition; it starts
     * true from the initializer.
     */
    volatile boolean running;

    {
        running = true;
    }

    private PositioningThread(NatureLocationCore engine) {
        super();
        this.engine = engine;
    }

    /**
     * The byte argument is unused; this only delegates to the private constructor.
     */
    PositioningThread(NatureLocationCore engine, byte ignored) {
        this(engine);
    }

    @Override
    public final void run() {
        ShituLocationLoader lib = ShituLocationLoader.getInstance(null);
        int count = 0;
        // Wait while the key check is still pending
        while (lib.valid() == 8) {
            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }
            // The count is checked after each 200 ms sleep, so the thread gives up after 22
            // sleeps, about 4.4 s, if the status stays 8.
            if (count > 20) {
                Log.e("SHITUSDK", "auth time out, please try again later.");
                return;
            }
            count++;
        }
        // The status is read again here. Only 2 lets positioning start; any other value ends the
        // thread.
        if (lib.valid() != 2) {
            Log.e("SHITUSDK", "failed to start location because of your key is invalid.");
            return;
        }
        // A failed connect is reported (error 13) but does not stop the loop below.
        this.engine.calibrate();
        long beginTimelong = System.currentTimeMillis();
        while (this.running) {
            // Until the first sensor reading arrives, only poll every 200 ms; an interrupt ends
            // the thread.
            if (!this.engine.sensorSeen) {
                try {
                    TimeUnit.MILLISECONDS.sleep(200L);
                } catch (InterruptedException e) {
                    return;
                }
            } else {
                int refer;
                // Each branch bumps its own counter and zeroes the other, so the "== 1" checks
                // below fire only on the first pass after a mode switch.
                if (this.engine.stableCount > 1) {
                    if (this.engine.tiltScore > 26) {
                        this.engine.mode = 1;
                        this.engine.extraCountB = this.engine.extraCountB + 1;
                        this.engine.extraCountA = 0;
                    } else if (this.engine.tiltScore <= 26) {
                        this.engine.mode = 2;
                        this.engine.extraCountA = this.engine.extraCountA + 1;
                        this.engine.extraCountB = 0;
                    }
                }
                // Nothing is classified until newScanInterval has passed since the loop began. Idle
                // longer than walkInterval gives quality 400; otherwise it is 200.
                if ((System.currentTimeMillis() - beginTimelong) > this.engine.newScanInterval) {
                    if ((System.currentTimeMillis() - this.engine.lastActivityTime) > NatureLocationCore.walkInterval) {
                        this.engine.qualityLevel = 400;
                        this.engine.relocateCounter = this.engine.relocateCounter + 1;
                        this.engine.wifiFailures = 0;
                    } else {
                        this.engine.qualityLevel = 200;
                        this.engine.relocateCounter = 0;
                        this.engine.wifiFailures = this.engine.wifiFailures + 1;
                    }
                    // These counters reset each other, so each callback fires once per transition,
                    // not on every pass.
                    if (this.engine.relocateCounter == 1) {
                        this.engine.stopWalking();
                        NatureLocationCore.debug("startToStop");
                    }
                    if (this.engine.wifiFailures == 1) {
                        this.engine.startToWalk();
                        NatureLocationCore.debug("startToWalk");
                    }
                }
                if (this.engine.extraCountA == 1) {
                    this.engine.postSilentStatus2001();
                    NatureLocationCore.debug("firstStable");
                }
                if (this.engine.extraCountB == 1) {
                    this.engine.postSilentStatus2002();
                    NatureLocationCore.debug("firstUnstable");
                }
                // The window is clamped to maxClusterWidth and starts at lastSampleIndex - localx.
                // For example, index 150 with max 100 copies entries 50..149. sampleWindow must hold
                // at least lastSampleIndex entries, or next() throws NoSuchElementException.
                if (this.engine.lastSampleIndex >= NatureLocationCore.minClusterWidth) {
                    int localx;
                    if (this.engine.lastSampleIndex > NatureLocationCore.maxClusterWidth) {
                        localx = NatureLocationCore.maxClusterWidth;
                    } else {
                        localx = this.engine.lastSampleIndex;
                    }
                    float gravityAngle = 0.0F;
                    refer = 0;
                    // Stays the current heading unless the window has at least 20 samples; then it
                    // becomes the pitch of the sample 20 from the end.
                    float referenceAngle = this.engine.attitude.azimuth;
                    this.engine.debug("mxSize=" + this.engine.historyA.length + ", mReadIndex="
                            + this.engine.lastSampleIndex + ", jisuanWindow=" + localx + ", magQueue.size=" + this.engine.sampleWindow.size() + ",onStep:"
                            + this.engine.stepCount + ", stepPos=" + this.engine.lastX + ","
                            + this.engine.lastY);
                    // Copy the latest window of samples out of the shared queue
                    synchronized (this.engine.sampleWindow) {
                        int n = this.engine.lastSampleIndex - localx;
                        if (n > 0) {
                            n = this.engine.lastSampleIndex - localx;
                        } else {
                            n = 0;
                        }
                        ListIterator lit = this.engine.sampleWindow.listIterator(n);
                        for (int idx = 0; idx < localx; idx++) {
                            SensorReading aReading = (SensorReading) lit.next();
                            this.engine.historyA[idx] = aReading.mx;
                            this.engine.historyB[idx] = aReading.my;
                            this.engine.historyC[idx] = aReading.mz;
                            this.engine.historyD[idx] = aReading.pitch;
                            this.engine.historyE[idx] = aReading.roll;
                            this.engine.historyF[idx] = aReading.azimuth;
                            this.engine.historyG[idx] = aReading.stepY;
                            if (idx == (localx - 20)) {
                                referenceAngle = aReading.pitch;
                            }
                            // Sums stepX over the last 10 samples, or over all of them when localx
                            // < 10, so refer = min(10, localx).
                            if (idx >= (localx - 10)) {
                                gravityAngle = aReading.stepX + gravityAngle;
                                refer = refer + 1;
                            }
                        }
                    }
                    this.engine.smoothedLight = gravityAngle / refer;
                    this.engine.resetSampleIndex(-1);
                    // Only a difference between 45 and 315 counts as a turn, so values near 0 or
                    // near 360 are treated as small.
                    if ((NatureLocationCore.angleDifference(this.engine.attitude.azimuth, referenceAngle) > 45.0F)
                            && (NatureLocationCore.angleDifference(this.engine.attitude.azimuth, referenceAngle) < 315.0F)) {
                        this.engine.pendingRefresh = true;
                    }
                    try {
                        // A position is computed only at quality 200 or while sampleCount is at
                        // most 40; otherwise this pass is a heartbeat.
                        if ((this.engine.qualityLevel == 200) || (this.engine.sampleCount <= 40)) {
                            this.engine.mPosParameters.isUseOnewayMatch();
                            NatureLocationCore target = this.engine;
                            target.currentPosition = this.engine.computePosition(this.engine.historyA,
                                    this.engine.historyB, this.engine.historyC,
                                    this.engine.historyD,
                                    this.engine.smoothedLight, this.engine.historyE,
                                    this.engine.historyF, localx, this.engine.lastX,
                                    this.engine.lastY,
                                    this.engine.signalBuf, this.engine.signalBufLen, this.engine.beaconBuf, this.engine.beaconBufLen,
                                    this.engine.deadReckonX, this.engine.deadReckonY,
                                    this.engine.historyG);
                            if (this.engine.currentPosition != null) {
                                NatureLocationCore.debug("calc:" + this.engine.currentPosition.toDebug());
                                // Consecutive no-match results are counted, and status 1003 is
                                // posted every stepInterval of them. Any good match resets the
                                // count.
                                if (this.engine.currentPosition.isNoMatch()) {
                                    this.engine.auxCount = this.engine.auxCount + 1;
                                    this.engine.trackingActive = false;
                                    if (this.engine.auxCount % NatureLocationCore.stepInterval == 0) {
                                        this.engine.postStatus(1003);
                                    }
                                } else if (this.engine.currentPosition.noData()) {
                                    this.engine.trackingActive = false;
                                    this.engine.reportError("no data", 15);
                                    return;
                                } else if (this.engine.currentPosition.isServerBusy()) {
                                    this.engine.trackingActive = false;
                                    this.engine.reportError("Server is busy", 15);
                                    try {
                                        TimeUnit.MILLISECONDS.sleep(200L);
                                    } catch (InterruptedException inte) {
                                        return;
                                    }
                                    continue;
                                } else {
                                    if (this.engine.currentPosition.isRelocateMatch()) {
                                        this.engine.relocate(3);
                                    }
                                    this.engine.auxCount = 0;
                                }
                                // 406 is sent only when the area changes; 200 follows every
                                // non-null result that gets this far.
                                if (this.engine.floor != this.engine.currentPosition.getArea()) {
                                    this.engine.floor = this.engine.currentPosition.getArea();
                                    this.engine.eventHandler.sendEmptyMessage(406);
                                }
                                this.engine.eventHandler.sendEmptyMessage(200);
                            }
                            this.engine.statusMuted = false;
                        } else {
                            this.engine.auxCount = 0;
                            this.engine.prepareSensors();
                            NatureLocationCore.debug("heartbeat");
                            this.engine.trackingActive = false;
                        }
                    } catch (PositionInvalidException e) {
                        e.printStackTrace();
                        this.engine.reportError("network problems " + e.getMessage(), 14);
                        NatureLocationCore.error(e.getMessage());
                        this.engine.statusMuted = true;
                        this.engine.startSensing();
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
