/*
 * Stand-in for the maker's native capture and encoder libraries (screen capture, encoder, RTMP
 * push), which are device code and not rebuilt here. It implements every native method of
 * com.rd.sc.base.utils.NativeUtil and keeps their state, so that the Java side runs as on a
 * device: sizes and rates are computed, frames fed are counted, and a recording to a file writes
 * a short header (size, rate, fps, frames) in place of encoded video. Frames for an rtmp: or
 * rtsp: address are dropped.
 */
#include <jni.h>
#include <dirent.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) JNICALL Java_com_rd_sc_base_utils_NativeUtil_##name

/* Encoder states, as feedVideoData reports them. */
enum { ENC_IDLE = 0, ENC_RUNNING = 1, ENC_STOPPED = 3 };

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t stopped = PTHREAD_COND_INITIALIZER;

static int size_index = -1, width, height, rate, pix_fmt = 1, fps;
static int buffer_bytes;
static char *shared_buffer;
static int capturing, capture_mode;
static int enc_state = ENC_IDLE, stop_asked, paused;
static long frames;
static int last_error;

/* Short side and bit rate of RecSdkConfig's definitions: low, normal, high. */
static const int short_sides[] = { 480, 720, 1080 };
static const int bit_rates[] = { 800000, 1500000, 3000000 };

static int even(double v) { return ((int) (v + 0.5)) & ~1; }

JNIEXPORT jboolean FN(initEglContext)(JNIEnv *env, jclass cls, jint w, jint h) { return JNI_TRUE; }

JNIEXPORT jboolean FN(connectService)(JNIEnv *env, jclass cls) { return JNI_TRUE; }

JNIEXPORT void FN(disconnectService)(JNIEnv *env, jclass cls) {}

JNIEXPORT jboolean FN(waitingVideoStart)(JNIEnv *env, jclass cls) { return JNI_TRUE; }

JNIEXPORT jint FN(getWidth)(JNIEnv *env, jclass cls) { return width; }

JNIEXPORT jint FN(getHeight)(JNIEnv *env, jclass cls) { return height; }

JNIEXPORT jint FN(getSize)(JNIEnv *env, jclass cls) { return size_index; }

JNIEXPORT jint FN(getRate)(JNIEnv *env, jclass cls) { return rate; }

JNIEXPORT jint FN(getPixFmt)(JNIEnv *env, jclass cls) { return pix_fmt; }

/* The short side becomes the definition's, the aspect of w x h (720 x 1280 when unknown) kept. */
JNIEXPORT jboolean FN(setSize)(JNIEnv *env, jclass cls, jint size, jint w, jint h, jint compress)
{
    if (size < 0 || size > 2)
        return JNI_FALSE;
    if (w <= 0 || h <= 0) {
        w = 720;
        h = 1280;
    }
    double scale = (double) short_sides[size] / (w < h ? w : h);
    size_index = size;
    width = even(w * scale);
    height = even(h * scale);
    rate = bit_rates[size];
    return JNI_TRUE;
}

JNIEXPORT jboolean FN(setFps)(JNIEnv *env, jclass cls, jint value)
{
    if (value <= 0)
        return JNI_FALSE;
    fps = value;
    return JNI_TRUE;
}

JNIEXPORT jboolean FN(setTexture)(JNIEnv *env, jclass cls, jobject texture) { return texture != NULL; }

JNIEXPORT jboolean FN(setGLConsumer)(JNIEnv *env, jclass cls, jobject texture) { return texture != NULL; }

/* One RGBA frame of the size set, shared with the capture process on a device. */
JNIEXPORT jboolean FN(genSharedBuffer)(JNIEnv *env, jclass cls)
{
    if (width <= 0 || height <= 0)
        return JNI_FALSE;
    free(shared_buffer);
    shared_buffer = calloc((size_t) width * height, 4);
    return shared_buffer != NULL;
}

JNIEXPORT jboolean FN(genVideoBuffer)(JNIEnv *env, jclass cls, jint bytes, jint bit_rate,
                                      jint format, jint frame_rate)
{
    if (bytes <= 0 || bit_rate <= 0 || format <= 0 || frame_rate <= 0)
        return JNI_FALSE;
    pthread_mutex_lock(&lock);
    /* A new recording's buffer: the state a finished one left is cleared. */
    if (enc_state != ENC_RUNNING) {
        enc_state = ENC_IDLE;
        stop_asked = 0;
    }
    pthread_mutex_unlock(&lock);
    buffer_bytes = bytes;
    rate = bit_rate;
    pix_fmt = format;
    fps = frame_rate;
    return JNI_TRUE;
}

