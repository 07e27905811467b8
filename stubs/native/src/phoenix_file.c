/*
 * Stand-in for the Android device's libphoenix_file.so (the system file picker behind
 * cl.mc3d.file.android.PhoenixNativeFileBridge).
 *
 * The user's answer to the picker is the first line of $PHOENIX_DEVICE_DIR/pick.txt
 * (PHOENIX_DEVICE_DIR defaults to $TMPDIR/phoenix-device, else /tmp/phoenix-device); no file, or
 * an empty file, means the user cancelled.
 * - open file: the line names a local file; it is copied into the import folder (under its own
 *   name, "-1", "-2"... added when taken) and the copy's path is returned.
 * - open directory: the line names a local directory; its tree is copied into the import folder
 *   the same way and the copy's path is returned.
 * - save file: the last part of the line is the name the user typed (an empty line keeps the
 *   suggested name); the path in the export folder is returned, the caller writes it.
 * Like the device's picker, it never returns a content:// Uri.
 */
#include <jni.h>
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#include "phoenix_device.h"

/* The user's answer; 0 when the pick was cancelled. */
static int read_pick(char *out, size_t size, int allow_empty)
{
    char path[PATH_MAX];
    FILE *f;

    device_dir_path(path, sizeof(path), "pick.txt");
    f = fopen(path, "r");
    if (f == NULL) {
        return 0;
    }
    if (fgets(out, (int) size, f) == NULL) {
        out[0] = '\0';
        fclose(f);
        return 0;
    }
    fclose(f);
    out[strcspn(out, "\r\n")] = '\0';
    return out[0] != '\0' || allow_empty;
}

/* Last part of a path, trailing slashes dropped. */
static void base_name(char *out, size_t size, const char *path)
{
    const char *slash;
    size_t len;

    snprintf(out, size, "%s", path);
    len = strlen(out);
    while (len > 1 && out[len - 1] == '/') {
        out[--len] = '\0';
    }
    slash = strrchr(out, '/');
    if (slash != NULL && slash[1] != '\0') {
        memmove(out, slash + 1, strlen(slash + 1) + 1);
    }
}

/* dir/name, or dir/base-N.ext when taken. */
static void unique_path(char *out, size_t size, const char *dir, const char *name)
{
    char base[NAME_MAX + 1];
    const char *dot = strrchr(name, '.');
    const char *ext = "";
    struct stat st;
    int i;

    snprintf(out, size, "%s/%s", dir, name);
    if (lstat(out, &st) != 0) {
        return;
    }
    snprintf(base, sizeof(base), "%s", name);
    if (dot != NULL && dot != name && dot[1] != '\0') {
        base[dot - name] = '\0';
        ext = dot;
    }
    for (i = 1; i < 100000; i++) {
        snprintf(out, size, "%s/%s-%d%s", dir, base, i, ext);
        if (lstat(out, &st) != 0) {
            return;
        }
    }
}

static int copy_file(const char *from, const char *to)
{
    char buf[65536];
    ssize_t n;
    int in, out, ok = 1;

    in = open(from, O_RDONLY);
    if (in < 0) {
        return 0;
    }
    out = open(to, O_WRONLY | O_CREAT | O_EXCL, 0666);
    if (out < 0) {
        close(in);
        return 0;
    }
    while ((n = read(in, buf, sizeof(buf))) > 0) {
        if (write(out, buf, (size_t) n) != n) {
            ok = 0;
            break;
        }
    }
    if (n < 0) {
        ok = 0;
    }
    close(in);
    if (close(out) != 0) {
        ok = 0;
    }
    if (!ok) {
        unlink(to);
    }
    return ok;
}

static int copy_tree(const char *from, const char *to)
{
    DIR *dir;
    struct dirent *entry;
    struct stat st;
    char src[PATH_MAX], dst[PATH_MAX];
    int ok = 1;

    if (mkdir(to, 0777) != 0) {
        return 0;
    }
    dir = opendir(from);
    if (dir == NULL) {
        return 0;
    }
    while (ok && (entry = readdir(dir)) != NULL) {
        if (strcmp(entry->d_name, ".") == 0 || strcmp(entry->d_name, "..") == 0) {
            continue;
        }
        snprintf(src, sizeof(src), "%s/%s", from, entry->d_name);
        snprintf(dst, sizeof(dst), "%s/%s", to, entry->d_name);
        if (stat(src, &st) != 0) {
            continue;
        }
        if (S_ISDIR(st.st_mode)) {
            ok = copy_tree(src, dst);
        } else if (S_ISREG(st.st_mode)) {
            ok = copy_file(src, dst);
        }
    }
    closedir(dir);
    return ok;
}

