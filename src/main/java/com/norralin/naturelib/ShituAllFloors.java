/*
 * SparseArray of ShituFloor keyed by each entry's floor number. The one-argument append stores a
 * floor under its own number and replaces any entry that already has that key.
 */
package com.norralin.naturelib;

import android.util.SparseArray;

public final class  ShituAllFloors extends SparseArray<ShituFloor>{

	public ShituAllFloors(){
		super();
	}

	public ShituAllFloors(final int capacity){
		super(capacity);
	}

	public final void append(final ShituFloor floorConfig) {
		super.append(floorConfig.floor, floorConfig);
	}

	/**
	 * Builds the ShituFloor from floor, scale and angleOffset, then stores it through append.
	 */
	public final void appendFloor(final int floor, final int width, final int length, final float scale, final int angleOffset) {
		append(new ShituFloor(floor, scale, angleOffset));
	}
}
