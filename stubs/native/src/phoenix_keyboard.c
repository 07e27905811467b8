/*
 * Stand-in for the Android device's libphoenix_keyboard.so (the soft keyboard behind
 * cl.mc3d.input.android.PhoenixNativeKeyboard).
 *
 * The device's soft keyboard is a visible/hidden state. This stand-in keeps that state and shows it
 * the way a screen would: the file $PHOENIX_DEVICE_DIR/keyboard.txt holds "visible" or "hidden"
 * after every change (PHOENIX_DEVICE_DIR defaults to $TMPDIR/phoenix-device, else
 * /tmp/phoenix-device). The keyboard starts hidden.
 */
#include <jni.h>
#include <errno.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#include "phoenix_device.h"

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int visible = 0;

/* Called with lock held. */
static void set_visible(int value)
{
    char path[4096];
    FILE *f;

    visible = value;
    device_path(path, sizeof(path), "keyboard.txt");
    f = fopen(path, "w");
    if (f == NULL) {
        fprintf(stderr, "[phoenix_keyboard] cannot write %s: %s\n", path, strerror(errno));
        return;
    }
    fprintf(f, "%s\n", visible ? "visible" : "hidden");
    fclose(f);
}

JNIEXPORT void JNICALL Java_cl_mc3d_input_android_PhoenixNativeKeyboard_nativeShowKeyboard(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    set_visible(1);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_cl_mc3d_input_android_PhoenixNativeKeyboard_nativeHideKeyboard(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    set_visible(0);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_cl_mc3d_input_android_PhoenixNativeKeyboard_nativeToggleKeyboard(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    set_visible(!visible);
    pthread_mutex_unlock(&lock);
}
