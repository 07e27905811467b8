/*
 * Stand-in for the Android device's libphoenix_browser.so (the browser / mail app that
 * cl.mc3d.browser.android.PhoenixNativeBrowserBridge hands URIs to).
 *
 * Android opens a URI when an app handles its scheme. This stand-in handles http and https (with a
 * host), file (an existing local file) and mailto, and "opens" each such URI by appending it, one
 * per line, to $PHOENIX_DEVICE_DIR/browser.log (PHOENIX_DEVICE_DIR defaults to
 * $TMPDIR/phoenix-device, else /tmp/phoenix-device). Any other URI is refused (false).
 */
#include <jni.h>
#include <ctype.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>

#include "phoenix_device.h"

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* Decodes %XX escapes in place. */
static void percent_decode(char *s)
{
    char *out = s;

    while (*s != '\0') {
        if (s[0] == '%' && isxdigit((unsigned char) s[1]) && isxdigit((unsigned char) s[2])) {
            char hex[3] = { s[1], s[2], '\0' };
            *out++ = (char) strtol(hex, NULL, 16);
            s += 3;
        } else {
            *out++ = *s++;
        }
    }
    *out = '\0';
}

/* True when some app on the device would take this URI. */
static int can_open(const char *uri)
{
    const char *colon = strchr(uri, ':');
    size_t scheme_len;
    const char *p;

    if (colon == NULL || colon == uri || !isalpha((unsigned char) uri[0])) {
        return 0;
    }
    for (p = uri; p < colon; p++) {
        if (!isalnum((unsigned char) *p) && *p != '+' && *p != '-' && *p != '.') {
            return 0;
        }
    }
    scheme_len = (size_t) (colon - uri);
    if ((scheme_len == 4 && strncasecmp(uri, "http", 4) == 0)
            || (scheme_len == 5 && strncasecmp(uri, "https", 5) == 0)) {
        return strncmp(colon + 1, "//", 2) == 0 && colon[3] != '\0' && colon[3] != '/';
    }
    if (scheme_len == 6 && strncasecmp(uri, "mailto", 6) == 0) {
        return 1;
    }
    if (scheme_len == 4 && strncasecmp(uri, "file", 4) == 0) {
        char path[4096];
        const char *rest = colon + 1;
        struct stat st;

        /* file:///a, file://localhost/a and file:/a name the same local file. */
        if (strncmp(rest, "//", 2) == 0) {
            rest += 2;
            if (strncasecmp(rest, "localhost", 9) == 0) {
                rest += 9;
            }
        }
        if (rest[0] != '/') {
            return 0;
        }
        snprintf(path, sizeof(path), "%s", rest);
        path[strcspn(path, "?#")] = '\0';
        percent_decode(path);
        return stat(path, &st) == 0;
    }
    return 0;
}

JNIEXPORT jboolean JNICALL Java_cl_mc3d_browser_android_PhoenixNativeBrowserBridge_nativeIsAvailable(JNIEnv *env, jclass cls)
{
    char path[4096];
    FILE *f;

    device_path(path, sizeof(path), "browser.log");
    f = fopen(path, "a");
    if (f == NULL) {
        return JNI_FALSE;
    }
    fclose(f);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_cl_mc3d_browser_android_PhoenixNativeBrowserBridge_nativeOpenUrl(JNIEnv *env, jclass cls, jstring url)
{
    const char *uri;
    char path[4096];
    FILE *f;
    jboolean opened = JNI_FALSE;

    if (url == NULL) {
        return JNI_FALSE;
    }
    uri = (*env)->GetStringUTFChars(env, url, NULL);
    if (uri == NULL) {
        return JNI_FALSE;
    }
    if (can_open(uri) && strchr(uri, '\n') == NULL) {
        pthread_mutex_lock(&lock);
        device_path(path, sizeof(path), "browser.log");
        f = fopen(path, "a");
        if (f != NULL) {
            fprintf(f, "%s\n", uri);
            opened = fclose(f) == 0 ? JNI_TRUE : JNI_FALSE;
        }
        pthread_mutex_unlock(&lock);
    }
    (*env)->ReleaseStringUTFChars(env, url, uri);
    return opened;
}
