/*
 * Stand-in for the Android device's libphoenix_motion.so (the sensors behind
 * cl.mc3d.motion.android.PhoenixMotionNativeBridge).
 *
 * The device's sensors are the file $PHOENIX_DEVICE_DIR/motion.txt (PHOENIX_DEVICE_DIR defaults to
 * $TMPDIR/phoenix-device, else /tmp/phoenix-device): "ax ay az [gx gy gz [mx my mz]]", the
 * accelerometer in m/s^2, the gyroscope in rad/s and the magnetic field in uT, in device axes. A
 * sensor is present when its three values are in the file; the rotation vector is fused from the
 * accelerometer and the magnetic field, as Android does, so it needs both. Motion sensors need no
 * runtime permission on Android; the file motion-denied makes the stand-in refuse it. Each reading
 * is taken by reading the file; tracking re-reads it every intervalMillis.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <time.h>

#include "phoenix_device.h"

struct reading {
    int count;          /* values read: 3, 6 or 9 */
    double v[9];
    long long time_ms;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t wake = PTHREAD_COND_INITIALIZER;
static struct reading last;
static int tracking = 0;
static long long interval_ms = 0;
static pthread_t tracking_thread;

/* Reads the sensor file; returns the number of values (0, 3, 6 or 9). */
static int read_sensors(struct reading *out)
{
    char path[4096];
    FILE *f;
    int n = 0;

    memset(out, 0, sizeof(*out));
    device_path(path, sizeof(path), "motion.txt");
    f = fopen(path, "r");
    if (f == NULL) {
        return 0;
    }
    while (n < 9 && fscanf(f, "%lf", &out->v[n]) == 1) {
        n++;
    }
    fclose(f);
    out->count = n - n % 3;
    out->time_ms = now_ms();
    return out->count;
}

static int sensor_count(void)
{
    struct reading r;

    return read_sensors(&r);
}

static void *tracking_loop(void *arg)
{
    struct reading r;

    pthread_mutex_lock(&lock);
    while (tracking) {
        pthread_mutex_unlock(&lock);
        read_sensors(&r);
        pthread_mutex_lock(&lock);
        if (!tracking) {
            break;
        }
        if (r.count >= 3) {
            last = r;
        }
        wait_interval(&wake, &lock, interval_ms);
    }
    pthread_mutex_unlock(&lock);
    return NULL;
}

/*
 * Orientation the way SensorManager.getRotationMatrix and getOrientation compute it. Without a
 * magnetic field only pitch and roll are known. Returns 0 when the device is in free fall or the
 * field is parallel to gravity.
 */
static int orientation(const struct reading *r, double *azimuth, double *pitch, double *roll)
{
    double ax = r->v[0], ay = r->v[1], az = r->v[2];
    double norm_a = sqrt(ax * ax + ay * ay + az * az);

    if (norm_a < 0.1) {
        return 0;
    }
    ax /= norm_a;
    ay /= norm_a;
    az /= norm_a;
    /* + 0.0 turns a negative zero into zero */
    *pitch = asin(-ay) + 0.0;
    *roll = atan2(-ax, az) + 0.0;
    if (r->count >= 9) {
        double ex = r->v[6], ey = r->v[7], ez = r->v[8];
        double hx = ey * az - ez * ay;
        double hy = ez * ax - ex * az;
        double hz = ex * ay - ey * ax;
        double norm_h = sqrt(hx * hx + hy * hy + hz * hz);
        double my;

        if (norm_h < 0.1) {
            return 0;
        }
        hy /= norm_h;
        hx /= norm_h;
        hz /= norm_h;
        my = az * hx - ax * hz;
        *azimuth = atan2(hy, my) + 0.0;
        return 2;
    }
    return 1;
}

