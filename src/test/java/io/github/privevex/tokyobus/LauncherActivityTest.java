/*
 * Checks the launcher's flows end to end under Robolectric. Before each test, the device is
 * installed with the Vulkan feature and a new launcher is set up; the test then clicks buttons by
 * index and answers pickers through Device. Discs are temporary .chd files of ASCII text: text
 * starting with MComprHD is used where the import should pass, and other text where it should
 * fail. choose and build wrap the common steps, and build waits for the job before its caller
 * asserts.
 */
package io.github.privevex.tokyobus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Drives the launcher as a person does: its buttons, and the pickers' answers. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    /**
     * Replaced mid-test when the device is reinstalled without Vulkan, so the helpers always read
     * the current launcher.
     */
    private LauncherActivity activity;

    @Before
    public void setUp() {
        Device.install(true);
        activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    /**
     * createTempFile adds random digits to the name, so each call makes a new file.
     */
    private static File disc(String name, String content) throws Exception {
        File file = File.createTempFile(name, ".chd");
        Files.write(file.toPath(), content.getBytes(StandardCharsets.US_ASCII));
        return file;
    }

    private String status() {
        return ((TextView) Device.view(activity, 2)).getText().toString();
    }

    /**
     * The offset 4 skips the four text views: 0 is the choose button, 1 the build or play button,
     * 2 the save-log button.
     */
    private Button button(int index) {
        return (Button) Device.view(activity, 4 + index);
    }

    private void choose(File file) {
        button(0).performClick();
        Device.answer(activity, file, null);
    }

    /**
     * Device.settle returns once the choose button is enabled again, or at its deadline.
     */
    private void build() {
        button(1).performClick();
        Device.settle(activity);
    }

    /**
     * The most recent dialog Robolectric recorded, whether or not it is still showing.
     */
    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void statusNeedsVulkanThenAsksForADisc() {
        assertEquals(activity.getString(R.string.app_name), ((TextView) Device.view(activity, 0)).getText());
        assertTrue(activity.getPackageName().endsWith(".device"));
        assertEquals("Choose your game to get started", status());
        assertEquals("Choose game image", button(0).getText());
        assertFalse(button(1).isEnabled());

        // A second launcher, built after reinstalling without the feature, shows the driver
        // message and still keeps building off.
        Device.install(false);
        activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertEquals("This device needs a Vulkan 1.3 driver to play.", status());
        assertFalse(button(1).isEnabled());
    }

    @Test
    public void importTakesOnlyChdImages() throws Exception {
        button(0).performClick();
        // A cancelled picker leaves the first status unchanged.
        Device.answer(activity, null, null);
        assertEquals("Choose your game to get started", status());

        choose(disc("good", "MComprHD first"));
        assertEquals("Ready to build your game", status());
        assertEquals("Change game image", button(0).getText());
        assertEquals("Build game", button(1).getText());
        File disc = LauncherActivity.discFile(activity);
        assertEquals("MComprHD first", Files.readString(disc.toPath()));

        // A failed import must leave no partial copy and keep the earlier disc, its content and
        // the status.
        choose(disc("bad", "not a disc"));
        assertEquals("Could not complete the copy", shadowOf(dialog()).getTitle());
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("Disc check failed"));
        assertFalse(new File(disc.getParentFile(), "disc.importing.iso").exists());
        assertEquals("MComprHD first", Files.readString(disc.toPath()));
        assertEquals("Ready to build your game", status());
    }

    @Test
    public void buildMakesAReadOnlyLibraryUntilTheDiscIsReplaced() throws Exception {
        choose(disc("good", "MComprHD build me"));
        build();
        assertEquals("Ready to play", status());
        assertEquals("Play", button(1).getText());
        File library = DeviceBuild.library(activity);
        assertTrue(library.length() > 0);
        assertFalse(Files.getPosixFilePermissions(library.toPath())
                .contains(PosixFilePermission.OWNER_WRITE));

        choose(disc("other", "MComprHD another disc"));
        assertEquals("Ready to build your game", status());
        assertEquals("Build game", button(1).getText());
    }

    @Test
    public void aFailingStepEndsInADialogWithItsMessage() throws Exception {
        choose(disc("good", "MComprHD"));
        // Changing the imported disc after the import makes the build's own disc check fail, and
        // the dialog carries that step's message.
        Files.writeString(LauncherActivity.discFile(activity).toPath(), "changed behind the check");
        build();
        assertEquals("Could not build the game", shadowOf(dialog()).getTitle());
        assertEquals("Disc check failed (2). See the build log.", shadowOf(dialog()).getMessage());
        assertEquals("Build game", button(1).getText());
    }

    @Test
    public void playRunsTheGameBuiltFromTheDisc() throws Exception {
        String content = "MComprHD play this disc";
        choose(disc("good", content));
        build();
        button(1).performClick();
        Intent game = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());

        // The 30-second deadline turns a game that never finishes into failed asserts instead of a
        // hang.
        Activity running = Robolectric.buildActivity(GameActivity.class, game).setup().get();
        long deadline = System.currentTimeMillis() + 30_000;
        while (!running.isFinishing() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The log must show the disc read in two halves: for these 23 characters, part 0 is offset
        // 0 length 11 and part 1 is offset 11 length 12, each with the sum of its character codes.
        int half = content.length() / 2;
        File log = new File(activity.getFilesDir(), "qilin/tokyobus1/tokyobus1.log");
        String text = Files.readString(log.toPath());
        assertTrue(text, text.contains("part 0: offset 0 length " + half + " sum "
                + content.substring(0, half).chars().sum()));
        assertTrue(text, text.contains("part 1: offset " + half + " length "
                + (content.length() - half) + " sum " + content.substring(half).chars().sum()));
    }

    @Test
    public void saveLogNeedsABuildThenWritesTheLog() throws Exception {
        // Before any build, the save-log button opens a dialog instead of a picker.
        button(2).performClick();
        assertEquals("No log yet", shadowOf(dialog()).getTitle());
        assertEquals("Build or start the game first.", shadowOf(dialog()).getMessage());

        choose(disc("good", "MComprHD"));
        build();
        button(2).performClick();
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The created document's bytes go to the in-memory sink, not to saved.log, so they can be
        // compared with the log on disk.
        Device.answer(activity, new File("saved.log"), saved);
        assertArrayEquals(Files.readAllBytes(DeviceBuild.log(activity).toPath()), saved.toByteArray());
    }
}
