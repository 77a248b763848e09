/*
 * Decides the key's validity on its own thread, writing the result into the shared
 * ValidationState. It first polls a static getValidStatus method, found by reflection, up to 100
 * times at 200 ms intervals: 2 means valid, 4 invalid, and 3 asks for a separate check. If polling
 * ends without 2 or 4, or reflection fails, it posts the key and signature to the validation URL,
 * and KeyValidateCallback records the answer.
 */
package com.norralin.naturelib;

import android.util.Log;

import com.norralin.http.HttpClient;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

final class KeyValidator extends Thread {
    ValidationState state;

    KeyValidator(ValidationState state) {
        this.state = state;
    }

    public final void run() {

        boolean needValidate = true;
        Class<?> clazz;
        try {
            clazz = Class.forName("com.norralin.core.ShiTuMapSDKInitializer");
            try {
                Method method = clazz.getDeclaredMethod("getValidStatus");
                int count = 0;
                try {
                    // poll the core SDK's validation result; fall back to our own request otherwise
                    while (count++ < 100) {
                        // invoke(null) needs getValidStatus to be static; any value other than 2,
                        // 3 or 4 keeps polling, so about 20 seconds pass before the fallback
                        // request.
                        int status = (int) method.invoke(null);
                        if (status == 2) {
                            needValidate = false;
                            this.state.valid = true;
                            this.state.responded = true;
                            this.state.failed = false;
                            break;
                        } else if (status == 3) {
                            needValidate = true;
                            break;
                        } else if (status == 4) {
                            needValidate = false;
                            this.state.valid = false;
                            this.state.responded = true;
                            this.state.failed = false;
                            break;
                        }
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            // An interrupt is only printed, so polling continues.
                            e.printStackTrace();
                        }
                    }
                } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                    needValidate = true;
                }
            } catch (NoSuchMethodException e) {
                needValidate = true;
            }
        } catch (ClassNotFoundException e1) {
            needValidate = true;
        }

        // Also reached with needValidate true after 100 polls that returned none of 2, 3 or 4.
        if (needValidate) {
            Map<String, String> params = new HashMap<String, String>(3);
            Log.i("SHITUSDK", "sending validate");
            params.put("key", state.mKey);
            params.put("signature", state.mSignature);
            params.put("machinetype", "1");
            HttpClient.post(URLS.validateKeyUrl(), new KeyValidateCallback(this), params);
        }
    }
}
