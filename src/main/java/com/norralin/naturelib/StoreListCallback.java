/*
 * Parses the store-list HTTP response into ShituStore objects and hands them to the listener held
 * by the shared ShituStoreDatas. The listener is read at each use and may be null, in which case
 * results and failures are dropped. An HTTP failure, an auth value other than OK, malformed or
 * incomplete JSON and a transport error each end in onFailed; a good response ends in onGetDatas
 * with an unmodifiable list.
 */
package com.norralin.naturelib;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.norralin.http.ResponseCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StoreListCallback implements ResponseCallback {
    private ShituStoreDatas datas;

    StoreListCallback(ShituStoreDatas datas) {
        this.datas = datas;
    }

    @Override
    public final void onResponse(ApiResponse response) {
        try {
            // A non-OK HTTP response is reported to the listener as a failure.
            if (!response.isOk()) {
                if (this.datas.mListener != null) {
                    this.datas.mListener.onFailed(new IllegalStateException("Server Error"));
                }
                return;
            }
            JSONObject jsonObject = new JSONObject(response.getBody());
            // A missing auth key throws JSONException and is reported as Server Error(501); any
            // value but OK in any letter case, such as FAIL, is reported as a wrong key.
            String auth = jsonObject.getString("auth");
            if (auth.equalsIgnoreCase("OK")) {
                JSONArray json = jsonObject.getJSONArray("json");
                // Only the listener sees this list.
                List<ShituStore> stores = new ArrayList<>(json.length());
                for (int i = 0; i < json.length(); i++) {
                    jsonObject = json.getJSONObject(i);
                    int storeId = jsonObject.getInt("mall_id");
                    // Coordinates are tagged as Baidu coordinates exactly as received; no
                    // conversion happens here.
                    Coordinate coordinate = new Coordinate(jsonObject.getDouble("lat"), jsonObject
                            .getDouble("lng"), Coordinate.BAIDU);
                    String name = jsonObject.getString("name");
                    int floorCount = 0;
                    SparseArray<FloorParams> floors = new SparseArray<>(0);
                    // "floors" is optional. Without it the store gets floorCount 0 and no floors.
                    if (jsonObject.has("floors")) {
                        JSONArray jsonFloors = jsonObject.getJSONArray("floors");
                        floorCount = jsonFloors.length();
                        // Floors are keyed by their floor number, so duplicate numbers overwrite:
                        // two entries for floor 1 give floorCount 2 but one stored floor.
                        floors = new SparseArray<>(floorCount);
                        for (int index = 0; index < jsonFloors.length(); index++) {
                            JSONObject obj = jsonFloors.getJSONObject(index);
                            FloorParams param = new FloorParams();
                            param.floorAngle = obj.getInt("floor_angle");
                            param.scale = (float) obj.getDouble("scale");
                            floors.put(obj.getInt("floor"), param);
                        }
                    }
                    stores.add(new ShituStore(storeId, name, coordinate, floorCount, floors));
                }
                if (this.datas.mListener != null) {
                    this.datas.mListener.onGetDatas(Collections.unmodifiableList(stores));
                }
            } else {
                if (this.datas.mListener == null) {
                    return;
                }
                this.datas.mListener.onFailed(new IllegalStateException("the key is wrong, please check it."));
            }
        } catch (JSONException e) {
            if (this.datas.mListener != null) {
                this.datas.mListener.onFailed(new IllegalStateException("Server Error(501)"));
            }
        }
    }

    @Override
    public final void onError(Exception e) {
        if (this.datas.mListener != null) {
            this.datas.mListener.onFailed(e);
        }
    }
}
