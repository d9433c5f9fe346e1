/*
 * Stand-in for the camera maker's SDK and the camera itself: the native library LiveViewSDK that the
 * program's binding com.evtazo.joyspace.home.sdk.LiveViewSDK loads from <workingDir>/bin.
 *
 * The "camera" is one JPEG file, <workingDir>/stub-camera/source.jpg (the working dir is the folder
 * above the bin folder this library is loaded from). It is connected while that file is present:
 *   InitializeSDK   0 ok, 97 no camera connected (no source image)
 *   TerminateSDK    0; stops live view and forgets the session
 *   StartLiveView   0 ok, 1 when not initialized or the camera went away
 *   StopLiveView    0
 *   GetLiveViewFrame(int *size, int *width, int *height, int *reserved)
 *                   the source image's JPEG bytes in a buffer this library owns (valid until the
 *                   frame after next) and its size (the program reads no width or height); NULL with
 *                   *size 0 when live view is off or the camera is gone. A call waits for the next
 *                   frame time, 15 frames a second, as a camera's live view paces its frames.
 *   TakePhotoAuto / TakePhotoFull
 *                   0 ok, 1 failed: the camera "saves" the shot by copying the source image as a new
 *                   file IMG_<time>_<count>.jpg into the folder c:\uniimg. On Linux that name is one folder
 *                   name with a backslash and a colon, relative to the process's current folder, the
 *                   same folder the program's new File("c:\\uniimg") names.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <errno.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

#define SHOT_DIR "c:\\uniimg"
#define FRAME_INTERVAL_US 66666L
#define CAMERA_NOT_CONNECTED 97

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int initialized;
static int live_view;
static unsigned char *frame, *previous_frame;
static long frame_size;
static struct timespec frame_mtime;
static long long last_frame_us;
static unsigned shot_count;

static long long now_us(void)
{
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return (long long) tv.tv_sec * 1000000LL + tv.tv_usec;
}

/* <dir of this library>/../stub-camera/source.jpg */
static const char *source_path(void)
{
    static char path[4200];
    if (path[0] == '\0') {
        Dl_info info;
        char lib[4096];
        if (dladdr((void *) source_path, &info) == 0 || info.dli_fname == NULL
                || realpath(info.dli_fname, lib) == NULL) {
            snprintf(path, sizeof path, "stub-camera/source.jpg");
        } else {
            char *slash = strrchr(lib, '/');
            if (slash != NULL) {
                *slash = '\0';
            }
            slash = strrchr(lib, '/');
            if (slash != NULL) {
                *slash = '\0';
            }
            snprintf(path, sizeof path, "%s/stub-camera/source.jpg", lib);
        }
    }
    return path;
}

static int source_present(void)
{
    struct stat st;
    return stat(source_path(), &st) == 0 && S_ISREG(st.st_mode) && st.st_size > 0;
}

static unsigned char *read_file(const char *path, long *size)
{
    FILE *f = fopen(path, "rb");
    unsigned char *data = NULL;
    long n;
    if (f == NULL) {
        return NULL;
    }
    if (fseek(f, 0, SEEK_END) == 0 && (n = ftell(f)) > 0 && fseek(f, 0, SEEK_SET) == 0) {
        data = malloc((size_t) n);
        if (data != NULL && fread(data, 1, (size_t) n, f) != (size_t) n) {
            free(data);
            data = NULL;
        }
        *size = n;
    }
    fclose(f);
    return data;
}

/* Loads the source image again when it changed; keeps the frame before as well, since the caller
 * may still be copying it. */
static int load_frame(void)
{
    struct stat st;
    unsigned char *data;
    long size = 0;
    if (stat(source_path(), &st) != 0) {
        return -1;
    }
    if (frame != NULL && st.st_size == frame_size && st.st_mtim.tv_sec == frame_mtime.tv_sec
            && st.st_mtim.tv_nsec == frame_mtime.tv_nsec) {
        return 0;
    }
    data = read_file(source_path(), &size);
    if (data == NULL) {
        return -1;
    }
    free(previous_frame);
    previous_frame = frame;
    frame = data;
    frame_size = size;
    frame_mtime = st.st_mtim;
    return 0;
}

static void free_frames(void)
{
    free(previous_frame);
    free(frame);
    previous_frame = frame = NULL;
    frame_size = 0;
}

int InitializeSDK(void)
{
    int result;
    pthread_mutex_lock(&lock);
    result = source_present() ? 0 : CAMERA_NOT_CONNECTED;
    initialized = result == 0;
    pthread_mutex_unlock(&lock);
    return result;
}

int TerminateSDK(void)
{
    pthread_mutex_lock(&lock);
    initialized = 0;
    live_view = 0;
    free_frames();
    pthread_mutex_unlock(&lock);
    return 0;
}

int StartLiveView(void)
{
    int result = 1;
    pthread_mutex_lock(&lock);
    if (initialized && source_present()) {
        live_view = 1;
        result = 0;
    }
    pthread_mutex_unlock(&lock);
    return result;
}

int StopLiveView(void)
{
    pthread_mutex_lock(&lock);
    live_view = 0;
    pthread_mutex_unlock(&lock);
    return 0;
}

void *GetLiveViewFrame(int *size, int *width, int *height, int *reserved)
{
    void *result = NULL;
    long long wait;
    pthread_mutex_lock(&lock);
    wait = last_frame_us + FRAME_INTERVAL_US - now_us();
    if (wait > 0) {
        usleep((useconds_t) wait);
    }
    last_frame_us = now_us();
    if (size != NULL) {
        *size = 0;
    }
    if (initialized && live_view && load_frame() == 0) {
        if (size != NULL) {
            *size = (int) frame_size;
        }
        result = frame;
    }
    pthread_mutex_unlock(&lock);
    return result;
}

static int take_photo(void)
{
    char name[512];
    unsigned char *data;
    long size = 0;
    struct timeval tv;
    struct tm tm;
    FILE *out;
    int result = 1;
    pthread_mutex_lock(&lock);
    if (!initialized || !source_present()) {
        pthread_mutex_unlock(&lock);
        return 1;
    }
    data = read_file(source_path(), &size);
    if (data != NULL && (mkdir(SHOT_DIR, 0755) == 0 || errno == EEXIST)) {
        gettimeofday(&tv, NULL);
        localtime_r(&tv.tv_sec, &tm);
        snprintf(name, sizeof name, SHOT_DIR "/IMG_%04d%02d%02d_%02d%02d%02d_%03ld_%04u.jpg",
                tm.tm_year + 1900, tm.tm_mon + 1, tm.tm_mday, tm.tm_hour, tm.tm_min, tm.tm_sec,
                (long) (tv.tv_usec / 1000), ++shot_count % 10000);
        /* written beside the folder first, so the program never sees a half-written shot */
        out = fopen(SHOT_DIR ".part", "wb");
        if (out != NULL) {
            if (fwrite(data, 1, (size_t) size, out) == (size_t) size) {
                result = 0;
            }
            if (fclose(out) != 0 || (result == 0 && rename(SHOT_DIR ".part", name) != 0)) {
                result = 1;
            }
        }
    }
    free(data);
    pthread_mutex_unlock(&lock);
    return result;
}

int TakePhotoAuto(void)
{
    return take_photo();
}

int TakePhotoFull(void)
{
    return take_photo();
}
