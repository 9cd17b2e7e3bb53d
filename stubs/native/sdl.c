/*
 * Stand-in for SDL's native side (the device kit's libs.a): the JNI functions of SDLActivity's
 * natives, and SDL_getenv, which the game runtime calls and which brings this object into the link.
 */
#include <dlfcn.h>
#include <jni.h>
#include <stdlib.h>
#include <string.h>

const char *SDL_getenv(const char *name) {
    return getenv(name);
}

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_nativeSetenv(
        JNIEnv *env, jclass cls, jstring name, jstring value) {
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    const char *v = (*env)->GetStringUTFChars(env, value, NULL);
    setenv(n, v, 1);
    (*env)->ReleaseStringUTFChars(env, name, n);
    (*env)->ReleaseStringUTFChars(env, value, v);
}

/* Opens the library, finds the function and calls it with a program name, then the arguments. */
JNIEXPORT jint JNICALL Java_org_libsdl_app_SDLActivity_nativeRunMain(
        JNIEnv *env, jclass cls, jstring library, jstring function, jobjectArray arguments) {
    const char *path = (*env)->GetStringUTFChars(env, library, NULL);
    const char *symbol = (*env)->GetStringUTFChars(env, function, NULL);
    void *handle = dlopen(path, RTLD_NOW);
    int (*main_function)(int, char **) = handle ? (int (*)(int, char **)) dlsym(handle, symbol) : NULL;
    int status = -1;
    if (main_function) {
        jsize count = (*env)->GetArrayLength(env, arguments);
        char **argv = calloc(count + 2, sizeof(char *));
        argv[0] = "app_process";
        for (jsize i = 0; i < count; i++) {
            jstring argument = (*env)->GetObjectArrayElement(env, arguments, i);
            const char *text = (*env)->GetStringUTFChars(env, argument, NULL);
            argv[i + 1] = strdup(text);
            (*env)->ReleaseStringUTFChars(env, argument, text);
        }
        status = main_function(count + 1, argv);
        for (jsize i = 1; i <= count; i++) {
            free(argv[i]);
        }
        free(argv);
    }
    (*env)->ReleaseStringUTFChars(env, library, path);
    (*env)->ReleaseStringUTFChars(env, function, symbol);
    return status;
}
