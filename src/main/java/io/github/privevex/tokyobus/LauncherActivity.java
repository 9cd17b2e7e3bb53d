/*
 * Builds the launcher screen in code and drives three background jobs: importing a disc image
 * through the document picker, building the game on the device, and exporting a log. While any job
 * runs, the busy flag keeps the buttons disabled; each worker clears it and refreshes the
 * screen on the UI thread when it ends. update() derives the status text and button states from
 * Vulkan support, whether disc.iso exists and DeviceBuild.ready. Imports are copied to a temporary
 * file, checked when the package builds on device, and only then renamed over disc.iso.
 */
package io.github.privevex.tokyobus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Entry screen for choosing a disc image, building and starting the game. */
public final class LauncherActivity extends Activity {
    /**
     * Request codes that tell onActivityResult which picker answered.
     */
    private static final int IMPORT = 1;
    private static final int EXPORT_LOG = 2;

    private TextView status;
    private Button choose;
    private Button play;
    private Button log;
    /**
     * Set on the UI thread before a worker starts and cleared through runOnUiThread when it ends,
     * so a second job cannot begin meanwhile.
     */
    private boolean busy;

    /**
     * Uses app-specific external storage, falling back to internal files when getExternalFilesDir
     * returns null; GameActivity and DeviceRecipe read the same path.
     */
    static File discFile(Context context) {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        return new File(base, "disc.iso");
    }

    /**
     * Scans the system features for the Vulkan version feature and compares its version against a
     * fixed minimum; false when the feature is absent.
     */
    private boolean hasVulkan13() {
        for (FeatureInfo feature : getPackageManager().getSystemAvailableFeatures()) {
            if (PackageManager.FEATURE_VULKAN_HARDWARE_VERSION.equals(feature.name)
                    && feature.version >= 0x403000) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 20 dp to pixels, e.g. density 2.5 gives 50 px.
        int padding = Math.round(20 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(this);
        title.setText(getString(R.string.app_name));
        title.setTextSize(28);
        title.setTypeface(null, Typeface.BOLD);
        layout.addView(title);

        TextView subtitle = new TextView(this);
        subtitle.setText("Experimental Android build\nAndroid 13+ · ARM64 · Vulkan 1.3");
        subtitle.setTextSize(14);
        subtitle.setPadding(0, 8, 0, padding);
        layout.addView(subtitle);

        status = new TextView(this);
        status.setTextSize(18);
        status.setTypeface(null, Typeface.BOLD);
        layout.addView(status);
        TextView privacy = new TextView(this);
        privacy.setText("Choose your own European CHD disc image and build the game on this device. Connect a game controller to play.");
        privacy.setPadding(0, 8, 0, 12);
        layout.addView(privacy);

        choose = new Button(this);
        choose.setAllCaps(false);
        layout.addView(choose);
        choose.setOnClickListener(v -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), IMPORT));

        play = new Button(this);
        play.setText("Play");
        play.setAllCaps(false);
        layout.addView(play);
        play.setOnClickListener(v -> {
            if (DeviceBuild.ready(this)) {
                startActivity(new Intent(this, GameActivity.class));
            } else {
                buildGame();
            }
        });

        log = new Button(this);
        log.setText("Save troubleshooting log");
        log.setAllCaps(false);
        layout.addView(log);
        log.setOnClickListener(v -> {
            if (!logFile().isFile()) {
                message("No log yet", "Build or start the game first.");
                return;
            }
            startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .setType("text/plain").addCategory(Intent.CATEGORY_OPENABLE)
                    .putExtra(Intent.EXTRA_TITLE, logFile().getName()), EXPORT_LOG);
        });

