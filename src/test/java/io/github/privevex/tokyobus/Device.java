package io.github.privevex.tokyobus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.function.Consumer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's part that Android plays on a phone, for the start and the tests: the device's
 * features, the installer's paths, the system's pickers and the main looper.
 */
final class Device {
    /** Told each new status line while a job runs; the start prints them. */
    static Consumer<String> progress = line -> { };

    private Device() {
    }

    /** Installs the app as Android does, on a device with or without a Vulkan 1.3 driver. */
    static void install(boolean vulkan) {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationInfo info = app.getApplicationInfo();
        info.nativeLibraryDir = new File("target/device/lib").getAbsolutePath();
        info.sourceDir = new File("target/device/app.apk").getAbsolutePath();
        shadowOf(app.getPackageManager()).clearSystemAvailableFeatures();
        FeatureInfo touchscreen = new FeatureInfo();
        touchscreen.name = "android.hardware.touchscreen";
        shadowOf(app.getPackageManager()).addSystemAvailableFeature(touchscreen);
        if (vulkan) {
            FeatureInfo feature = new FeatureInfo();
            feature.name = "android.hardware.vulkan.version";
            feature.version = 0x403000;
            shadowOf(app.getPackageManager()).addSystemAvailableFeature(feature);
        }
    }

    /** The launcher's views in order: title, subtitle, status, privacy, then the three buttons. */
    static View view(Activity launcher, int index) {
        ViewGroup content = launcher.findViewById(android.R.id.content);
        ViewGroup layout = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        return layout.getChildAt(index);
    }

    /** Runs the main looper's posted work until no job of the launcher runs. */
    static void settle(Activity launcher) {
        long deadline = System.currentTimeMillis() + 300_000;
        CharSequence shown = ((TextView) view(launcher, 2)).getText();
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (view(launcher, 4).isEnabled()) {
                return;
            }
            CharSequence status = ((TextView) view(launcher, 2)).getText();
            if (!status.equals(shown)) {
                progress.accept((shown = status).toString());
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < deadline);
    }

    /**
     * Answers the picker that the launcher opened with the file, or cancels it when the file is
     * null. A created document's bytes go to the sink, or to the file itself.
     */
    static void answer(Activity launcher, File file, OutputStream sink) {
        ShadowActivity.IntentForResult request = shadowOf(launcher).getNextStartedActivityForResult();
        if (request == null) {
            return;
        } else if (file == null) {
            shadowOf(launcher).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        } else {
            Uri uri = Uri.fromFile(file.getAbsoluteFile());
            if (Intent.ACTION_CREATE_DOCUMENT.equals(request.intent.getAction())) {
                shadowOf(launcher.getContentResolver()).registerOutputStreamSupplier(uri, () -> {
                    try {
                        return sink != null ? sink : new FileOutputStream(file);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                });
            }
            shadowOf(launcher).receiveResult(request.intent, Activity.RESULT_OK,
                    new Intent().setData(uri));
        }
        settle(launcher);
    }
}