JNIEXPORT jboolean JNICALL Java_cl_mc3d_motion_android_PhoenixMotionNativeBridge_nativeIsMotionSupported(JNIEnv *env, jclass cls)
{
    return sensor_count() >= 3 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_cl_mc3d_motion_android_PhoenixMotionNativeBridge_nativeIsAccelerometerSupported(JNIEnv *env, jclass cls)
{
    return sensor_count() >= 3 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_cl_mc3d_motion_android_PhoenixMotionNativeBridge_nativeIsGyroscopeSupported(JNIEnv *env, jclass cls)
{
    return sensor_count() >= 6 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_cl_mc3d_motion_android_PhoenixMotionNativeBridge_nativeIsCompassSupported(JNIEnv *env, jclass cls)
{
    return sensor_count() >= 9 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_cl_mc3d_motion_android_PhoenixMotionNativeBridge_nativeIsRotationVectorSupported(JNIEnv *env, jclass cls)
{
    return sensor_count() >= 9 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_cl_mc3d_motion_android_PhoenixMotionNativeBridge_nativeHasMotionPermission(JNIEnv *env, jclass cls)
{
    return device_file_exists("motion-denied") ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_cl_mc3d_motion_android_PhoenixMotionNativeBridge_nativeRequestMotionPermission(JNIEnv *env, jclass cls)
{
    return device_file_exists("motion-denied") ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT jstring JNICALL Java_cl_mc3d_motion_android_PhoenixMotionNativeBridge_nativeGetLastKnownMotionJson(JNIEnv *env, jclass cls)
{
    char json[1024];
    size_t len;
    struct reading r;
    double azimuth = 0.0, pitch = 0.0, roll = 0.0;
    int oriented, is_tracking;
    long long interval;

    if (device_file_exists("motion-denied")) {
        return NULL;
    }
    pthread_mutex_lock(&lock);
    r = last;
    is_tracking = tracking;
    interval = interval_ms;
    pthread_mutex_unlock(&lock);
    if (r.count < 3) {
        /* Nothing sampled in this process yet: the sensors' current values are the last known. */
        if (read_sensors(&r) < 3) {
            return NULL;
        }
        pthread_mutex_lock(&lock);
        last = r;
        pthread_mutex_unlock(&lock);
    }
    len = (size_t) snprintf(json, sizeof(json), "{\"accelerometer\":[%.4f,%.4f,%.4f]", r.v[0], r.v[1], r.v[2]);
    if (r.count >= 6) {
        len += (size_t) snprintf(json + len, sizeof(json) - len, ",\"gyroscope\":[%.4f,%.4f,%.4f]", r.v[3], r.v[4], r.v[5]);
    }
    if (r.count >= 9) {
        len += (size_t) snprintf(json + len, sizeof(json) - len, ",\"magneticField\":[%.4f,%.4f,%.4f]", r.v[6], r.v[7], r.v[8]);
    }
    oriented = orientation(&r, &azimuth, &pitch, &roll);
    if (oriented == 2) {
        len += (size_t) snprintf(json + len, sizeof(json) - len, ",\"azimuth\":%.4f", azimuth);
    }
    if (oriented >= 1) {
        len += (size_t) snprintf(json + len, sizeof(json) - len, ",\"pitch\":%.4f,\"roll\":%.4f", pitch, roll);
    }
    if (is_tracking) {
        len += (size_t) snprintf(json + len, sizeof(json) - len, ",\"intervalMillis\":%lld", interval);
    }
    snprintf(json + len, sizeof(json) - len, ",\"tracking\":%s,\"time\":%lld}", is_tracking ? "true" : "false", r.time_ms);
    return (*env)->NewStringUTF(env, json);
}

JNIEXPORT jboolean JNICALL Java_cl_mc3d_motion_android_PhoenixMotionNativeBridge_nativeRequestSingleMotionUpdate(JNIEnv *env, jclass cls)
{
    struct reading r;

    if (device_file_exists("motion-denied") || read_sensors(&r) < 3) {
        return JNI_FALSE;
    }
    pthread_mutex_lock(&lock);
    last = r;
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_cl_mc3d_motion_android_PhoenixMotionNativeBridge_nativeStartMotionTracking(JNIEnv *env, jclass cls, jlong intervalMillis)
{
    jboolean started = JNI_FALSE;

    if (device_file_exists("motion-denied") || sensor_count() < 3 || intervalMillis <= 0) {
        return JNI_FALSE;
    }
    pthread_mutex_lock(&lock);
    interval_ms = intervalMillis;
    started = start_tracking(&tracking, &tracking_thread, &wake, tracking_loop) ? JNI_TRUE : JNI_FALSE;
    pthread_mutex_unlock(&lock);
    return started;
}

JNIEXPORT void JNICALL Java_cl_mc3d_motion_android_PhoenixMotionNativeBridge_nativeStopMotionTracking(JNIEnv *env, jclass cls)
{
    stop_tracking(&lock, &wake, &tracking, &tracking_thread);
}

JNIEXPORT jboolean JNICALL Java_cl_mc3d_motion_android_PhoenixMotionNativeBridge_nativeIsMotionTracking(JNIEnv *env, jclass cls)
{
    return locked_flag(&lock, &tracking);
}

JNIEXPORT jboolean JNICALL Java_cl_mc3d_motion_android_PhoenixMotionNativeBridge_nativeNativePing(JNIEnv *env, jclass cls)
{
    return JNI_TRUE;
}
