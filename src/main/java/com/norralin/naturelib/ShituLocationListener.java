/*
 * Callback contract for location clients. Positions arrive through onGetLocation, numeric codes
 * through onGetStatus and onException, and heading and floor changes through onGetAngle and
 * onSwitchFloor.
 */
package com.norralin.naturelib;

public interface ShituLocationListener {

    /**
     * Error codes, numbered 11 to 18, with no value shared with the status codes below.
     */
    public static final int ERROR_LACKOF_KEY_SENSORS = 11;
    public static final int ERROR_LACKOF_NORMAL_SENSORS = 12;
    public static final int ERROR_FAILED_CONNECTING_TO_SERVER = 13;
    public static final int ERROR_FAILED_TO_GET_POSITION = 14;
    public static final int ERROR_NO_DATAS = 15;
    public static final int ERROR_ENABLE_SENSOR_FAILED = 16;
    public static final int ERROR_NOT_IN_BUILDING = 17;
    public static final int ERROR_SERVER_BUSY = 18;

    /**
     * Status codes; none of them overlaps an error code, so a single int identifies its group.
     */
    public static final int STATUS_FIRST_RELIABLE_LOCATE = 200;
    public static final int STATUS_UNRELIABLE_ACCURACY = 302;
    public static final int STATUS_MEDIUM_ACCURACY = 303;
    public static final int STATUS_START_LOCATE = 400;
    public static final int STATUS_RELOCATE_STARTWALK = 401;
    public static final int STATUS_RELOCATE_TURNAROUND = 402;
    public static final int STATUS_FAILED_TO_GETLOCATION_MANYTIMES = 1003;
    public static final int STATUS_FIRST_STABLE = 2001;
    public static final int STATUS_FIRST_UNSTABLE = 2002;
    public static final int STATUS_RECONNECT_SUCCESS = 5004;

    public void onGetLocation(final Position nPos);

    public void onGetStatus(int id);

    public void onGetAngle(int angle);

    public void onSwitchFloor(int floorId);

    public void onException(final String message, final int code);
}
