/*
 * Stand-in for the Android device's libphoenix_video.so (the MediaPlayer / SoundPool sessions
 * behind cl.mc3d.video.android.PhoenixVideoNativeBridge).
 *
 * This machine has no decoder and no screen for the overlay; each session runs a clock over the
 * real length of a local file instead, read from the file itself: WAV and AIFF (header), MP3
 * (every frame counted) and MP4/M4A/MOV (movie header; a video track gives the picture size).
 * The clock moves at the session's rate while playing; pause, resume, seek and stop act on it.
 * The device's callbacks come from a thread of the session, as they come from Android's looper:
 * ready (duration, video, size), playing, paused, stopped, end of media, and an error for a missing
 * file, a file that is not one of those media, or a source that is not a local file.
 * Each session shows its state, volume, mute, rate and overlay the way a screen would, in
 * $PHOENIX_DEVICE_DIR/video-<pid>-<session>.txt (PHOENIX_DEVICE_DIR defaults to
 * $TMPDIR/phoenix-device, else /tmp/phoenix-device), rewritten after every call that changes them.
 * No frames are decoded: nativeGrabCurrentFrame returns null.
 */
#include <jni.h>
#include <ctype.h>
#include <errno.h>
#include <fcntl.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/mman.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#include "phoenix_device.h"

enum { IDLE, PLAYING, PAUSED, STOPPED, ENDED, FAILED };
static const char *STATE_NAMES[] = { "IDLE", "PLAYING", "PAUSED", "STOPPED", "ENDED", "ERROR" };

enum { EV_READY, EV_PLAYING, EV_PAUSED, EV_STOPPED, EV_END, EV_ERROR };

#define MAX_EVENTS 32

struct event {
    int type;
    double duration;
    int has_video, width, height;
    char message[512];
};

struct media {
    double duration;
    int has_video;
    int width;
    int height;
};

struct session {
    jlong id;
    pthread_t thread;
    pthread_cond_t wake;
    int alive;
    int detached;
    int state;
    int has_media;
    struct media media;
    char source[4096];
    double base;            /* position when the clock last changed */
    double since;           /* monotonic time of that change */
    double rate;
    double volume;
    int mute;
    int overlay_visible;
    int x, y, width, height;
    struct event events[MAX_EVENTS];
    int event_count;
    struct session *next;
};