static void folder_or_default(char *out, size_t size, JNIEnv *env, jstring folder, const char *fallback)
{
    const char *text = folder != NULL ? (*env)->GetStringUTFChars(env, folder, NULL) : NULL;

    if (text != NULL && text[0] != '\0') {
        snprintf(out, size, "%s", text);
    } else {
        device_dir_path(out, size, fallback);
    }
    if (text != NULL) {
        (*env)->ReleaseStringUTFChars(env, folder, text);
    }
    make_dirs(out);
}

/* Copies the picked file or directory into the import folder; NULL on cancel or failure. */
static jstring import_pick(JNIEnv *env, jstring importDir, int want_directory)
{
    char picked[PATH_MAX], folder[PATH_MAX], target[PATH_MAX], name[NAME_MAX + 1];
    struct stat st;
    int ok;

    if (!read_pick(picked, sizeof(picked), 0)) {
        return NULL;
    }
    if (stat(picked, &st) != 0 || (want_directory ? !S_ISDIR(st.st_mode) : !S_ISREG(st.st_mode))) {
        fprintf(stderr, "[phoenix_file] picked %s is not a %s\n", picked, want_directory ? "directory" : "file");
        return NULL;
    }
    folder_or_default(folder, sizeof(folder), env, importDir, "imports");
    base_name(name, sizeof(name), picked);
    unique_path(target, sizeof(target), folder, name);
    ok = want_directory ? copy_tree(picked, target) : copy_file(picked, target);
    if (!ok) {
        fprintf(stderr, "[phoenix_file] cannot copy %s to %s: %s\n", picked, target, strerror(errno));
        return NULL;
    }
    return (*env)->NewStringUTF(env, target);
}

JNIEXPORT jboolean JNICALL Java_cl_mc3d_file_android_PhoenixNativeFileBridge_nativeIsAvailable(JNIEnv *env, jclass cls)
{
    char dir[PATH_MAX];
    struct stat st;

    /* The picker is there when the device folder is. */
    device_dir_path(dir, sizeof(dir), "");
    make_dirs(dir);
    return stat(dir, &st) == 0 && S_ISDIR(st.st_mode) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_cl_mc3d_file_android_PhoenixNativeFileBridge_nativeOpenFile(JNIEnv *env, jclass cls, jstring title, jstring mimeTypes, jstring importDir)
{
    return import_pick(env, importDir, 0);
}

JNIEXPORT jstring JNICALL Java_cl_mc3d_file_android_PhoenixNativeFileBridge_nativeOpenDirectory(JNIEnv *env, jclass cls, jstring title, jstring importDir)
{
    return import_pick(env, importDir, 1);
}

JNIEXPORT jstring JNICALL Java_cl_mc3d_file_android_PhoenixNativeFileBridge_nativeSaveFile(JNIEnv *env, jclass cls, jstring title, jstring suggestedName, jstring mimeType, jstring exportDir)
{
    char typed[PATH_MAX], folder[PATH_MAX], target[PATH_MAX], name[NAME_MAX + 1];
    const char *suggested;

    if (!read_pick(typed, sizeof(typed), 1)) {
        return NULL;
    }
    if (typed[0] != '\0') {
        base_name(name, sizeof(name), typed);
    } else {
        suggested = suggestedName != NULL ? (*env)->GetStringUTFChars(env, suggestedName, NULL) : NULL;
        base_name(name, sizeof(name), suggested != NULL ? suggested : "");
        if (suggested != NULL) {
            (*env)->ReleaseStringUTFChars(env, suggestedName, suggested);
        }
    }
    if (name[0] == '\0' || strcmp(name, ".") == 0 || strcmp(name, "..") == 0 || strchr(name, '/') != NULL) {
        return NULL;
    }
    folder_or_default(folder, sizeof(folder), env, exportDir, "exports");
    snprintf(target, sizeof(target), "%s/%s", folder, name);
    return (*env)->NewStringUTF(env, target);
}
