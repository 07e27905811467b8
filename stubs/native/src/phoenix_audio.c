/*
 * Stand-in for the Android device's libphoenix_audio.so (the OpenSL ES player and recorder behind
 * cl.mc3d.audio.android.PhoenixNativeAudio and its Java Sound lines).
 *
 * This machine has no speaker or microphone; the device folder $PHOENIX_DEVICE_DIR (defaults to
 * $TMPDIR/phoenix-device, else /tmp/phoenix-device) stands for them:
 * - playback: every stream opened is a WAV file audio-out/playback-<pid>-<n>.wav with the stream's
 *   rate and channels, 16-bit little-endian PCM (big-endian input is swapped), its header and length
 *   right after each write; a loaded clip that is played is written to audio-out/clip-<pid>-<n>.wav.
 * - capture: the microphone hears capture.wav (PCM, 8 or 16 bits, looped, converted to the rate
 *   and channels asked for), or a 440 Hz tone at half scale when that file is absent. Samples come
 *   at the real rate, as from a microphone: a read waits until they have been "heard".
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#include "phoenix_device.h"

struct pcm {
    int format;         /* 1 = PCM */
    int channels;
    int rate;
    int bits;
    const unsigned char *data;
    uint32_t data_bytes;
};

struct stream {
    pthread_mutex_t lock;
    int fd;
    int channels;
    int big_endian;
    uint32_t data_bytes;
    int started;
};

struct capture {
    pthread_mutex_t lock;
    int rate;
    int channels;
    int big_endian;
    unsigned char *file;    /* capture.wav, NULL for the tone */
    struct pcm source;
    long long source_frames;
    long long position;     /* frames delivered */
    long long position_at_start;
    double started_at;
    int running;
};

struct clip {
    unsigned char *file;
    struct pcm pcm;
    int loop;
    int playing;
};

static pthread_mutex_t counter_lock = PTHREAD_MUTEX_INITIALIZER;
static int counter = 0;

/* device_path, with the audio-out folder the players write in made as well. */
static void audio_path(char *out, size_t size, const char *name)
{
    device_path(out, size, "audio-out");
    mkdir(out, 0777);
    device_path(out, size, name);
}

static void put_le16(unsigned char *p, unsigned int v)
{
    p[0] = (unsigned char) v;
    p[1] = (unsigned char) (v >> 8);
}

static void put_le32(unsigned char *p, uint32_t v)
{
    p[0] = (unsigned char) v;
    p[1] = (unsigned char) (v >> 8);
    p[2] = (unsigned char) (v >> 16);
    p[3] = (unsigned char) (v >> 24);
}

static uint32_t get_le32(const unsigned char *p)
{
    return (uint32_t) p[0] | ((uint32_t) p[1] << 8) | ((uint32_t) p[2] << 16) | ((uint32_t) p[3] << 24);
}

static unsigned int get_le16(const unsigned char *p)
{
    return (unsigned int) p[0] | ((unsigned int) p[1] << 8);
}

static void wav_header(unsigned char *h, int channels, int rate, int bits, uint32_t data_bytes)
{
    int block = channels * bits / 8;

    memcpy(h, "RIFF", 4);
    put_le32(h + 4, 36 + data_bytes);
    memcpy(h + 8, "WAVEfmt ", 8);
    put_le32(h + 16, 16);
    put_le16(h + 20, 1);
    put_le16(h + 22, (unsigned int) channels);
    put_le32(h + 24, (uint32_t) rate);
    put_le32(h + 28, (uint32_t) (rate * block));
    put_le16(h + 32, (unsigned int) block);
    put_le16(h + 34, (unsigned int) bits);
    memcpy(h + 36, "data", 4);
    put_le32(h + 40, data_bytes);
}

