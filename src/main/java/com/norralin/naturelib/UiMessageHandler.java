/*
 * Turns the what codes posted by NatureLocationCore into listener calls in the order they were
 * posted. It reads the owner's fields, such as statusCode, errorMessage, errorCode,
 * currentPosition and floor, at handling time rather than when a message was posted.
 * EVENT_INITPOSITION carries each new fix: it updates the owner's locStatus, counters,
 * locationEstimate and lastX/lastY, and chooses the radius reported with the fix.
 */
package com.norralin.naturelib;

import android.os.Handler;
import android.os.Message;

/**
 * A handler used to post different events posted by this location manager 
 * to the user interface and deliver them in order.
 * 
 */
final class UiMessageHandler extends Handler {

	private NatureLocationCore owner;
	
	UiMessageHandler(NatureLocationCore owner) {
		this.owner = owner;
	}

	@Override
	public final void handleMessage(Message msg) {
		Position loc;
		switch (msg.what) {
		case NatureLocationCore.EVENT_NODATA:
			if (owner.mListener != null) {
				owner.mListener.onGetStatus(ShituLocationListener.STATUS_RECONNECT_SUCCESS);
			}

			break;
		// EVENT_STOP and EVENT_START posted directly as what codes are ignored; as status codes
		// sent through postStatus they arrive as EVENT_NATURESTATUS.
		case NatureLocationCore.EVENT_STOP:
			break;
		case NatureLocationCore.EVENT_START:
			break;
		case NatureLocationCore.EVENT_NATURESTATUS:
			if (owner.mListener != null && !owner.statusMuted) {
				// Any code except EVENT_START and the first stable and unstable statuses,
				// including EVENT_STOP, reaches onGetStatus.
				if (owner.statusCode != NatureLocationCore.EVENT_START
						&& owner.statusCode != ShituLocationListener.STATUS_FIRST_STABLE
						&& owner.statusCode != ShituLocationListener.STATUS_FIRST_UNSTABLE) {
					owner.mListener.onGetStatus(owner.statusCode);
				}
			}
			break;
		case NatureLocationCore.EVENT_NATUREERROR:
			if (owner.mListener != null)
				owner.mListener.onException(owner.errorMessage, owner.errorCode);
			break;
		case NatureLocationCore.EVENT_INITPOSITION:
			if (owner.currentPosition != null) {
				// Works on a clone, so changes to radius and angle leave currentPosition
				// untouched; the angle is the raw heading.
				loc = owner.currentPosition.clone();
				loc.setRadius(5);
				loc.setAngle((int) owner.heading);
				loc.setLocSource(owner.currentPosition.getLocSource());

				owner.locationEstimate.mArea = owner.currentPosition.getArea();
				float distance = owner.currentPosition.getDistance();
				// A fix with a distance of at least 0.1 marks the owner initialized.
				if (!owner.initialized && distance >= 0.1f) {
					owner.initialized = true;
				}

				owner.locStatus = owner.currentPosition.getStatus();
				switch (owner.currentPosition.getStatus()) {
				case Position.OK_MATCH:
				case Position.STEP_MATCH:
					if (owner.currentPosition.getStatus() == Position.OK_MATCH
							&& owner.currentPosition.getLocSource() == Position.LOC_SOURCE_SERVER_MAG) {
						owner.lastX = -1;
						owner.lastY = -1;
					}

					owner.fixCount++;
					// Only an ok server magnetic fix after initialization moves locationEstimate
					// and restarts the 3.5 s wait that onStatus applies under OK_MATCH.
					if (owner.currentPosition.isOk()
							&& owner.currentPosition.getLocSource() == Position.LOC_SOURCE_SERVER_MAG
							&& owner.initialized) {
						owner.locationEstimate.mX = loc.mX;
						owner.locationEstimate.mY = loc.mY;
						owner.lastLocationTime = System.currentTimeMillis();
					}
					// Before initialization, odd fixes after the first only set radius 30 and are
					// not sent.
					if (owner.fixCount == 1 && owner.mListener != null) {
						loc.mRadius = 40;
						owner.locationEstimate.mRadius = 40;
						owner.mListener.onGetLocation(loc);
						owner.mListener.onGetStatus(ShituLocationListener.STATUS_START_LOCATE);
					} else if (!owner.initialized && owner.fixCount % 2 == 1
							&& owner.mListener != null) {
						loc.mRadius = 30;
						owner.locationEstimate.mRadius = 30;

					}
					if (owner.initialized) {
						owner.stableCount++;
						owner.trackingActive = true;
					}

					// The radius shrinks with stableCount: 1 and 2 give 30 with status 200, 3 and
					// 4 give 20, 5 gives 15, and 6 gives 10. After that, OK_MATCH gives 5 and
					// STEP_MATCH gives 10, but only while motionState is 200.
					if (owner.stableCount <= 6 && owner.stableCount > 0
							&& owner.mListener != null) {
						if (owner.stableCount == 1 || owner.stableCount == 2) {
							loc.mRadius = 30;
							owner.locationEstimate.mRadius = 30;
							owner.mListener.onGetStatus(ShituLocationListener.STATUS_FIRST_RELIABLE_LOCATE);
						} else if (owner.stableCount == 3
								|| owner.stableCount == 4) {
							loc.mRadius = 20;
							owner.locationEstimate.mRadius = 20;
						} else if (owner.stableCount == 5) {
							loc.mRadius = 15;
							owner.locationEstimate.mRadius = 15;
						} else if (owner.stableCount == 6) {
							loc.mRadius = 10;
							owner.locationEstimate.mRadius = 10;
						}
						owner.mListener.onGetLocation(loc);
					} else if (owner.stableCount > 6
							&& owner.motionState == 200
							&& owner.mListener != null) {
						loc.mRadius = 5;
						if (owner.locStatus == Position.OK_MATCH) {
							owner.locationEstimate.mRadius = 5;
							loc.mRadius = 5;
						} else if (owner.locStatus == Position.STEP_MATCH) {
							owner.locationEstimate.mRadius = 10;
							loc.mRadius = 10;
						}
						owner.mListener.onGetLocation(loc);
					}
					break;
				// Failed matches stop tracking and reset the estimate's radius to 5 without
				// notifying the listener.
				case Position.BAD_MATCH:
				case Position.DISCARD_MATCH:
				case Position.NO_MATCH:
				case Position.RELOCATE_MATCH:
					owner.trackingActive = false;
					loc.mRadius = 5;
					owner.locationEstimate.mRadius = 5;
					break;
				default:
					break;
				}
			}
			break;
		case NatureLocationCore.EVENT_SWITCHFLOOR:
			if (owner.mListener != null) {
				owner.mListener.onSwitchFloor(owner.floor);
			}
			break;
		default:
			break;
		}
	}
}
