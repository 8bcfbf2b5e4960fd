package com.telsaria.studio.ui.license;

import com.telsaria.studio.backend.ModelHolder;
import com.telsaria.studio.ui.app.PlatformArtifacts;
import com.telsaria.studio.ui.app.ProjectView;
import com.telsaria.studio.ui.app.StudioSessionFixture;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 58 on opening: a project whose build.gradle lists a premium add-on of the platform group (full-text
 * search, which job 41's FTS page needs) as app component is not opened without a subscription; the
 * studio shows InvalidLicenseWindow instead. So is a project whose own entity loads: the window closes it.
 */
class PremiumAppComponentTest {

    @TempDir
    Path dir;

    @Test
    void projectWithFullTextSearchIsRefusedWithoutSubscription() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir, config -> { }, false)) {
            PlatformArtifacts.install(studio);
            studio.write("build.gradle", studio.read("build.gradle").replace("$cubaVersion\")\n",
                    "$cubaVersion\")\n    appComponent(\"com.telsaria.fts:fts-global:$cubaVersion\")\n"));
            studio.importProject(() -> studio.find(InvalidLicenseWindow.class, w -> true) != null);
            assertNull(studio.ui(() -> studio.find(ProjectView.class, v -> true)));
            assertNull(studio.ui(() -> studio.app.getBean(ModelHolder.class).getProject()));
        }
    }

    @Test
    void projectWithItsOwnEntityIsClosedWithoutSubscription() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir, config -> { }, false)) {
            PlatformArtifacts.install(studio);
            String persistence = "modules/global/src/com/company/sales/persistence.xml";
            studio.write(persistence, studio.read(persistence).replace("</persistence-unit>",
                    "    <class>com.company.sales.entity.Customer</class>\n    </persistence-unit>"));
            studio.importProject(() -> studio.find(InvalidLicenseWindow.class, w -> true) != null);
            studio.await(() -> studio.app.getBean(ModelHolder.class).getProject() == null);
        }
    }
}
