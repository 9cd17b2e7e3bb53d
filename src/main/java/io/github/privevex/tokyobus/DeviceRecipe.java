/*
 * Supplies the game-specific parts of the on-device build: the disc file to read, extra compiler
 * flags (currently none), and two runs of the bundled lift tool, one identifying the disc and one
 * writing generated sources into the output directory.
 */
package io.github.privevex.tokyobus;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

final class DeviceRecipe {
    private DeviceRecipe() {
    }

    /**
     * True when the qilin_game string resource is "tokyobus1"; selects the build name given to the
     * identify step.
     */
    private static boolean firstGame(Context context) {
        return context.getString(R.string.qilin_game).equals("tokyobus1");
    }

    static File input(Context context) {
        return LauncherActivity.discFile(context);
    }

    /**
     * The file whose size and time form part of the build identity.
     */
    static File identityFile(Context context) {
        return input(context);
    }

    static List<String> compilerFlags() {
        return List.of();
    }

    static void checkDisc(Context context, Path work, File disc)
            throws IOException, InterruptedException {
        DeviceBuild.run(context, work, "Disc check", List.of(
                DeviceBuild.tool(context, "qilin_lift").getPath(), "identify",
                disc.getPath(), "--json", "--build",
                firstGame(context) ? "Tokyo Bus Guide (Japan)"
                        : "Tokyo Bus Guide 2 (Japan)"));
    }

    static void generate(Context context, File disc, Path kit, Path work, Path output)
            throws IOException, InterruptedException {
        DeviceBuild.run(context, work, "Game recompiler", List.of(
                DeviceBuild.tool(context, "qilin_lift").getPath(), "lift",
                disc.getPath(), "--out", output.toString()));
    }
}