        ScrollView scroll = new ScrollView(this);
        scroll.addView(layout);
        setContentView(scroll);
        update();
    }

    /**
     * The runtime log sits at files/qilin/<name>/<name>.log. For an on-device package the build
     * log is chosen when no runtime log exists or the build is not current; a ready build with a
     * runtime log, or any other package, uses the runtime log.
     */
    private File logFile() {
        String name = getString(R.string.qilin_game);
        File runtimeLog = new File(getFilesDir(), "qilin/" + name + '/' + name + ".log");
        return DeviceBuild.buildsOnDevice(this)
                && (!runtimeLog.isFile() || !DeviceBuild.ready(this))
                ? DeviceBuild.log(this) : runtimeLog;
    }

    /**
     * While a job runs, only disables buttons. Otherwise missing Vulkan outranks every other
     * status, then a current build, then a selected disc; Play needs both Vulkan and a disc, and
     * reads "Build game" only for an on-device package that is not ready.
     */
    private void update() {
        choose.setEnabled(!busy);
        log.setEnabled(!busy);
        if (busy) {
            play.setEnabled(false);
            return;
        }
        boolean vulkan = hasVulkan13();
        boolean selected = discFile(this).isFile();
        boolean ready = selected && DeviceBuild.ready(this);
        status.setText(!vulkan
                ? "This device needs a Vulkan 1.3 driver to play."
                : ready
                ? "Ready to play"
                : selected
                ? "Ready to build your game"
                : "Choose your game to get started");
        choose.setText(discFile(this).isFile() ? "Change game image" : "Choose game image");
        play.setText(DeviceBuild.buildsOnDevice(this) && !ready ? "Build game" : "Play");
        play.setEnabled(vulkan && selected);
    }

    /**
     * Runs the build off the UI thread, posting each progress line to the status view; any
     * exception, including interruption, ends in a dialog with its message.
     */
    private void buildGame() {
        busy = true;
        update();
        new Thread(() -> {
            try {
                DeviceBuild.build(this, line -> runOnUiThread(() -> status.setText(line)));
                runOnUiThread(() -> {
                    busy = false;
                    update();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    busy = false;
                    update();
                    message("Could not build the game", e.getMessage());
                });
            }
        }, "device-build").start();
    }

    private void message(String title, String text) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(text)
                .setPositiveButton("OK", null).show();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled picker returns nothing to act on.
        if (result != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        // Ignores a result that arrives while another job is running.
        if (busy) {
            return;
        }
        Uri document = data.getData();
        busy = true;
        update();
        status.setText(request == IMPORT ? "Copying disc image…" : "Exporting log…");
        new Thread(() -> {
            try {
                if (request == IMPORT) {
                    // Kept next to disc.iso so the final move is a rename within one directory and
                    // disc.iso never holds a partial copy.
                    File temporary = new File(discFile(this).getParentFile(), "disc.importing.iso");
                    try (InputStream source = getContentResolver().openInputStream(document);
                         OutputStream destination = new FileOutputStream(temporary)) {
                        if (source == null) {
                            throw new IOException("Cannot open the selected file.");
                        }
                        // 1 MiB reads; the status updates whenever whole megabytes divided by 8
                        // changes, so the first read shows "0 MB copied" and later updates appear
                        // at 8, 16, 24 MB and so on.
                        byte[] buffer = new byte[1 << 20];
                        long total = 0;
                        long lastReport = -1;
                        int read;
                        while ((read = source.read(buffer)) != -1) {
                            destination.write(buffer, 0, read);
                            total += read;
                            // A fresh local on each pass, so the lambda can capture it.
                            long megabytes = total >> 20;
                            if (megabytes / 8 != lastReport) {
                                lastReport = megabytes / 8;
                                runOnUiThread(() -> status.setText(
                                        "Preparing your game… " + megabytes + " MB copied"));
                            }
                        }
                    }
                    // Checking before the rename means a rejected disc throws while the previous
                    // disc.iso is untouched.
                    if (DeviceBuild.buildsOnDevice(this)) {
                        DeviceBuild.checkDisc(this, temporary);
                    }
                    // The new disc changes inputId, so DeviceBuild.ready turns false and the
                    // launcher offers a rebuild.
                    Files.move(temporary.toPath(), discFile(this).toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                } else if (request == EXPORT_LOG) {
                    try (InputStream source = new FileInputStream(logFile());
                         OutputStream destination = getContentResolver().openOutputStream(document)) {
                        if (destination == null) {
                            throw new IOException("Cannot write the log.");
                        }
                        byte[] buffer = new byte[1 << 16];
                        int read;
                        while ((read = source.read(buffer)) != -1) {
                            destination.write(buffer, 0, read);
                        }
                    }
                }
                runOnUiThread(() -> {
                    busy = false;
                    update();
                });
            } catch (Exception e) {
                // Removes the partial or rejected temporary copy; disc.iso stays as it was.
                if (request == IMPORT) {
                    new File(discFile(this).getParentFile(), "disc.importing.iso").delete();
                }
                runOnUiThread(() -> {
                    busy = false;
                    update();
                    // toString includes the exception class, unlike the build dialog's plain
                    // message.
                    message("Could not complete the copy", e.toString());
                });
            }
        }, "disc-copy").start();
    }
}
