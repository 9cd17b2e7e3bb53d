/*
 * Starts the game from the library built by DeviceBuild: SDL's loader is overridden to load
 * libmain.so by absolute path from the private build directory, XDG_DATA_HOME is set to internal
 * storage, and the disc path is passed as the only argument.
 */
package io.github.privevex.tokyobus;

import android.os.Process;

import org.libsdl.app.SDLActivity;

/** Loads and runs the game library built by DeviceBuild. */
public final class GameActivity extends SDLActivity {
    @Override
    public void loadLibraries() {
        System.load(getMainSharedObject());
        nativeSetenv("XDG_DATA_HOME", getFilesDir().getAbsolutePath());
    }

    @Override
    protected String getMainSharedObject() {
        return DeviceBuild.library(this).getAbsolutePath();
    }

    @Override
    protected String[] getArguments() {
        return new String[]{LauncherActivity.discFile(this).getAbsolutePath()};
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            // End the whole process when the game is closed.
            Process.killProcess(Process.myPid());
        }
    }
}
