/*
 * Stand-in for SDL's Android activity (org.libsdl.app.SDLActivity), written from GameActivity's
 * calls: it loads the libraries, then runs the main library's SDL_main on a thread of its own and
 * finishes when that returns. Its natives live in the device kit's libs.a (stubs/native/sdl.c).
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;

public class SDLActivity extends Activity {
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        loadLibraries();
        new Thread(() -> {
            nativeRunMain(getMainSharedObject(), "SDL_main", getArguments());
            runOnUiThread(this::finish);
        }, "SDLThread").start();
    }

    public void loadLibraries() {
        System.loadLibrary("main");
    }

    protected String getMainSharedObject() {
        return "libmain.so";
    }

    protected String[] getArguments() {
        return new String[0];
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public static native void nativeSetenv(String name, String value);

    public static native int nativeRunMain(String library, String function, String[] arguments);
}
