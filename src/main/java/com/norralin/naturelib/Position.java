/*
 * Holds one location result: coordinates, floor area, rule, distance, a one-byte match status and
 * a one-byte source, plus a server angle fixed at construction. It is built from fields, from a
 * 24-byte record, or as an empty no-match default, and package code then adjusts it through
 * setters. The is* methods compare the status or source byte with the constants below. Equality
 * and hashing cover area, distance, rule, x, y, status and server angle, but not source, angle or
 * radius.
 */
package com.norralin.naturelib;

import com.norralin.data.ByteReader;

public final class Position {

    /**
     * Status codes are single ASCII letters stored in mStatus; they must stay distinct because
     * each is* check tests for one of them.
     */
    static final byte OK_MATCH = 'd';
    static final byte BAD_MATCH = 'e';
    static final byte DISCARD_MATCH = 'g';
    static final byte STEP_MATCH = 'l';
    static final byte NO_MATCH = 'j';
    static final byte NO_DATA = 'y';
    static final byte SERVER_BUSY = 'z';
    static final byte RELOCATE_MATCH = 'n';

    /**
     * Source codes stored in mSource; the field constructor leaves mSource at 0, which matches
     * none of them.
     */
    static final byte LOC_SOURCE_STEP = 1;
    static final byte LOC_SOURCE_SERVER_MAG = 2;
    static final byte LOC_SOURCE_SERVER_WIFI = 3;
    static final byte LOC_SOURCE_INIT_POSITION = 4;

    byte mSource;
    int mRule;
    short mArea;
    float mX;
    float mY;
    float mDistance;
    int mAngle;
    int mRadius;
    /**
     * Final, so only the constructors set it; clone passes it on through the field constructor.
     */
    final int mServerAngle;
    private byte mStatus;

    /**
     * Sets only the fields that equals compares; mSource, mAngle and mRadius keep their default of
     * 0.
     */
    Position(float xx, float yy, int rule, short area, float distance, byte status, int serverAngle) {
        setAll(xx, yy, rule, area, distance, status);
        mServerAngle = serverAngle;
    }

    Position(final byte[] data) {
        if (null == data) {
            throw new IllegalArgumentException("can't be null");
        }
        // 24 bytes = int rule 4 + short area 2 + three floats 12 + status 1 + source 1 + a float 4
        // that becomes the int server angle. Angle and radius are not in the record and stay 0.
        if (data.length == 24) {
            int index = 0;
            mRule = ByteReader.readInt(data, index);
            index += 4;
            mArea = ByteReader.readShort(data, index);
            index += 2;
            mX = ByteReader.readFloat(data, index);
            index += 4;
            mY = ByteReader.readFloat(data, index);
            index += 4;
            mDistance = ByteReader.readFloat(data, index);
            index += 4;
            mStatus = data[index++];
            mSource = data[index++];
            // The cast drops the fraction, so a stored 45.9 becomes 45.
            mServerAngle = (int) ByteReader.readFloat(data, index);
        } else {
            // Any other length, including an empty array, is rejected; the message appends the
            // bytes decoded with the platform charset.
            throw new IllegalArgumentException("byte array is not suitable for Position" + new String(data));
        }
    }

    public Position() {
        // Empty default: rule and area are -99, the same value as ShituLocationManager.NO_FLOOR,
        // status is NO_MATCH, and every other value is 0.
        this(0, 0, -99, (short) -99, 0, Position.NO_MATCH, 0);
    }

    private void setAll(float xx, float yy, int rule, short area, float distance, byte status) {
        mX = xx;
        mY = yy;
        mRule = rule;
        mArea = area;
        mDistance = distance;
        mStatus = status;
    }

    final int getRule() {
        return mRule;
    }

    final void setRule(int rule) {
        mRule = rule;
    }

    public final short getArea() {
        return mArea;
    }

    final void setArea(short area) {
        mArea = area;
    }

    public final float getX() {
        return mX;
    }

    final void setX(float xx) {
        mX = xx;
    }

    public final float getY() {
        return mY;
    }

    final void setY(float yy) {
        mY = yy;
    }

    final float getDistance() {
        return mDistance;
    }

    final void setDistance(float distance) {
        this.mDistance = distance;
    }

    final byte getStatus() {
        return mStatus;
    }

