/*
 * Waits until the open project's model holds the Grade enum, adds a BRONZE constant to its source
 * on disk, and polls the model until the watcher has read the new constant in.
 */
package com.telsaria.studio.backend.watch;

import com.telsaria.studio.common.model.Enum;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.StudioSessionFixture;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The open project's sources are watched: an enum changed outside the studio is read into the model.
 */
class WatchLoopTaskTest {

    @TempDir
    Path dir;

    @Test
    void enumChangedOutsideIsRead() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir)) {
            Project project = studio.ui(() -> studio.app.getBean(Project.class));
            // The enum must be in the model first, so that BRONZE can only arrive through a reread
            // of the changed file.
            studio.await(() -> project.getEnum("com.company.sales.entity.Grade") != null);
            String file = "modules/global/src/com/company/sales/entity/Grade.java";
            // Turns the closing SILVER(20); into SILVER(20), followed by BRONZE(30);, so the enum
            // stays valid Java.
            studio.write(file, studio.read(file).replace("SILVER(20);", "SILVER(20),\n    BRONZE(30);"));
            studio.await(() -> {
                Enum grade = project.getEnum("com.company.sales.entity.Grade");
                return grade != null && grade.getValues().stream().anyMatch(v -> "BRONZE".equals(v.getName()));
            });
        }
    }
}
