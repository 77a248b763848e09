/*
 * The native library "nature": server settings, tuning values and the packers that turn the
 * SDK's packets into bytes. Every number is written big-endian; the layouts are the ones the
 * positioning server reads (see the README).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define DEFAULT_HOST "localhost"
#define DEFAULT_PORT 20016
#define DEFAULT_HTTP_PORT 20080
#define HEADER_SIZE 74
#define WIFI_ENTRY_SIZE 12

/* Reads an environment setting, falling back to its default when unset or empty. */
static const char *setting(const char *name, const char *fallback) {
    const char *value = getenv(name);
    return (value != NULL && value[0] != '\0') ? value : fallback;
}

static int setting_int(const char *name, int fallback) {
    const char *value = setting(name, NULL);
    return value != NULL ? atoi(value) : fallback;
}

static jstring url(JNIEnv *env, const char *path) {
    char text[512];
    snprintf(text, sizeof text, "http://%s:%d/%s", setting("NATURE_HOST", DEFAULT_HOST),
             setting_int("NATURE_HTTP_PORT", DEFAULT_HTTP_PORT), path);
    return (*env)->NewStringUTF(env, text);
}

/* A bounded big-endian writer over a local copy of a Java byte array. */
typedef struct {
    jbyte *data;
    jsize size;
    jsize pos;
} writer;

static void put_byte(writer *w, jbyte value) {
    if (w->pos < w->size) {
        w->data[w->pos] = value;
    }
    w->pos++;
}

static void put_int(writer *w, jint value) {
    unsigned int bits = (unsigned int) value;
    put_byte(w, (jbyte) (bits >> 24));
    put_byte(w, (jbyte) (bits >> 16));
    put_byte(w, (jbyte) (bits >> 8));
    put_byte(w, (jbyte) bits);
}

static void put_short(writer *w, jshort value) {
    put_byte(w, (jbyte) ((unsigned short) value >> 8));
    put_byte(w, (jbyte) value);
}

static void put_float(writer *w, jfloat value) {
    jint bits;
    memcpy(&bits, &value, sizeof bits);
    put_int(w, bits);
}

/* Writes a string's characters into a field of the given width, cut or padded with zeros. */
static void put_text(JNIEnv *env, writer *w, jstring text, int width) {
    const char *chars = text != NULL ? (*env)->GetStringUTFChars(env, text, NULL) : NULL;
    int i = 0;
    for (; chars != NULL && chars[i] != '\0' && i < width; i++) {
        put_byte(w, (unsigned char) chars[i] < 0x80 ? chars[i] : '?');
    }
    for (; i < width; i++) {
        put_byte(w, 0);
    }
    if (chars != NULL) {
        (*env)->ReleaseStringUTFChars(env, text, chars);
    }
}

/* Writes the first count floats of a Java float array; missing entries are written as 0. */
static void put_floats(JNIEnv *env, writer *w, jfloatArray array, jint count) {
    jsize length = array != NULL ? (*env)->GetArrayLength(env, array) : 0;
    jfloat *values = array != NULL ? (*env)->GetFloatArrayElements(env, array, NULL) : NULL;
    for (jint i = 0; i < count; i++) {
        put_float(w, i < length ? values[i] : 0.0f);
    }
    if (values != NULL) {
        (*env)->ReleaseFloatArrayElements(env, array, values, JNI_ABORT);
    }
}

static void put_bytes(JNIEnv *env, writer *w, jbyteArray array) {
    jsize length = (*env)->GetArrayLength(env, array);
    jbyte *values = (*env)->GetByteArrayElements(env, array, NULL);
    for (jsize i = 0; i < length; i++) {
        put_byte(w, values[i]);
    }
    (*env)->ReleaseByteArrayElements(env, array, values, JNI_ABORT);
}

static int open_writer(JNIEnv *env, writer *w, jbyteArray array) {
    w->size = (*env)->GetArrayLength(env, array);
    w->pos = 0;
    w->data = calloc(w->size > 0 ? w->size : 1, 1);
    return w->data != NULL;
}

static void close_writer(JNIEnv *env, writer *w, jbyteArray array) {
    (*env)->SetByteArrayRegion(env, array, 0, w->size, w->data);
    free(w->data);
}