/* Finds the fmt and data chunks of a RIFF/WAVE image; 0 when it is not PCM WAV. */
static int parse_wav(const unsigned char *buf, size_t len, struct pcm *out)
{
    size_t pos = 12;
    int have_fmt = 0;

    memset(out, 0, sizeof(*out));
    if (len < 12 || memcmp(buf, "RIFF", 4) != 0 || memcmp(buf + 8, "WAVE", 4) != 0) {
        return 0;
    }
    while (pos + 8 <= len) {
        uint32_t size = get_le32(buf + pos + 4);
        const unsigned char *body = buf + pos + 8;
        size_t left = len - pos - 8;

        if (memcmp(buf + pos, "fmt ", 4) == 0 && size >= 16 && left >= 16) {
            out->format = (int) get_le16(body);
            out->channels = (int) get_le16(body + 2);
            out->rate = (int) get_le32(body + 4);
            out->bits = (int) get_le16(body + 14);
            /* WAVE_FORMAT_EXTENSIBLE: the sub-format's first two bytes are the format tag. */
            if (out->format == 0xFFFE && size >= 26 && left >= 26) {
                out->format = (int) get_le16(body + 24);
            }
            have_fmt = 1;
        } else if (memcmp(buf + pos, "data", 4) == 0) {
            out->data = body;
            out->data_bytes = size > left ? (uint32_t) left : size;
            break;
        }
        pos += 8 + (size_t) size + (size & 1);
    }
    return have_fmt && out->data != NULL && out->format == 1 && out->channels > 0 && out->rate > 0
            && (out->bits == 8 || out->bits == 16);
}

static unsigned char *read_file(const char *path, size_t *len)
{
    FILE *f = fopen(path, "rb");
    unsigned char *buf;
    long size;

    if (f == NULL) {
        return NULL;
    }
    if (fseek(f, 0, SEEK_END) != 0 || (size = ftell(f)) < 0 || fseek(f, 0, SEEK_SET) != 0) {
        fclose(f);
        return NULL;
    }
    buf = malloc((size_t) size + 1);
    if (buf != NULL && fread(buf, 1, (size_t) size, f) != (size_t) size) {
        free(buf);
        buf = NULL;
    }
    fclose(f);
    *len = (size_t) size;
    return buf;
}

static int next_number(void)
{
    int n;

    pthread_mutex_lock(&counter_lock);
    n = ++counter;
    pthread_mutex_unlock(&counter_lock);
    return n;
}

JNIEXPORT jstring JNICALL Java_cl_mc3d_audio_android_PhoenixNativeAudio_nativePing(JNIEnv *env, jclass cls)
{
    char text[4200];

    audio_path(text, sizeof(text), "audio-out");
    return (*env)->NewStringUTF(env, text);
}

/* ---- clips ---- */

static jlong load_clip(unsigned char *file, size_t len, jboolean loop)
{
    struct clip *c;

    if (file == NULL) {
        return 0;
    }
    c = calloc(1, sizeof(*c));
    if (c == NULL || !parse_wav(file, len, &c->pcm)) {
        fprintf(stderr, "[phoenix_audio] clip is not a PCM WAV\n");
        free(c);
        free(file);
        return 0;
    }
    c->file = file;
    c->loop = loop;
    return (jlong) (intptr_t) c;
}

JNIEXPORT jlong JNICALL Java_cl_mc3d_audio_android_PhoenixNativeAudio_nativeLoadWav(JNIEnv *env, jclass cls, jstring path, jboolean loop)
{
    const char *p;
    size_t len = 0;
    unsigned char *file;

    if (path == NULL) {
        return 0;
    }
    p = (*env)->GetStringUTFChars(env, path, NULL);
    file = read_file(p, &len);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return load_clip(file, len, loop);
}

JNIEXPORT jlong JNICALL Java_cl_mc3d_audio_android_PhoenixNativeAudio_nativeLoadWavBytes(JNIEnv *env, jclass cls, jbyteArray bytes, jboolean loop)
{
    jsize len;
    unsigned char *file;

    if (bytes == NULL) {
        return 0;
    }
    len = (*env)->GetArrayLength(env, bytes);
    file = malloc((size_t) len + 1);
    if (file == NULL) {
        return 0;
    }
    (*env)->GetByteArrayRegion(env, bytes, 0, len, (jbyte *) file);
    return load_clip(file, (size_t) len, loop);
}

