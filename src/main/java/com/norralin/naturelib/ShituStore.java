package com.norralin.naturelib;

import android.util.SparseArray;

import java.io.Serializable;

public final class ShituStore implements Serializable {

    /**
     * the version id
     */
    private static final long serialVersionUID = -2615831854006378673L;
    private int mId;
    private String mName;
    private Coordinate mCoordinate;
    private int mFloorNum;
    private SparseArray<FloorParams> mAngleAndScales;

    /**
     * The floorNum argument is not used. mFloorNum comes from the entry count of angleAndScale,
     * which must not be null.
     */
    ShituStore(int id, String name, Coordinate coordinate, int floorNum, SparseArray<FloorParams> angleAndScale) {
        setId(id);
        setName(name);
        setCoordinate(coordinate);
        mFloorNum = angleAndScale.size();
        mAngleAndScales = angleAndScale;
    }

    final int getId() {
        return mId;
    }

    final void setId(int id) {
        mId = id;
    }

    public final String getName() {
        return mName;
    }

    public final void setName(String name) {
        mName = name;
    }

    public final Coordinate getCoordinate() {
        return mCoordinate;
    }

    public final void setCoordinate(Coordinate coordinate) {
        mCoordinate = coordinate;
    }

    public final int getFloorNum() {
        return mFloorNum;
    }

    /**
     * Returns the stored array itself, so changes made by callers change this store.
     */
    final SparseArray<FloorParams> getScaleAndAngle() {
        return mAngleAndScales;
    }

    @Override
    public final String toString() {
        return "[" + mName + "," + mId + "," + mCoordinate + "," + mFloorNum + "]";
    }
}