static jobject object_field(JNIEnv *env, jobject obj, const char *name, const char *type) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    return (*env)->GetObjectField(env, obj, (*env)->GetFieldID(env, cls, name, type));
}

static jint int_field(JNIEnv *env, jobject obj, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    return (*env)->GetIntField(env, obj, (*env)->GetFieldID(env, cls, name, "I"));
}

static jfloat float_field(JNIEnv *env, jobject obj, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    return (*env)->GetFloatField(env, obj, (*env)->GetFieldID(env, cls, name, "F"));
}

/* ShituLocationParameters */

JNIEXPORT jstring JNICALL Java_com_norralin_naturelib_ShituLocationParameters_host(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, setting("NATURE_HOST", DEFAULT_HOST));
}

JNIEXPORT jint JNICALL Java_com_norralin_naturelib_ShituLocationParameters_port(JNIEnv *env, jclass cls) {
    return setting_int("NATURE_PORT", DEFAULT_PORT);
}

/* Sensor sampling period in microseconds. */
JNIEXPORT jint JNICALL Java_com_norralin_naturelib_ShituLocationParameters_lbnSTm(JNIEnv *env, jclass cls) {
    return 20000;
}

/* Step interval, in samples. */
JNIEXPORT jint JNICALL Java_com_norralin_naturelib_ShituLocationParameters_lbnSItl(JNIEnv *env, jclass cls) {
    return 5;
}

/* Maximum sample window. */
JNIEXPORT jint JNICALL Java_com_norralin_naturelib_ShituLocationParameters_lbnMxClWd(JNIEnv *env, jclass cls) {
    return 100;
}

/* Minimum sample window. */
JNIEXPORT jint JNICALL Java_com_norralin_naturelib_ShituLocationParameters_lbnMnClWd(JNIEnv *env, jclass cls) {
    return 20;
}

/* Milliseconds without a step before the walker counts as stopped. */
JNIEXPORT jint JNICALL Java_com_norralin_naturelib_ShituLocationParameters_lbnWlkItl(JNIEnv *env, jclass cls) {
    return 3000;
}

/* URLS */

JNIEXPORT jstring JNICALL Java_com_norralin_naturelib_URLS_validateKeyUrl(JNIEnv *env, jclass cls) {
    return url(env, "validate");
}

JNIEXPORT jstring JNICALL Java_com_norralin_naturelib_URLS_fetchStoreDataUrl(JNIEnv *env, jclass cls) {
    return url(env, "stores");
}

/* InterleaveDataProcessor: 12 bytes per scan result, BSSID (6), level (int), frequency (short). */

static int hex_value(char c) {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    return -1;
}

static void put_bssid(JNIEnv *env, writer *w, jstring bssid) {
    const char *chars = bssid != NULL ? (*env)->GetStringUTFChars(env, bssid, NULL) : NULL;
    int written = 0;
    for (int i = 0; chars != NULL && chars[i] != '\0' && chars[i + 1] != '\0' && written < 6; i++) {
        int high = hex_value(chars[i]);
        int low = hex_value(chars[i + 1]);
        if (high >= 0 && low >= 0) {
            put_byte(w, (jbyte) (high << 4 | low));
            written++;
            i++;
        }
    }
    for (; written < 6; written++) {
        put_byte(w, 0);
    }
    if (chars != NULL) {
        (*env)->ReleaseStringUTFChars(env, bssid, chars);
    }
}

