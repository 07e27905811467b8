/*
 * Stand-in for the Android device's libphoenix_location.so (the location service behind
 * cl.mc3d.location.android.PhoenixLocationNativeBridge).
 *
 * The device's GPS is the file $PHOENIX_DEVICE_DIR/location.txt (PHOENIX_DEVICE_DIR defaults to
 * $TMPDIR/phoenix-device, else /tmp/phoenix-device): "latitude longitude [accuracy [altitude]]"
 * in degrees and metres. Location is supported while that file exists. Permission starts not
 * granted; a request grants it unless the file location-denied exists (the user says no). Each
 * fix is taken by reading the file; tracking re-reads it every minTimeMillis and keeps a new fix
 * only when it moved at least minDistanceMeters (great-circle distance) from the last one.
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
#include <unistd.h>

#include "phoenix_device.h"

struct fix {
    int valid;
    double latitude;
    double longitude;
    double accuracy;
    double altitude;
    int has_accuracy;
    int has_altitude;
    long long time_ms;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t wake = PTHREAD_COND_INITIALIZER;
static struct fix last_fix;
static int permission_granted = 0;
static int tracking = 0;
static long long tracking_interval_ms = 0;
static double tracking_min_distance = 0.0;
static long tracking_updates = 0;
static pthread_t tracking_thread;

/* Reads the GPS file; 0 when there is no fix. */
static int read_fix(struct fix *out)
{
    char path[4096];
    FILE *f;
    int n;

    memset(out, 0, sizeof(*out));
    device_path(path, sizeof(path), "location.txt");
    f = fopen(path, "r");
    if (f == NULL) {
        return 0;
    }
    n = fscanf(f, "%lf %lf %lf %lf", &out->latitude, &out->longitude, &out->accuracy, &out->altitude);
    fclose(f);
    if (n < 2 || out->latitude < -90.0 || out->latitude > 90.0 || out->longitude < -180.0 || out->longitude > 180.0) {
        return 0;
    }
    out->has_accuracy = n >= 3;
    out->has_altitude = n >= 4;
    out->time_ms = now_ms();
    out->valid = 1;
    return 1;
}

/* Haversine distance in metres. */
static double distance_m(const struct fix *a, const struct fix *b)
{
    const double r = 6371008.8;
    double lat1 = a->latitude * M_PI / 180.0;
    double lat2 = b->latitude * M_PI / 180.0;
    double dlat = lat2 - lat1;
    double dlon = (b->longitude - a->longitude) * M_PI / 180.0;
    double h = sin(dlat / 2) * sin(dlat / 2) + cos(lat1) * cos(lat2) * sin(dlon / 2) * sin(dlon / 2);

    return 2.0 * r * asin(sqrt(h));
}

static void *tracking_loop(void *arg)
{
    struct fix fix;

    pthread_mutex_lock(&lock);
    while (tracking) {
        pthread_mutex_unlock(&lock);
        read_fix(&fix);
        pthread_mutex_lock(&lock);
        if (!tracking) {
            break;
        }
        if (fix.valid && permission_granted
                && (!last_fix.valid || distance_m(&last_fix, &fix) >= tracking_min_distance)) {
            last_fix = fix;
            tracking_updates++;
        }
        wait_interval(&wake, &lock, tracking_interval_ms);
    }
    pthread_mutex_unlock(&lock);
    return NULL;
}