JNIEXPORT jboolean FN(startVideoCapture)(JNIEnv *env, jclass cls, jint mode)
{
    pthread_mutex_lock(&lock);
    capturing = 1;
    capture_mode = mode;
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT void FN(stopVideoCapture)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    capturing = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint FN(feedVideoData)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    int state = stop_asked ? ENC_STOPPED : enc_state;
    if (state == ENC_RUNNING && !paused)
        frames++;
    pthread_mutex_unlock(&lock);
    return state;
}

/* Runs on the caller's thread until stopEncoder; 0 on success. */
JNIEXPORT jint FN(startEncoder)(JNIEnv *env, jclass cls, jint rotation, jint enc_mode, jint vflip,
                                jboolean rec_audio, jboolean hw, jstring address)
{
    if (address == NULL) {
        last_error = -1;
        return -1;
    }
    const char *path = (*env)->GetStringUTFChars(env, address, NULL);
    int live = strncmp(path, "rtmp:", 5) == 0 || strncmp(path, "rtsp:", 5) == 0;
    FILE *out = live ? NULL : fopen(path, "wb");
    (*env)->ReleaseStringUTFChars(env, address, path);
    if (!live && out == NULL) {
        last_error = -2;
        return -2;
    }

    pthread_mutex_lock(&lock);
    if (enc_state == ENC_RUNNING) {
        pthread_mutex_unlock(&lock);
        if (out)
            fclose(out);
        last_error = -3;
        return -3;
    }
    enc_state = ENC_RUNNING;
    stop_asked = 0;
    paused = 0;
    frames = 0;
    last_error = 0;
    while (!stop_asked)
        pthread_cond_wait(&stopped, &lock);
    enc_state = ENC_STOPPED;
    long fed = frames;
    pthread_mutex_unlock(&lock);

    if (out) {
        fprintf(out, "RDREC %dx%d rate=%d fps=%d rotation=%d frames=%ld\n",
                width, height, rate, fps, rotation, fed);
        fclose(out);
    }
    return 0;
}

JNIEXPORT void FN(stopEncoder)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    stop_asked = 1;
    pthread_cond_broadcast(&stopped);
    pthread_mutex_unlock(&lock);
}

/* 0 when a recording runs and its pause state becomes the one asked, -1 otherwise. */
static jint set_paused(int value)
{
    pthread_mutex_lock(&lock);
    int result = enc_state == ENC_RUNNING && !stop_asked && paused != value ? 0 : -1;
    if (result == 0)
        paused = value;
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT jint FN(pauseEncoder)(JNIEnv *env, jclass cls) { return set_paused(1); }

JNIEXPORT jint FN(continueEncoder)(JNIEnv *env, jclass cls) { return set_paused(0); }

JNIEXPORT jboolean FN(isRecording)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    int running = enc_state == ENC_RUNNING && !stop_asked;
    pthread_mutex_unlock(&lock);
    return running;
}

JNIEXPORT jint FN(getJNIErrorCode)(JNIEnv *env, jclass cls) { return last_error; }

/* The pid of a process whose command line is that path, or 0. */
JNIEXPORT jint FN(isProcessExisting)(JNIEnv *env, jclass cls, jstring name)
{
    const char *path = (*env)->GetStringUTFChars(env, name, NULL);
    DIR *proc = opendir("/proc");
    int found = 0;
    struct dirent *entry;
    while (proc != NULL && found == 0 && (entry = readdir(proc)) != NULL) {
        int pid = atoi(entry->d_name);
        if (pid <= 0)
            continue;
        char file[64], cmdline[4096];
        snprintf(file, sizeof file, "/proc/%d/cmdline", pid);
        FILE *in = fopen(file, "r");
        if (in == NULL)
            continue;
        size_t n = fread(cmdline, 1, sizeof cmdline - 1, in);
        fclose(in);
        cmdline[n] = '\0';
        if (n > 0 && strcmp(cmdline, path) == 0)
            found = pid;
    }
    if (proc != NULL)
        closedir(proc);
    (*env)->ReleaseStringUTFChars(env, name, path);
    return found;
}