    final void setStatus(byte status) {
        this.mStatus = status;
    }

    public final int getRadius() {
        return mRadius;
    }

    final void setRadius(int radius) {
        this.mRadius = radius;
    }

    final void setAngle(int angle) {
        this.mAngle = angle;
    }

    final int getServerAngle() {
        return mServerAngle;
    }

    final boolean isOk() {
        return mStatus == OK_MATCH;
    }

    final boolean isDiscard() {
        return mStatus == DISCARD_MATCH;
    }

    final boolean isStep() {
        return mStatus == STEP_MATCH;
    }

    final boolean isNoMatch() {
        return mStatus == NO_MATCH;
    }

    final boolean isRelocateMatch() {
        return mStatus == RELOCATE_MATCH;
    }

    final boolean noData() {
        return mStatus == NO_DATA;
    }

    final boolean isServerBusy() {
        return mStatus == SERVER_BUSY;
    }

    final void setLocSource(final byte source) {
        mSource = source;
    }

    final byte getLocSource() {
        return mSource;
    }

    /**
     * Each source check reads mSource only; LOC_SOURCE_INIT_POSITION has no check of its own.
     */
    public final boolean isWifiPosition() {
        return mSource == LOC_SOURCE_SERVER_WIFI;
    }

    public final boolean isNaturePosition() {
        return mSource == LOC_SOURCE_SERVER_MAG;
    }

    public final boolean isLocalStepPosition() {
        return mSource == LOC_SOURCE_STEP;
    }

    @Override
    public final boolean equals(Object o) {
        // Two positions that differ only in source, angle or radius compare equal.
        if (o instanceof Position) {
            Position s = (Position) o;
            return s.getArea() == mArea && s.getDistance() == mDistance && s.getRule() == mRule &&
                    s.getX() == mX && s.getY() == mY && s.getStatus() == mStatus && s.mServerAngle == mServerAngle;
        } else {
            return false;
        }
    }

    @Override
    protected final Position clone() {
        // Goes through the field constructor and then copies radius, angle and source, so the copy
        // matches on every field, not just those that equals checks.
        Position pos = new Position(this.mX, this.mY, this.mRule, this.mArea, this.mDistance, this.mStatus, this.mServerAngle);
        pos.mRadius = this.mRadius;
        pos.mAngle = this.mAngle;
        pos.setLocSource(getLocSource());
        return pos;
    }

    final String toDebug() {
        String source;
        // Any other source, including the initial-position source and 0, prints as step.
        if (mSource == LOC_SOURCE_SERVER_WIFI) {
            source = "server_wifi";
        } else if (mSource == LOC_SOURCE_SERVER_MAG) {
            source = "server_nature";
        } else {
            source = "step";
        }

        StringBuffer buffer = new StringBuffer();
        buffer.append("{locSource: \"" + source + "\", rule:" + mRule);
        buffer.append(", area:" + mArea);
        buffer.append(", distance:" + mDistance);
        buffer.append(", radius:" + mRadius);
        buffer.append(", x:" + mX);
        buffer.append(", y:" + mY);
        buffer.append(", serverAngle:" + mServerAngle);
        // The status prints as its numeric byte value, for example 100 for OK_MATCH.
        buffer.append(", status:" + mStatus + "}");
        return buffer.toString();
    }

    @Override
    public final String toString() {
        // Shorter than toDebug: it includes angle, which toDebug leaves out, and omits status,
        // source, radius and distance.
        StringBuilder buffer = new StringBuilder();
        buffer.append("Position: x=").append(mX);
        buffer.append(", y=").append(mY);
        buffer.append(", angle=").append(mAngle);
        buffer.append(", area=").append(mArea);
        return buffer.toString();
    }

    @Override
    public final int hashCode() {
        // 1369 is 37*37. Each field that equals compares is folded in with multiplier 37, and
        // floats enter as their bit patterns.
        int result = 1369 + mArea;
        result = 37 * result + Float.floatToIntBits(mDistance);
        result = 37 * result + mRule;
        result = 37 * result + mServerAngle;
        result = 37 * result + mStatus;
        result = 37 * result + Float.floatToIntBits(mX);
        result = 37 * result + Float.floatToIntBits(mY);
        return result;
    }

}
