/*
 * Shared by the stand-ins for the Android device's libphoenix_<x>.so (phoenix_*.c), each of which
 * includes it: the device folder $PHOENIX_DEVICE_DIR (defaults to $TMPDIR/phoenix-device, else
 * /tmp/phoenix-device) that stands for the device's files, the clocks, and the tracking thread of
 * the location and motion stand-ins. Static inline, so every library keeps its own copy.
 */
#ifndef PHOENIX_DEVICE_H
#define PHOENIX_DEVICE_H

#include <jni.h>
#include <limits.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <time.h>

/* name in the device folder; nothing is made. */
static inline void device_dir_path(char *out, size_t size, const char *name)
{
    const char *dir = getenv("PHOENIX_DEVICE_DIR");
    const char *tmp = getenv("TMPDIR");

    if (dir != NULL && dir[0] != '\0') {
        snprintf(out, size, "%s/%s", dir, name);
    } else {
        snprintf(out, size, "%s/phoenix-device/%s", tmp != NULL && tmp[0] != '\0' ? tmp : "/tmp", name);
    }
}

static inline void make_dirs(const char *path)
{
    char buf[PATH_MAX];
    char *p;

    snprintf(buf, sizeof(buf), "%s", path);
    for (p = buf + 1; *p != '\0'; p++) {
        if (*p == '/') {
            *p = '\0';
            mkdir(buf, 0777);
            *p = '/';
        }
    }
    mkdir(buf, 0777);
}

/* name in the device folder, which is made first. */
static inline void device_path(char *out, size_t size, const char *name)
{
    device_dir_path(out, size, "");
    make_dirs(out);
    strncat(out, name, size - strlen(out) - 1);
}

static inline int device_file_exists(const char *name)
{
    char path[4096];
    struct stat st;

    device_path(path, sizeof(path), name);
    return stat(path, &st) == 0;
}

static inline double now_seconds(void)
{
    struct timespec ts;

    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (double) ts.tv_sec + ts.tv_nsec / 1e9;
}

static inline long long now_ms(void)
{
    struct timeval tv;

    gettimeofday(&tv, NULL);
    return (long long) tv.tv_sec * 1000LL + tv.tv_usec / 1000;
}

/* A flag read under its lock. */
static inline jboolean locked_flag(pthread_mutex_t *lock, const int *flag)
{
    jboolean value;

    pthread_mutex_lock(lock);
    value = *flag ? JNI_TRUE : JNI_FALSE;
    pthread_mutex_unlock(lock);
    return value;
}

/* The tracking thread's pause between readings; called with lock held, wake cuts it short. */
static inline void wait_interval(pthread_cond_t *wake, pthread_mutex_t *lock, long long interval_ms)
{
    struct timespec until;

    clock_gettime(CLOCK_REALTIME, &until);
    until.tv_sec += interval_ms / 1000;
    until.tv_nsec += (interval_ms % 1000) * 1000000L;
    if (until.tv_nsec >= 1000000000L) {
        until.tv_sec++;
        until.tv_nsec -= 1000000000L;
    }
    pthread_cond_timedwait(wake, lock, &until);
}

/*
 * Called with the lock held: starts the tracking thread, or wakes the running one to take the new
 * parameters. Returns whether it tracks.
 */
static inline int start_tracking(int *tracking, pthread_t *thread, pthread_cond_t *wake, void *(*loop)(void *))
{
    if (!*tracking) {
        *tracking = 1;
        if (pthread_create(thread, NULL, loop, NULL) != 0) {
            *tracking = 0;
        }
    } else {
        pthread_cond_broadcast(wake);
    }
    return *tracking;
}

static inline void stop_tracking(pthread_mutex_t *lock, pthread_cond_t *wake, int *tracking, pthread_t *thread)
{
    int join;

    pthread_mutex_lock(lock);
    join = *tracking;
    *tracking = 0;
    pthread_cond_broadcast(wake);
    pthread_mutex_unlock(lock);
    if (join) {
        pthread_join(*thread, NULL);
    }
}

#endif
