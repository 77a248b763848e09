/*
 * Serializable record of a store: id, name, coordinate, floor count and per-floor FloorParams
 * keyed by floor. The floor map is written and read by writeObject and readObject after the
 * default fields, so both must keep the same order.
 */
package com.norralin.naturelib;

import android.util.SparseArray;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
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
    /**
     * SparseArray is not Serializable, so writeObject and readObject carry it as floor and params
     * pairs.
     */
    private transient SparseArray<FloorParams> mAngleAndScales;

    ShituStore(int id, String name, Coordinate coordinate, int floorNum, SparseArray<FloorParams> angleAndScale) {
        setId(id);
        setName(name);
        setCoordinate(coordinate);
        // The floor count is the number of entries in angleAndScale, which must not be null.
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

    final SparseArray<FloorParams> getScaleAndAngle() {
        return mAngleAndScales;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // Writes the count, then key and value pairs in index order; floors {1: a, 3: b} give 2,
        // 1, a, 3, b. Each FloorParams must be Serializable or writeObject throws
        // NotSerializableException.
        out.defaultWriteObject();
        out.writeInt(mAngleAndScales.size());
        for (int i = 0; i < mAngleAndScales.size(); i++) {
            out.writeInt(mAngleAndScales.keyAt(i));
            out.writeObject(mAngleAndScales.valueAt(i));
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        int size = in.readInt();
        // size is only a capacity hint; a repeated key on read keeps the later value.
        mAngleAndScales = new SparseArray<>(size);
        for (int i = 0; i < size; i++) {
            mAngleAndScales.put(in.readInt(), (FloorParams) in.readObject());
        }
    }

    @Override
    public final String toString() {
        // Prints as [name,id,coordinate,floorNum].
        return "[" + mName + "," + mId + "," + mCoordinate + "," + mFloorNum + "]";
    }
}