static JavaVM *vm;
static jclass bridge_class;
static jmethodID on_ready, on_playing, on_paused, on_stopped, on_end, on_error;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct session *sessions;
static struct session *current;     /* the session the calls without an id act on */
static jlong next_id = 1;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved)
{
    JNIEnv *env;
    jclass cls;

    vm = jvm;
    if ((*jvm)->GetEnv(jvm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) {
        return JNI_ERR;
    }
    cls = (*env)->FindClass(env, "cl/mc3d/video/android/PhoenixVideoNativeBridge");
    if (cls == NULL) {
        return JNI_ERR;
    }
    bridge_class = (*env)->NewGlobalRef(env, cls);
    on_ready = (*env)->GetStaticMethodID(env, cls, "notifyReadyFromAndroid", "(JDZII)V");
    on_playing = (*env)->GetStaticMethodID(env, cls, "notifyPlayingFromAndroid", "(J)V");
    on_paused = (*env)->GetStaticMethodID(env, cls, "notifyPausedFromAndroid", "(J)V");
    on_stopped = (*env)->GetStaticMethodID(env, cls, "notifyStoppedFromAndroid", "(J)V");
    on_end = (*env)->GetStaticMethodID(env, cls, "notifyEndOfMediaFromAndroid", "(J)V");
    on_error = (*env)->GetStaticMethodID(env, cls, "notifyErrorFromAndroid", "(JLjava/lang/String;)V");
    if (on_ready == NULL || on_playing == NULL || on_paused == NULL || on_stopped == NULL || on_end == NULL || on_error == NULL) {
        return JNI_ERR;
    }
    return JNI_VERSION_1_6;
}

/* ---- media lengths ---- */

static uint32_t be32(const unsigned char *p)
{
    return ((uint32_t) p[0] << 24) | ((uint32_t) p[1] << 16) | ((uint32_t) p[2] << 8) | p[3];
}

static uint64_t be64(const unsigned char *p)
{
    return ((uint64_t) be32(p) << 32) | be32(p + 4);
}

static uint32_t le32(const unsigned char *p)
{
    return (uint32_t) p[0] | ((uint32_t) p[1] << 8) | ((uint32_t) p[2] << 16) | ((uint32_t) p[3] << 24);
}

static int wav_length(const unsigned char *b, size_t len, struct media *m)
{
    size_t pos = 12;
    uint32_t byte_rate = 0;

    while (pos + 8 <= len) {
        uint32_t size = le32(b + pos + 4);
        size_t left = len - pos - 8;

        if (memcmp(b + pos, "fmt ", 4) == 0 && left >= 16) {
            byte_rate = le32(b + pos + 16);
        } else if (memcmp(b + pos, "data", 4) == 0) {
            /* A streamed WAV may leave the size unset: the data then runs to the end. */
            if (size == 0 || size == 0xFFFFFFFFu || size > left) {
                size = (uint32_t) left;
            }
            if (byte_rate == 0) {
                return 0;
            }
            m->duration = (double) size / byte_rate;
            return 1;
        }
        pos += 8 + (size_t) size + (size & 1);
    }
    return 0;
}

static int aiff_length(const unsigned char *b, size_t len, struct media *m)
{
    size_t pos = 12;

    while (pos + 8 <= len) {
        uint32_t size = be32(b + pos + 4);

        if (memcmp(b + pos, "COMM", 4) == 0 && len - pos - 8 >= 18) {
            const unsigned char *c = b + pos + 8;
            uint32_t frames = be32(c + 2);
            int exponent = ((c[8] & 0x7F) << 8 | c[9]) - 16383;
            double rate = ldexp((double) be64(c + 10), exponent - 63);

            if (rate <= 0) {
                return 0;
            }
            m->duration = frames / rate;
            return 1;
        }
        pos += 8 + (size_t) size + (size & 1);
    }
    return 0;
}

/* Counts every MPEG audio frame after an ID3v2 tag; at least two in a row must be found. */
static int mp3_length(const unsigned char *b, size_t len, struct media *m)
{
    static const int rates[3][3] = { { 44100, 48000, 32000 }, { 22050, 24000, 16000 }, { 11025, 12000, 8000 } };
    static const int kbps[2][3][15] = {
        { { 0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448 },
          { 0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384 },
          { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 } },
        { { 0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256 },
          { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 },
          { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 } } };
    size_t pos = 0;
    double seconds = 0.0;
    long frames = 0;

    if (len >= 10 && memcmp(b, "ID3", 3) == 0) {
        pos = 10 + (((size_t) (b[6] & 0x7F) << 21) | ((size_t) (b[7] & 0x7F) << 14) | ((size_t) (b[8] & 0x7F) << 7) | (b[9] & 0x7F));
        if (b[5] & 0x10) {
            pos += 10;
        }
    }
    while (pos + 4 <= len) {
        const unsigned char *h = b + pos;
        int version, layer, bitrate, rate, padding, samples;
        size_t size;

        if (h[0] != 0xFF || (h[1] & 0xE0) != 0xE0) {
            if (frames > 0 && memcmp(h, "TAG", 3) == 0) {
                break;
            }
            /* Not at a frame: only resynchronise before the first one. */
            if (frames > 0) {
                break;
            }
            pos++;
            continue;
        }
        version = (h[1] >> 3) & 3;      /* 3 = MPEG 1, 2 = MPEG 2, 0 = MPEG 2.5 */
        layer = 4 - ((h[1] >> 1) & 3);  /* 1, 2 or 3 */
        bitrate = (h[2] >> 4) & 15;
        rate = (h[2] >> 2) & 3;
        padding = (h[2] >> 1) & 1;
        if (version == 1 || layer == 4 || bitrate == 0 || bitrate == 15 || rate == 3) {
            if (frames > 0) {
                break;
            }
            pos++;
            continue;
        }
        rate = rates[version == 3 ? 0 : version == 2 ? 1 : 2][rate];
        bitrate = kbps[version == 3 ? 0 : 1][layer - 1][bitrate] * 1000;
        if (layer == 1) {
            size = (size_t) ((12 * bitrate / rate + padding) * 4);
            samples = 384;
        } else if (layer == 3 && version != 3) {
            size = (size_t) (72 * bitrate / rate + padding);
            samples = 576;
        } else {
            size = (size_t) (144 * bitrate / rate + padding);
            samples = 1152;
        }
        if (frames == 0) {
            /* The first frame counts only when the next one follows it. */
            const unsigned char *n = h + size;
            if (pos + size + 2 > len || n[0] != 0xFF || (n[1] & 0xE0) != 0xE0) {
                pos++;
                continue;
            }
        }
        if (pos + size > len) {
            break;
        }
        seconds += (double) samples / rate;
        frames++;
        pos += size;
    }
    if (frames < 2) {
        return 0;
    }
    m->duration = seconds;
    return 1;
}

/* Walks the boxes of an ISO base media file: moov/mvhd for the length, each trak's hdlr and tkhd
 * for a video track and its size. */
static int mp4_boxes(const unsigned char *b, size_t len, struct media *m, int depth, int *found, int *track_video, double *track_w, double *track_h)
{
    size_t pos = 0;

    while (pos + 8 <= len) {
        uint64_t size = be32(b + pos);
        size_t header = 8;
        const unsigned char *type = b + pos + 4;
        const unsigned char *body;
        size_t body_len;

        if (size == 1) {
            if (pos + 16 > len) {
                return 0;
            }
            size = be64(b + pos + 8);
            header = 16;
        } else if (size == 0) {
            size = len - pos;
        }
        if (size < header || size > len - pos) {
            return 0;
        }
        body = b + pos + header;
        body_len = (size_t) size - header;
        if (memcmp(type, "moov", 4) == 0 || memcmp(type, "mdia", 4) == 0) {
            mp4_boxes(body, body_len, m, depth + 1, found, track_video, track_w, track_h);
        } else if (memcmp(type, "trak", 4) == 0) {
            int video = 0;
            double w = 0, h = 0;

            mp4_boxes(body, body_len, m, depth + 1, found, &video, &w, &h);
            if (video && !m->has_video) {
                m->has_video = 1;
                m->width = (int) w;
                m->height = (int) h;
            }
        } else if (memcmp(type, "mvhd", 4) == 0 && body_len >= 20) {
            uint64_t duration;
            uint32_t scale;

            if (body[0] == 1 && body_len >= 32) {
                scale = be32(body + 20);
                duration = be64(body + 24);
            } else {
                scale = be32(body + 12);
                duration = be32(body + 16);
            }
            if (scale > 0) {
                m->duration = (double) duration / scale;
                *found = 1;
            }
        } else if (memcmp(type, "tkhd", 4) == 0 && track_w != NULL) {
            size_t at = body[0] == 1 ? 88 : 76;

            if (body_len >= at + 8) {
                *track_w = be32(body + at) / 65536.0;
                *track_h = be32(body + at + 4) / 65536.0;
            }
        } else if (memcmp(type, "hdlr", 4) == 0 && track_video != NULL && body_len >= 12) {
            *track_video = memcmp(body + 8, "vide", 4) == 0;
        }
        pos += (size_t) size;
    }
    return 1;
}

/* Reads the real length of a local media file; 0 with a message when it cannot. */
static int read_media(const char *path, struct media *m, char *message, size_t message_size)
{
    struct stat st;
    unsigned char *b;
    int fd, ok = 0, found = 0;
    size_t len;

    memset(m, 0, sizeof(*m));
    fd = open(path, O_RDONLY);
    if (fd < 0 || fstat(fd, &st) != 0 || !S_ISREG(st.st_mode)) {
        snprintf(message, message_size, "Media file not found: %s", path);
        if (fd >= 0) {
            close(fd);
        }
        return 0;
    }
    len = (size_t) st.st_size;
    b = len > 0 ? mmap(NULL, len, PROT_READ, MAP_PRIVATE, fd, 0) : MAP_FAILED;
    close(fd);
    if (b == MAP_FAILED) {
        snprintf(message, message_size, "Cannot read media file: %s", path);
        return 0;
    }
    if (len >= 12 && memcmp(b, "RIFF", 4) == 0 && memcmp(b + 8, "WAVE", 4) == 0) {
        ok = wav_length(b, len, m);
    } else if (len >= 12 && memcmp(b, "FORM", 4) == 0 && (memcmp(b + 8, "AIFF", 4) == 0 || memcmp(b + 8, "AIFC", 4) == 0)) {
        ok = aiff_length(b, len, m);
    } else if (len >= 8 && (memcmp(b + 4, "ftyp", 4) == 0 || memcmp(b + 4, "moov", 4) == 0
            || memcmp(b + 4, "mdat", 4) == 0 || memcmp(b + 4, "wide", 4) == 0 || memcmp(b + 4, "free", 4) == 0)) {
        ok = mp4_boxes(b, len, m, 0, &found, NULL, NULL, NULL) && found;
    } else {
        ok = mp3_length(b, len, m);
    }
    munmap(b, len);
    if (!ok) {
        snprintf(message, message_size, "Unsupported or damaged media file: %s", path);
    }
    return ok;
}

/* file:/a, file:///a, file://localhost/a or a plain path; 0 for other schemes. */
static int local_path(const char *source, char *out, size_t size)
{
    const char *p = source;
    char *o;

    if (strncasecmp(p, "file:", 5) == 0) {
        p += 5;
        if (strncmp(p, "//", 2) == 0) {
            p += 2;
            if (strncasecmp(p, "localhost", 9) == 0) {
                p += 9;
            }
        }
    } else {
        const char *colon = strchr(p, ':');
        const char *slash = strchr(p, '/');
        if (colon != NULL && (slash == NULL || colon < slash)) {
            return 0;
        }
        snprintf(out, size, "%s", p);
        return 1;
    }
    for (o = out; *p != '\0' && *p != '?' && *p != '#' && (size_t) (o - out) < size - 1; ) {
        if (p[0] == '%' && isxdigit((unsigned char) p[1]) && isxdigit((unsigned char) p[2])) {
            char hex[3] = { p[1], p[2], '\0' };
            *o++ = (char) strtol(hex, NULL, 16);
            p += 3;
        } else {
            *o++ = *p++;
        }
    }
    *o = '\0';
    return out[0] == '/';
}

/* ---- sessions (lock held) ---- */

static double position(struct session *s)
{
    double p = s->base;

    if (s->state == PLAYING) {
        p += (now_seconds() - s->since) * s->rate;
    }
    if (s->has_media && p > s->media.duration) {
        p = s->media.duration;
    }
    return p < 0 ? 0 : p;
}

static void set_position(struct session *s, double p)
{
    s->base = p;
    s->since = now_seconds();
}

static void post(struct session *s, int type, const char *message)
{
    struct event *e;

    if (s->event_count == MAX_EVENTS) {
        return;
    }
    e = &s->events[s->event_count++];
    memset(e, 0, sizeof(*e));
    e->type = type;
    e->duration = s->media.duration;
    e->has_video = s->media.has_video;
    e->width = s->media.width;
    e->height = s->media.height;
    if (message != NULL) {
        snprintf(e->message, sizeof(e->message), "%s", message);
    }
    /* Delivered on the looper's next turn, after the call that posted it has returned. */
}

static void show(struct session *s)
{
    char name[64], path[4200];
    FILE *f;

    snprintf(name, sizeof(name), "video-%ld-%lld.txt", (long) getpid(), (long long) s->id);
    device_path(path, sizeof(path), name);
    f = fopen(path, "w");
    if (f == NULL) {
        return;
    }
    fprintf(f, "state=%s\nposition=%.3f\nduration=%.3f\nvideo=%d %dx%d\nvolume=%.3f\nmute=%d\nrate=%.3f\noverlay=%d %d,%d %dx%d\nsource=%s\n",
            STATE_NAMES[s->state], position(s), s->has_media ? s->media.duration : -1.0,
            s->media.has_video, s->media.width, s->media.height, s->volume, s->mute, s->rate,
            s->overlay_visible, s->x, s->y, s->width, s->height, s->source);
    fclose(f);
}

static void deliver(JNIEnv *env, jlong id, const struct event *e)
{
    jstring text;

    switch (e->type) {
    case EV_READY:
        (*env)->CallStaticVoidMethod(env, bridge_class, on_ready, id, e->duration, (jboolean) e->has_video, e->width, e->height);
        break;
    case EV_PLAYING:
        (*env)->CallStaticVoidMethod(env, bridge_class, on_playing, id);
        break;
    case EV_PAUSED:
        (*env)->CallStaticVoidMethod(env, bridge_class, on_paused, id);
        break;
    case EV_STOPPED:
        (*env)->CallStaticVoidMethod(env, bridge_class, on_stopped, id);
        break;
    case EV_END:
        (*env)->CallStaticVoidMethod(env, bridge_class, on_end, id);
        break;
    default:
        text = (*env)->NewStringUTF(env, e->message);
        (*env)->CallStaticVoidMethod(env, bridge_class, on_error, id, text);
        (*env)->DeleteLocalRef(env, text);
        break;
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

/* The session's looper: ends the media when the clock reaches its length and delivers events. */
static void *session_loop(void *arg)
{
    struct session *s = arg;
    struct event batch[MAX_EVENTS];
    JNIEnv *env = NULL;
    int count, i, detached;

    if ((*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL) != JNI_OK) {
        return NULL;
    }
    pthread_mutex_lock(&lock);
    while (s->alive || s->event_count > 0) {
        if (s->state == PLAYING && s->has_media && position(s) >= s->media.duration) {
            set_position(s, s->media.duration);
            s->state = ENDED;
            post(s, EV_END, NULL);
            show(s);
        }
        count = s->event_count;
        memcpy(batch, s->events, sizeof(struct event) * (size_t) count);
        s->event_count = 0;
        if (count > 0) {
            pthread_mutex_unlock(&lock);
            for (i = 0; i < count; i++) {
                deliver(env, s->id, &batch[i]);
            }
            pthread_mutex_lock(&lock);
            continue;
        }
        if (s->alive) {
            struct timespec until;

            clock_gettime(CLOCK_REALTIME, &until);
            until.tv_nsec += 10 * 1000000L;
            if (until.tv_nsec >= 1000000000L) {
                until.tv_sec++;
                until.tv_nsec -= 1000000000L;
            }
            pthread_cond_timedwait(&s->wake, &lock, &until);
        }
    }
    detached = s->detached;
    pthread_mutex_unlock(&lock);
    (*vm)->DetachCurrentThread(vm);
    if (detached) {
        pthread_cond_destroy(&s->wake);
        free(s);
    }
    return NULL;
}

static struct session *create_session(void)
{
    struct session *s = calloc(1, sizeof(*s));

    if (s == NULL) {
        return NULL;
    }
    pthread_cond_init(&s->wake, NULL);
    s->id = next_id++;
    s->alive = 1;
    s->rate = 1.0;
    s->volume = 1.0;
    s->overlay_visible = 1;
    if (pthread_create(&s->thread, NULL, session_loop, s) != 0) {
        pthread_cond_destroy(&s->wake);
        free(s);
        return NULL;
    }
    s->next = sessions;
    sessions = s;
    return s;
}

static struct session *find(jlong id)
{
    struct session *s;

    for (s = sessions; s != NULL; s = s->next) {
        if (s->id == id) {
            return s;
        }
    }
    return NULL;
}

static struct session *current_session(void)
{
    if (current == NULL) {
        current = create_session();
    }
    return current;
}

/* Unlinks the session; the caller ends its thread with finish() after unlocking. */
static void unlink_session(struct session *s)
{
    struct session **p;

    for (p = &sessions; *p != NULL; p = &(*p)->next) {
        if (*p == s) {
            *p = s->next;
            break;
        }
    }
    if (current == s) {
        current = NULL;
    }
    s->alive = 0;
    /* Released from one of its own callbacks: the thread frees the session when it ends. */
    s->detached = pthread_equal(pthread_self(), s->thread);
    pthread_cond_signal(&s->wake);
}

static void finish(struct session *s)
{
    if (s->detached) {
        pthread_detach(s->thread);
        return;
    }
    pthread_join(s->thread, NULL);
    pthread_cond_destroy(&s->wake);
    free(s);
}

static void play(struct session *s, JNIEnv *env, jstring source, int with_bounds, int x, int y, int w, int h)
{
    char path[4096], message[4200];
    const char *text;

    if (s == NULL || source == NULL) {
        return;
    }
    text = (*env)->GetStringUTFChars(env, source, NULL);
    snprintf(s->source, sizeof(s->source), "%s", text);
    (*env)->ReleaseStringUTFChars(env, source, text);
    if (with_bounds) {
        s->x = x;
        s->y = y;
        s->width = w;
        s->height = h;
    }
    current = s;
    s->has_media = 0;
    memset(&s->media, 0, sizeof(s->media));
    set_position(s, 0.0);
    if (!local_path(s->source, path, sizeof(path))) {
        snprintf(message, sizeof(message), "Only local media files can be played: %s", s->source);
        s->state = FAILED;
        post(s, EV_ERROR, message);
    } else if (!read_media(path, &s->media, message, sizeof(message))) {
        s->state = FAILED;
        post(s, EV_ERROR, message);
    } else {
        s->has_media = 1;
        post(s, EV_READY, NULL);
        s->state = PLAYING;
        post(s, EV_PLAYING, NULL);
    }
    show(s);
}

static void pause_session(struct session *s)
{
    if (s != NULL && s->state == PLAYING) {
        set_position(s, position(s));
        s->state = PAUSED;
        post(s, EV_PAUSED, NULL);
        show(s);
    }
}

static void resume_session(struct session *s)
{
    if (s == NULL || !s->has_media || s->state == PLAYING) {
        return;
    }
    /* As with Android's MediaPlayer, starting again after the end starts from the beginning. */
    if (s->state == ENDED && s->base >= s->media.duration) {
        set_position(s, 0.0);
    } else {
        set_position(s, s->base);
    }
    s->state = PLAYING;
    post(s, EV_PLAYING, NULL);
    show(s);
}

static void stop_session(struct session *s)
{
    if (s != NULL && s->has_media && s->state != STOPPED) {
        set_position(s, 0.0);
        s->state = STOPPED;
        post(s, EV_STOPPED, NULL);
        show(s);
    }
}

static void seek_session(struct session *s, double seconds)
{
    if (s == NULL || !s->has_media || isnan(seconds)) {
        return;
    }
    if (seconds < 0) {
        seconds = 0;
    }
    if (seconds > s->media.duration) {
        seconds = s->media.duration;
    }
    set_position(s, seconds);
    show(s);
}

/* ---- JNI ---- */

JNIEXPORT jstring JNICALL Java_cl_mc3d_video_android_PhoenixVideoNativeBridge_nativePing(JNIEnv *env, jclass cls)
{
    char text[64];
    int count = 0;
    struct session *s;

    pthread_mutex_lock(&lock);
    for (s = sessions; s != NULL; s = s->next) {
        count++;
    }
    pthread_mutex_unlock(&lock);
    snprintf(text, sizeof(text), "phoenix_video pid=%ld sessions=%d", (long) getpid(), count);
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jlong JNICALL Java_cl_mc3d_video_android_PhoenixVideoNativeBridge_nativeCreateSession(JNIEnv *env, jclass cls)
{
    struct session *s;
    jlong id;

    pthread_mutex_lock(&lock);
    s = create_session();
    id = s != NULL ? s->id : -1;
    pthread_mutex_unlock(&lock);
    return id;
}

JNIEXPORT void JNICALL Java_cl_mc3d_video_android_PhoenixVideoNativeBridge_nativeRelease__(JNIEnv *env, jclass cls)
{
    struct session *s;

    pthread_mutex_lock(&lock);
    while ((s = sessions) != NULL) {
        unlink_session(s);
        pthread_mutex_unlock(&lock);
        finish(s);
        pthread_mutex_lock(&lock);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_cl_mc3d_video_android_PhoenixVideoNativeBridge_nativeRelease__J(JNIEnv *env, jclass cls, jlong id)
{
    struct session *s;

    pthread_mutex_lock(&lock);
    s = find(id);
    if (s != NULL) {
        unlink_session(s);
    }
    pthread_mutex_unlock(&lock);
    if (s != NULL) {
        finish(s);
    }
}

JNIEXPORT void JNICALL Java_cl_mc3d_video_android_PhoenixVideoNativeBridge_nativePlay__Ljava_lang_String_2(JNIEnv *env, jclass cls, jstring path)
{
    pthread_mutex_lock(&lock);
    play(current_session(), env, path, 0, 0, 0, 0, 0);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_cl_mc3d_video_android_PhoenixVideoNativeBridge_nativePlay__Ljava_lang_String_2IIII(JNIEnv *env, jclass cls, jstring path, jint x, jint y, jint w, jint h)
{
    pthread_mutex_lock(&lock);
    play(current_session(), env, path, 1, x, y, w, h);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_cl_mc3d_video_android_PhoenixVideoNativeBridge_nativePlay__JLjava_lang_String_2(JNIEnv *env, jclass cls, jlong id, jstring path)
{
    pthread_mutex_lock(&lock);
    play(find(id), env, path, 0, 0, 0, 0, 0);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_cl_mc3d_video_android_PhoenixVideoNativeBridge_nativePlay__JLjava_lang_String_2IIII(JNIEnv *env, jclass cls, jlong id, jstring path, jint x, jint y, jint w, jint h)
{
    pthread_mutex_lock(&lock);
    play(find(id), env, path, 1, x, y, w, h);
    pthread_mutex_unlock(&lock);
}

/* A clip plays like any audio source; it has no overlay. */
JNIEXPORT void JNICALL Java_cl_mc3d_video_android_PhoenixVideoNativeBridge_nativePlayAudioClip(JNIEnv *env, jclass cls, jlong id, jstring path)
{
    struct session *s;

    pthread_mutex_lock(&lock);
    s = find(id);
    if (s != NULL) {
        s->overlay_visible = 0;
    }
    play(s, env, path, 0, 0, 0, 0, 0);
    pthread_mutex_unlock(&lock);
}

/* An act on the current session, or on the one with this id, under the lock. */
static void locked_act(void (*act)(struct session *), int by_id, jlong id)
{
    pthread_mutex_lock(&lock);
    act(by_id ? find(id) : current);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_cl_mc3d_video_android_PhoenixVideoNativeBridge_nativeStop__(JNIEnv *env, jclass cls)
{
    locked_act(stop_session, 0, 0);
}

JNIEXPORT void JNICALL Java_cl_mc3d_video_android_PhoenixVideoNativeBridge_nativePause__(JNIEnv *env, jclass cls)
{
    locked_act(pause_session, 0, 0);
}

JNIEXPORT void JNICALL Java_cl_mc3d_video_android_PhoenixVideoNativeBridge_nativeResume__(JNIEnv *env, jclass cls)
{
    locked_act(resume_session, 0, 0);
}

JNIEXPORT void JNICALL Java_cl_mc3d_video_android_PhoenixVideoNativeBridge_nativeStop__J(JNIEnv *env, jclass cls, jlong id)
{
    locked_act(stop_session, 1, id);
}

JNIEXPORT void JNICALL Java_cl_mc3d_video_android_PhoenixVideoNativeBridge_nativePause__J(JNIEnv *env, jclass cls, jlong id)
{
    locked_act(pause_session, 1, id);
}

JNIEXPORT void JNICALL Java_cl_mc3d_video_android_PhoenixVideoNativeBridge_nativeResume__J(JNIEnv *env, jclass cls, jlong id)
{
    locked_act(resume_session, 1, id);
}

JNIEXPORT void JNICALL Java_cl_mc3d_video_android_PhoenixVideoNativeBridge_nativeSeek__D(JNIEnv *env, jclass cls, jdouble seconds)
{
    pthread_mutex_lock(&lock);
    seek_session(current, seconds);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_cl_mc3d_video_android_PhoenixVideoNativeBridge_nativeSeek__JD(JNIEnv *env, jclass cls, jlong id, jdouble seconds)
{
    pthread_mutex_lock(&lock);
    seek_session(find(id), seconds);
    pthread_mutex_unlock(&lock);
}

static jdouble current_seconds(struct session *s)
{
    return s != NULL && s->has_media ? position(s) : 0.0;
}

static jdouble duration_seconds(struct session *s)
{
    return s != NULL && s->has_media ? s->media.duration : -1.0;
}

/* A reading of the current session, or of the one with this id, under the lock. */
static jdouble locked_reading(jdouble (*get)(struct session *), int by_id, jlong id)
{
    jdouble value;

    pthread_mutex_lock(&lock);
    value = get(by_id ? find(id) : current);
    pthread_mutex_unlock(&lock);
    return value;
}

JNIEXPORT jdouble JNICALL Java_cl_mc3d_video_android_PhoenixVideoNativeBridge_nativeGetCurrentSeconds__(JNIEnv *env, jclass cls)
{
    return locked_reading(current_seconds, 0, 0);
}

JNIEXPORT jdouble JNICALL Java_cl_mc3d_video_android_PhoenixVideoNativeBridge_nativeGetDurationSeconds__(JNIEnv *env, jclass cls)
{
    return locked_reading(duration_seconds, 0, 0);
}

JNIEXPORT jdouble JNICALL Java_cl_mc3d_video_android_PhoenixVideoNativeBridge_nativeGetCurrentSeconds__J(JNIEnv *env, jclass cls, jlong id)
{
    return locked_reading(current_seconds, 1, id);
}

JNIEXPORT jdouble JNICALL Java_cl_mc3d_video_android_PhoenixVideoNativeBridge_nativeGetDurationSeconds__J(JNIEnv *env, jclass cls, jlong id)
{
    return locked_reading(duration_seconds, 1, id);
}

JNIEXPORT void JNICALL Java_cl_mc3d_video_android_PhoenixVideoNativeBridge_nativeSetVolume(JNIEnv *env, jclass cls, jlong id, jdouble value)
{
    struct session *s;

    pthread_mutex_lock(&lock);
    s = find(id);
    if (s != NULL && !isnan(value)) {
        s->volume = value < 0 ? 0 : value > 1 ? 1 : value;
        show(s);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_cl_mc3d_video_android_PhoenixVideoNativeBridge_nativeSetMute(JNIEnv *env, jclass cls, jlong id, jboolean muted)
{
    struct session *s;

    pthread_mutex_lock(&lock);
    s = find(id);
    if (s != NULL) {
        s->mute = muted ? 1 : 0;
        show(s);
    }
    pthread_mutex_unlock(&lock);
}

/* The clock runs at the new rate from the current position; Android refuses rates <= 0. */
JNIEXPORT void JNICALL Java_cl_mc3d_video_android_PhoenixVideoNativeBridge_nativeSetRate(JNIEnv *env, jclass cls, jlong id, jdouble value)
{
    struct session *s;

    pthread_mutex_lock(&lock);
    s = find(id);
    if (s != NULL && value > 0 && !isinf(value)) {
        set_position(s, position(s));
        s->rate = value;
        show(s);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jbyteArray JNICALL Java_cl_mc3d_video_android_PhoenixVideoNativeBridge_nativeGrabCurrentFrame(JNIEnv *env, jclass cls, jlong id)
{
    return NULL;
}

JNIEXPORT void JNICALL Java_cl_mc3d_video_android_PhoenixVideoNativeBridge_nativeSetVideoOverlayVisible__JZ(JNIEnv *env, jclass cls, jlong id, jboolean visible)
{
    struct session *s;

    pthread_mutex_lock(&lock);
    s = find(id);
    if (s != NULL) {
        s->overlay_visible = visible ? 1 : 0;
        show(s);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_cl_mc3d_video_android_PhoenixVideoNativeBridge_nativeSetVideoOverlayVisible__Z(JNIEnv *env, jclass cls, jboolean visible)
{
    pthread_mutex_lock(&lock);
    if (current != NULL) {
        current->overlay_visible = visible ? 1 : 0;
        show(current);
    }
    pthread_mutex_unlock(&lock);
}
