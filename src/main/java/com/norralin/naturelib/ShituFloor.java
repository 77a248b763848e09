/*
 * Per-floor settings: floor number, scale and angle offset, with the offset stored negated, so 30
 * becomes -30.
 */
package com.norralin.naturelib;

final class ShituFloor {
	final int floor;
	public final float scale;
	public final int angleOffset;

	public ShituFloor(final int floor, final float scale, final int angleOffset) {
		this.floor = floor;
		this.scale = scale;
		this.angleOffset = -angleOffset;
	}
}
