/*
 * Writes the outcome of the key validation request into the validator's shared ValidationState,
 * which getStatusCode later turns into a code.
 */
package com.norralin.naturelib;

import android.util.Log;

import com.norralin.http.ResponseCallback;

import org.json.JSONException;
import org.json.JSONObject;

final class KeyValidateCallback implements ResponseCallback {
    private KeyValidator validator;

    KeyValidateCallback(KeyValidator validator) {
        this.validator = validator;
    }

    @Override
    public final void onResponse(ApiResponse response) {
        if (response.isOk()) {
            JSONObject jobj;
            try {
                jobj = new JSONObject(response.getBody());
                // A missing status key throws JSONException and marks the state failed; the value
                // must be an integer for this cast.
                int status = (int) jobj.get("status");
                if (status == 200) {
                    this.validator.state.valid = true;
                    Log.i("SHITUSDK", "Shitu key validate done!");
                } else if (status == 400) {
                    Log.e("SHITUSDK", "ShituKey validate failed. Please check Your ShiTu Key in AndroidMenifest.xml.");
                }
                // Any parsed status, 400 or otherwise, counts as responded; only 200 also sets
                // valid, so other values yield code 1.
                this.validator.state.responded = true;
            } catch (JSONException e) {
                e.printStackTrace();
                this.validator.state.failed = true;
            }
        } else {
            this.validator.state.failed = true;
        }
    }

    @Override
    public final void onError(Exception e) {
        this.validator.state.failed = true;
    }
}
