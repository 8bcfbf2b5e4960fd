package com.telsaria.studio.backend.pm;

import com.telsaria.studio.ui.app.StudioSessionFixture;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A theme's build support (ThemeManager.addBuildGradleThemeSupport, run when a custom theme or a
 * theme extension is created) on a build.gradle whose web module already has the SCSS themes task:
 * the task is found (BuildScssTaskPredicate) and not added a second time.
 */
class BuildScssTaskPredicateTest {

    @TempDir
    Path dir;

    @Test
    void existingThemesTaskIsNotAddedAgain() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir, config -> { }, false)) {
            studio.write("build.gradle", studio.read("build.gradle") + "configure(webModule) {\n"
                    + "    task buildScssThemes(type: CubaWebScssThemeCreation)\n"
                    + "    assemble.dependsOn buildScssThemes\n"
                    + "}\n");
            studio.importProject();
            studio.ui(() -> studio.app.getBean(ThemeManager.class).addBuildGradleThemeSupport());
            String build = studio.read("build.gradle");
            assertEquals(1, build.split("task buildScssThemes", -1).length - 1, build);
        }
    }
}