/* The speaker plays the clip once through: it lands in audio-out as a WAV of its own. */
JNIEXPORT void JNICALL Java_cl_mc3d_audio_android_PhoenixNativeAudio_nativePlay(JNIEnv *env, jclass cls, jlong id)
{
    struct clip *c = (struct clip *) (intptr_t) id;
    char name[64], path[4200];
    unsigned char header[44];
    FILE *f;

    if (c == NULL) {
        return;
    }
    snprintf(name, sizeof(name), "audio-out/clip-%ld-%d.wav", (long) getpid(), next_number());
    audio_path(path, sizeof(path), name);
    f = fopen(path, "wb");
    if (f == NULL) {
        fprintf(stderr, "[phoenix_audio] cannot write %s: %s\n", path, strerror(errno));
        return;
    }
    wav_header(header, c->pcm.channels, c->pcm.rate, c->pcm.bits, c->pcm.data_bytes);
    fwrite(header, 1, sizeof(header), f);
    fwrite(c->pcm.data, 1, c->pcm.data_bytes, f);
    fclose(f);
    c->playing = c->loop;
}

JNIEXPORT void JNICALL Java_cl_mc3d_audio_android_PhoenixNativeAudio_nativeStop(JNIEnv *env, jclass cls, jlong id)
{
    struct clip *c = (struct clip *) (intptr_t) id;

    if (c != NULL) {
        c->playing = 0;
    }
}

JNIEXPORT void JNICALL Java_cl_mc3d_audio_android_PhoenixNativeAudio_nativeRelease(JNIEnv *env, jclass cls, jlong id)
{
    struct clip *c = (struct clip *) (intptr_t) id;

    if (c != NULL) {
        free(c->file);
        free(c);
    }
}

/* ---- playback streams ---- */

JNIEXPORT jlong JNICALL Java_cl_mc3d_audio_android_PhoenixNativeAudio_nativeStreamOpen(JNIEnv *env, jclass cls, jint sampleRate, jint channelCount, jint sampleSizeInBits, jboolean isSigned, jboolean bigEndian)
{
    struct stream *s;
    char name[64], path[4200];
    unsigned char header[44];

    if (sampleRate <= 0 || (channelCount != 1 && channelCount != 2) || sampleSizeInBits != 16 || !isSigned) {
        return 0;
    }
    s = calloc(1, sizeof(*s));
    if (s == NULL) {
        return 0;
    }
    snprintf(name, sizeof(name), "audio-out/playback-%ld-%d.wav", (long) getpid(), next_number());
    audio_path(path, sizeof(path), name);
    s->fd = open(path, O_WRONLY | O_CREAT | O_TRUNC, 0666);
    wav_header(header, channelCount, sampleRate, 16, 0);
    if (s->fd < 0 || write(s->fd, header, sizeof(header)) != (ssize_t) sizeof(header)) {
        fprintf(stderr, "[phoenix_audio] cannot write %s: %s\n", path, strerror(errno));
        if (s->fd >= 0) {
            close(s->fd);
        }
        free(s);
        return 0;
    }
    pthread_mutex_init(&s->lock, NULL);
    s->channels = channelCount;
    s->big_endian = bigEndian;
    return (jlong) (intptr_t) s;
}

JNIEXPORT void JNICALL Java_cl_mc3d_audio_android_PhoenixNativeAudio_nativeStreamStart(JNIEnv *env, jclass cls, jlong id)
{
    struct stream *s = (struct stream *) (intptr_t) id;

    if (s != NULL) {
        pthread_mutex_lock(&s->lock);
        s->started = 1;
        pthread_mutex_unlock(&s->lock);
    }
}