JNIEXPORT void JNICALL Java_com_norralin_naturelib_InterleaveDataProcessor_toBytes(JNIEnv *env, jobject self, jint size) {
    jobjectArray results = object_field(env, self, "mScanResults", "[Landroid/net/wifi/ScanResult;");
    jbyteArray target = object_field(env, self, "mProcessResult", "[B");
    if ((*env)->ExceptionCheck(env) || results == NULL || target == NULL) {
        return;
    }
    writer w;
    if (!open_writer(env, &w, target)) {
        return;
    }
    (*env)->GetByteArrayRegion(env, target, 0, w.size, w.data);
    jsize count = (*env)->GetArrayLength(env, results);
    for (jint i = 0; i < size && i < count; i++) {
        jobject result = (*env)->GetObjectArrayElement(env, results, i);
        if (result == NULL) {
            continue;
        }
        w.pos = i * WIFI_ENTRY_SIZE;
        put_bssid(env, &w, object_field(env, result, "BSSID", "Ljava/lang/String;"));
        put_int(&w, int_field(env, result, "level"));
        put_short(&w, (jshort) int_field(env, result, "frequency"));
        (*env)->DeleteLocalRef(env, result);
        if ((*env)->ExceptionCheck(env)) {
            break;
        }
    }
    close_writer(env, &w, target);
}

/* PositionHeader: the 74-byte request header. */

JNIEXPORT void JNICALL Java_com_norralin_naturelib_PositionHeader_bundle(JNIEnv *env, jobject self, jbyteArray array) {
    jclass cls = (*env)->GetObjectClass(env, self);
    writer w;
    if (!open_writer(env, &w, array)) {
        return;
    }
    put_int(&w, HEADER_SIZE - 4);
    put_int(&w, int_field(env, self, "mStoreId"));
    put_float(&w, float_field(env, self, "mInitX"));
    put_float(&w, float_field(env, self, "mInitY"));
    put_short(&w, (*env)->GetShortField(env, self, (*env)->GetFieldID(env, cls, "mArea", "S")));
    put_byte(&w, (*env)->GetByteField(env, self, (*env)->GetFieldID(env, cls, "mLocValue", "B")));
    put_int(&w, int_field(env, self, "mOSCode"));
    put_text(env, &w, object_field(env, self, "mMacString", "Ljava/lang/String;"), 17);
    put_text(env, &w, object_field(env, self, "mDeviceModel", "Ljava/lang/String;"), 34);
    if (!(*env)->ExceptionCheck(env)) {
        close_writer(env, &w, array);
    } else {
        free(w.data);
    }
}

/* ShituSocketDataBundle: the data request. */

JNIEXPORT void JNICALL Java_com_norralin_naturelib_ShituSocketDataBundle_bundle(JNIEnv *env, jobject self, jbyteArray array, jboolean hasWifi, jboolean hasIBeacon) {
    static const char *const sensorArrays[] = {"mMxArray", "mMyArray", "mMzArray", "mAzimuthArray", "mPitchArray", "mRollArray"};
    jint n = int_field(env, self, "mSensorDataSize");
    jfloatArray light = object_field(env, self, "mLightData", "[F");
    jbyteArray wifi = object_field(env, self, "mWifiData", "[B");
    jbyteArray beacon = object_field(env, self, "mIBeaconData", "[B");
    if ((*env)->ExceptionCheck(env)) {
        return;
    }
    jint lightCount = (light != NULL && (*env)->GetArrayLength(env, light) > 0) ? n : 0;
    writer w;
    if (!open_writer(env, &w, array)) {
        return;
    }
    put_int(&w, w.size - 4);
    put_int(&w, n);
    put_int(&w, lightCount);
    put_float(&w, float_field(env, self, "mPressure"));
    put_float(&w, float_field(env, self, "mStepX"));
    put_float(&w, float_field(env, self, "mStepY"));
    put_float(&w, float_field(env, self, "mPureStepX"));
    put_float(&w, float_field(env, self, "mPureStepY"));
    put_int(&w, int_field(env, self, "mWifiNum"));
    put_int(&w, wifi != NULL ? (*env)->GetArrayLength(env, wifi) : 0);
    put_int(&w, int_field(env, self, "mIBeaconNum"));
    for (int i = 0; i < 6; i++) {
        put_floats(env, &w, object_field(env, self, sensorArrays[i], "[F"), n);
    }
    put_floats(env, &w, light, lightCount);
    if (hasWifi && wifi != NULL) {
        put_bytes(env, &w, wifi);
    }
    if (hasIBeacon && beacon != NULL) {
        put_bytes(env, &w, beacon);
    }
    if (!(*env)->ExceptionCheck(env)) {
        close_writer(env, &w, array);
    } else {
        free(w.data);
    }
}