JNIEXPORT jboolean JNICALL Java_cl_mc3d_location_android_PhoenixLocationNativeBridge_nativeIsLocationSupported(JNIEnv *env, jclass cls)
{
    return device_file_exists("location.txt") ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_cl_mc3d_location_android_PhoenixLocationNativeBridge_nativeHasLocationPermission(JNIEnv *env, jclass cls)
{
    return locked_flag(&lock, &permission_granted);
}

JNIEXPORT jboolean JNICALL Java_cl_mc3d_location_android_PhoenixLocationNativeBridge_nativeRequestLocationPermission(JNIEnv *env, jclass cls)
{
    jboolean granted;
    int denied = device_file_exists("location-denied");

    pthread_mutex_lock(&lock);
    permission_granted = !denied;
    granted = permission_granted ? JNI_TRUE : JNI_FALSE;
    pthread_mutex_unlock(&lock);
    return granted;
}

JNIEXPORT jstring JNICALL Java_cl_mc3d_location_android_PhoenixLocationNativeBridge_nativeGetLastKnownLocationJson(JNIEnv *env, jclass cls)
{
    char json[512];
    char extra[160] = "";
    struct fix fix;
    int granted;

    pthread_mutex_lock(&lock);
    granted = permission_granted;
    fix = last_fix;
    pthread_mutex_unlock(&lock);
    if (!granted) {
        return NULL;
    }
    if (!fix.valid) {
        /* No fix taken in this process yet: the device's last known one is the current reading. */
        if (!read_fix(&fix)) {
            return NULL;
        }
        pthread_mutex_lock(&lock);
        last_fix = fix;
        pthread_mutex_unlock(&lock);
    }
    if (fix.has_accuracy) {
        snprintf(extra + strlen(extra), sizeof(extra) - strlen(extra), ",\"accuracy\":%.2f", fix.accuracy);
    }
    if (fix.has_altitude) {
        snprintf(extra + strlen(extra), sizeof(extra) - strlen(extra), ",\"altitude\":%.2f", fix.altitude);
    }
    snprintf(json, sizeof(json), "{\"provider\":\"gps\",\"latitude\":%.7f,\"longitude\":%.7f%s,\"time\":%lld}",
            fix.latitude, fix.longitude, extra, fix.time_ms);
    return (*env)->NewStringUTF(env, json);
}

JNIEXPORT jboolean JNICALL Java_cl_mc3d_location_android_PhoenixLocationNativeBridge_nativeRequestSingleLocationUpdate(JNIEnv *env, jclass cls)
{
    struct fix fix;
    jboolean updated = JNI_FALSE;

    if (!read_fix(&fix)) {
        return JNI_FALSE;
    }
    pthread_mutex_lock(&lock);
    if (permission_granted) {
        last_fix = fix;
        updated = JNI_TRUE;
    }
    pthread_mutex_unlock(&lock);
    return updated;
}

JNIEXPORT jboolean JNICALL Java_cl_mc3d_location_android_PhoenixLocationNativeBridge_nativeStartLocationTracking(JNIEnv *env, jclass cls, jlong minTimeMillis, jfloat minDistanceMeters)
{
    jboolean started = JNI_FALSE;

    pthread_mutex_lock(&lock);
    if (permission_granted && device_file_exists("location.txt")) {
        /* A running tracker takes the new parameters, as a new request replaces the old one. */
        tracking_interval_ms = minTimeMillis > 0 ? minTimeMillis : 0;
        if (tracking_interval_ms < 20) {
            tracking_interval_ms = 20;
        }
        tracking_min_distance = minDistanceMeters > 0.0f ? minDistanceMeters : 0.0;
        if (!tracking) {
            tracking_updates = 0;
        }
        started = start_tracking(&tracking, &tracking_thread, &wake, tracking_loop) ? JNI_TRUE : JNI_FALSE;
    }
    pthread_mutex_unlock(&lock);
    return started;
}

JNIEXPORT void JNICALL Java_cl_mc3d_location_android_PhoenixLocationNativeBridge_nativeStopLocationTracking(JNIEnv *env, jclass cls)
{
    stop_tracking(&lock, &wake, &tracking, &tracking_thread);
}

JNIEXPORT jboolean JNICALL Java_cl_mc3d_location_android_PhoenixLocationNativeBridge_nativeIsTracking(JNIEnv *env, jclass cls)
{
    return locked_flag(&lock, &tracking);
}

JNIEXPORT jstring JNICALL Java_cl_mc3d_location_android_PhoenixLocationNativeBridge_nativePing(JNIEnv *env, jclass cls)
{
    char text[128];

    pthread_mutex_lock(&lock);
    snprintf(text, sizeof(text), "phoenix_location pid=%ld tracking=%d updates=%ld", (long) getpid(), tracking, tracking_updates);
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, text);
}