/* Writes whole frames and returns the bytes taken; the header always tells the data's length. */
JNIEXPORT jint JNICALL Java_cl_mc3d_audio_android_PhoenixNativeAudio_nativeStreamWrite(JNIEnv *env, jclass cls, jlong id, jbyteArray data, jint offset, jint length)
{
    struct stream *s = (struct stream *) (intptr_t) id;
    unsigned char *buf, sizes[4];
    int frame, i;
    jint whole;

    if (s == NULL || data == NULL || offset < 0 || length <= 0 || offset + length > (*env)->GetArrayLength(env, data)) {
        return 0;
    }
    frame = s->channels * 2;
    whole = length - length % frame;
    if (whole == 0) {
        return 0;
    }
    buf = malloc((size_t) whole);
    if (buf == NULL) {
        return 0;
    }
    (*env)->GetByteArrayRegion(env, data, offset, whole, (jbyte *) buf);
    pthread_mutex_lock(&s->lock);
    if (s->big_endian) {
        for (i = 0; i < whole; i += 2) {
            unsigned char t = buf[i];
            buf[i] = buf[i + 1];
            buf[i + 1] = t;
        }
    }
    if (pwrite(s->fd, buf, (size_t) whole, 44 + (off_t) s->data_bytes) != (ssize_t) whole) {
        pthread_mutex_unlock(&s->lock);
        free(buf);
        return 0;
    }
    s->data_bytes += (uint32_t) whole;
    put_le32(sizes, 36 + s->data_bytes);
    pwrite(s->fd, sizes, 4, 4);
    put_le32(sizes, s->data_bytes);
    pwrite(s->fd, sizes, 4, 40);
    pthread_mutex_unlock(&s->lock);
    free(buf);
    return whole;
}

JNIEXPORT void JNICALL Java_cl_mc3d_audio_android_PhoenixNativeAudio_nativeStreamStop(JNIEnv *env, jclass cls, jlong id)
{
    struct stream *s = (struct stream *) (intptr_t) id;

    if (s != NULL) {
        pthread_mutex_lock(&s->lock);
        s->started = 0;
        fdatasync(s->fd);
        pthread_mutex_unlock(&s->lock);
    }
}

JNIEXPORT void JNICALL Java_cl_mc3d_audio_android_PhoenixNativeAudio_nativeStreamRelease(JNIEnv *env, jclass cls, jlong id)
{
    struct stream *s = (struct stream *) (intptr_t) id;

    if (s != NULL) {
        close(s->fd);
        pthread_mutex_destroy(&s->lock);
        free(s);
    }
}

/* ---- capture ---- */

JNIEXPORT jlong JNICALL Java_cl_mc3d_audio_android_PhoenixNativeAudio_nativeCaptureOpen(JNIEnv *env, jclass cls, jint sampleRate, jint channelCount, jint sampleSizeInBits, jboolean isSigned, jboolean bigEndian)
{
    struct capture *c;
    char path[4200];
    size_t len = 0;

    if (sampleRate <= 0 || (channelCount != 1 && channelCount != 2) || sampleSizeInBits != 16 || !isSigned) {
        return 0;
    }
    c = calloc(1, sizeof(*c));
    if (c == NULL) {
        return 0;
    }
    audio_path(path, sizeof(path), "capture.wav");
    c->file = read_file(path, &len);
    if (c->file != NULL) {
        if (!parse_wav(c->file, len, &c->source)
                || (c->source_frames = c->source.data_bytes / (uint32_t) (c->source.channels * c->source.bits / 8)) == 0) {
            fprintf(stderr, "[phoenix_audio] %s is not an 8 or 16-bit PCM WAV with samples\n", path);
            free(c->file);
            free(c);
            return 0;
        }
    }
    pthread_mutex_init(&c->lock, NULL);
    c->rate = sampleRate;
    c->channels = channelCount;
    c->big_endian = bigEndian;
    return (jlong) (intptr_t) c;
}

JNIEXPORT void JNICALL Java_cl_mc3d_audio_android_PhoenixNativeAudio_nativeCaptureStart(JNIEnv *env, jclass cls, jlong id)
{
    struct capture *c = (struct capture *) (intptr_t) id;

    if (c != NULL) {
        pthread_mutex_lock(&c->lock);
        if (!c->running) {
            c->running = 1;
            c->started_at = now_seconds();
            c->position_at_start = c->position;
        }
        pthread_mutex_unlock(&c->lock);
    }
}

