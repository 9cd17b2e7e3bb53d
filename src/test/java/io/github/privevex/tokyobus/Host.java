/*
 * Lets a person drive the launcher from a terminal. main runs the single test method through
 * JUnitCore so that Robolectric can host the activity, and the arguments reach that test only
 * through the host.option system property. The test installs the device, builds the launcher, then
 * loops over standard input. Each command clicks a button by index, answers any picker through
 * Device, runs any started game activity to its end, and reprints the screen.
 */
package io.github.privevex.tokyobus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: runs the launcher in Robolectric as its host, reads a person's commands from
 * standard input (choose [FILE], play, log FILE, ok, quit) and prints the screen after each.
 * Started by mvn exec:exec; the option no-vulkan starts it on a device without the driver.
 */
@RunWith(RobolectricTestRunner.class)
public class Host {
    /**
     * The test runner passes the test no arguments, so they travel in a system property; failures'
     * traces go to standard error, and the exit code is 0 only when the run succeeded.
     */
    public static void main(String[] args) {
        System.setProperty("host.option", String.join(" ", args));
        Result result = new JUnitCore().run(Host.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Any argument text containing no-vulkan installs the device without the Vulkan feature;
        // with no arguments the property is empty and the driver is present.
        Device.install(!System.getProperty("host.option", "").contains("no-vulkan"));
        // Status changes that Device.settle sees while waiting are printed indented under the
        // current command.
        Device.progress = line -> System.out.println("  … " + line);
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        show(launcher);
        String line;
        // Reading stops at end of input or at a line that is quit after trimming.
        while ((line = input.readLine()) != null && !line.trim().equals("quit")) {
            // The limit of 2 keeps a file name with spaces whole: "log my run.txt" gives "log" and
            // "my run.txt".
            String[] words = line.trim().split("\\s+", 2);
            File file = words.length > 1 ? new File(words[1]) : null;
            // Any word other than choose or play maps to button 6, so log and unknown words are
            // both checked against the save-log button.
            int button = words[0].equals("choose") ? 4 : words[0].equals("play") ? 5 : 6;
            if (!words[0].equals("ok") && !Device.view(launcher, button).isEnabled()) {
                System.out.println("That button is disabled.");
                // An empty word sends the switch to the case that does nothing, so a disabled
                // button is never clicked and the help line is not printed.
                words[0] = "";
            }
            switch (words[0]) {
                case "choose":
                    Device.view(launcher, 4).performClick();
                    Device.answer(launcher, file, null);
                    break;
                case "play":
                    Device.view(launcher, 5).performClick();
                    // Settling first lets the launcher's job start the game's intent before the
                    // loop collects it.
                    Device.settle(launcher);
                    Intent game;
                    // Drains every started activity, but only intents naming a component are run;
                    // the others are skipped.
                    while ((game = shadowOf(launcher).getNextStartedActivity()) != null) {
                        if (game.getComponent() != null) {
                            play(game);
                        }
                    }
                    break;
                case "log":
                    Device.view(launcher, 6).performClick();
                    // With no file given, Device.answer cancels the picker, so nothing is saved.
                    Device.answer(launcher, file, null);
                    break;
                case "":
                    break;
                case "ok":
                    // ok needs no enabled button; with no dialog recorded it does nothing.
                    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    break;
                default:
                    System.out.println("Commands: choose [FILE], play, log FILE, ok, quit");
            }
            // Runs work the command posted, such as a dialog, before the screen is printed.
            ShadowLooper.idleMainLooper();
            show(launcher);
        }
    }

    /** Starts the game's activity, lets it run until it finishes, and returns to the launcher. */
    private static void play(Intent game) throws InterruptedException {
        // setup() takes the game through create, start and resume, which starts its thread.
        ActivityController<GameActivity> controller =
                Robolectric.buildActivity(GameActivity.class, game).setup();
        System.out.println("  … the game runs");
        // Unlike settle, there is no deadline here: the loop waits until the activity finishes
        // itself.
        while (!controller.get().isFinishing()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Tears down the finished game so that the launcher is in front again.
        controller.pause().stop().destroy();
        System.out.println("  … the game has ended");
    }

    private static void show(Activity launcher) {
        System.out.println("----");
        // Views 0 to 3 are text lines and 4 to 6 are buttons, in the order that Device.view gives.
        for (int i = 0; i < 4; i++) {
            System.out.println(((TextView) Device.view(launcher, i)).getText());
        }
        for (int i = 4; i < 7; i++) {
            TextView button = (TextView) Device.view(launcher, i);
            System.out.println("[" + button.getText() + "]" + (button.isEnabled() ? "" : " (disabled)"));
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + "\n  " + shadowOf(dialog).getMessage()
                    + "\n  [OK]");
        }
        System.out.println("----");
    }
}