/* One sample of the source, channel ch, at the source frame index. */
static int source_sample(const struct capture *c, long long frame, int ch)
{
    const struct pcm *p = &c->source;
    long long index = frame * p->channels + (ch < p->channels ? ch : p->channels - 1);

    if (p->bits == 8) {
        return ((int) p->data[index] - 128) << 8;
    }
    return (int16_t) get_le16(p->data + index * 2);
}

JNIEXPORT jint JNICALL Java_cl_mc3d_audio_android_PhoenixNativeAudio_nativeCaptureRead(JNIEnv *env, jclass cls, jlong id, jbyteArray data, jint offset, jint length)
{
    struct capture *c = (struct capture *) (intptr_t) id;
    unsigned char *buf;
    long long frames, first, heard, f;
    int frame_size, ch;
    double wait;

    if (c == NULL || data == NULL || offset < 0 || length <= 0 || offset + length > (*env)->GetArrayLength(env, data)) {
        return 0;
    }
    pthread_mutex_lock(&c->lock);
    if (!c->running) {
        pthread_mutex_unlock(&c->lock);
        return 0;
    }
    frame_size = c->channels * 2;
    frames = length / frame_size;
    first = c->position;
    c->position += frames;
    heard = c->position_at_start + (long long) ((now_seconds() - c->started_at) * c->rate);
    wait = (double) (c->position - heard) / c->rate;
    pthread_mutex_unlock(&c->lock);
    if (frames == 0) {
        return 0;
    }
    if (wait > 0) {
        struct timespec ts = { (time_t) wait, (long) ((wait - (double) (time_t) wait) * 1e9) };
        nanosleep(&ts, NULL);
    }
    buf = malloc((size_t) (frames * frame_size));
    if (buf == NULL) {
        return 0;
    }
    for (f = 0; f < frames; f++) {
        long long k = first + f;
        for (ch = 0; ch < c->channels; ch++) {
            int v;
            unsigned char *out = buf + f * frame_size + ch * 2;

            if (c->file == NULL) {
                v = (int) lround(16383.0 * sin(2.0 * M_PI * 440.0 * (double) k / c->rate));
            } else {
                long long src = (long long) ((double) k * c->source.rate / c->rate) % c->source_frames;
                if (c->channels == 1 && c->source.channels > 1) {
                    v = (source_sample(c, src, 0) + source_sample(c, src, 1)) / 2;
                } else {
                    v = source_sample(c, src, ch);
                }
            }
            if (c->big_endian) {
                out[0] = (unsigned char) ((v >> 8) & 0xFF);
                out[1] = (unsigned char) (v & 0xFF);
            } else {
                out[0] = (unsigned char) (v & 0xFF);
                out[1] = (unsigned char) ((v >> 8) & 0xFF);
            }
        }
    }
    (*env)->SetByteArrayRegion(env, data, offset, (jsize) (frames * frame_size), (jbyte *) buf);
    free(buf);
    return (jint) (frames * frame_size);
}

JNIEXPORT void JNICALL Java_cl_mc3d_audio_android_PhoenixNativeAudio_nativeCaptureStop(JNIEnv *env, jclass cls, jlong id)
{
    struct capture *c = (struct capture *) (intptr_t) id;

    if (c != NULL) {
        pthread_mutex_lock(&c->lock);
        c->running = 0;
        pthread_mutex_unlock(&c->lock);
    }
}

JNIEXPORT void JNICALL Java_cl_mc3d_audio_android_PhoenixNativeAudio_nativeCaptureRelease(JNIEnv *env, jclass cls, jlong id)
{
    struct capture *c = (struct capture *) (intptr_t) id;

    if (c != NULL) {
        pthread_mutex_destroy(&c->lock);
        free(c->file);
        free(c);
    }
}
