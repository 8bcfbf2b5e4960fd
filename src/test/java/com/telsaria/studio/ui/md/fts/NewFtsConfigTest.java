package com.telsaria.studio.ui.md.fts;

import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.common.events.FtsToggleEvent;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.CubaProject;
import com.telsaria.studio.common.model.base.FtsProject;
import com.telsaria.studio.ui.app.ProjectState;
import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.telsaria.studio.ui.md.OtherNavigatorContent;
import com.vaadin.ui.Panel;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telsaria.studio.ui.app.StudioSessionFixture.click;
import static com.telsaria.studio.ui.app.StudioSessionFixture.find;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The "Other" tab's full-text search panel, Edit, on a project with the full-text search add-on and no search
 * configuration yet: the FTS page opens on a new configuration made from the studio's template, and its OK writes
 * fts.xml beside the core module's app properties and names it in cuba.ftsConfig.
 */
class NewFtsConfigTest {

    static final String CORE = "modules/core/src/com/company/sales/";

    @TempDir
    Path dir;

    @Test
    void editOpensTheFtsPageOnANewConfig() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir)) {
            Project project = studio.ui(() -> studio.app.getBean(Project.class));
            // the add-on as a base project: a project that lists it opens only with a subscription, behind which
            // the job begins
            studio.ui(() -> project.addOwnBaseProject(new FtsProject(new CubaProject(StudioSessionFixture.PLATFORM),
                    StudioSessionFixture.PLATFORM)));
            studio.app.getBean(EventEngine.class).post(new FtsToggleEvent(true));
            OtherNavigatorContent other = studio.ui(() -> studio.find(OtherNavigatorContent.class, c -> true));
            studio.await(() -> find(other, Panel.class, p -> "OtherNavigatorContent.ftsConfig".equals(p.getCaption())) != null);
            ProjectState state = studio.ui(() -> studio.app.getBean(ProjectState.class));
            studio.await(() -> state.checkEntitiesLoaded(false));

            studio.ui(() -> click(find(other, Panel.class, p -> "OtherNavigatorContent.ftsConfig".equals(p.getCaption())), "edit"));
            assertTrue(studio.page() instanceof FtsDesignPage);
            studio.ui(() -> click(studio.page().getPageLayout(), "Ctrl+Enter"));

            String fts = studio.read(CORE + "fts.xml");
            assertTrue(fts.contains("<fts-config xmlns=\"http://schemas.telsaria.com/cuba/fts.xsd\""), fts);
            String properties = studio.read(CORE + "app.properties");
            assertTrue(properties.lines().anyMatch(l -> l.startsWith("cuba.ftsConfig = ") && l.endsWith("com/company/sales/fts.xml")),
                    properties);
            assertNotNull(studio.ui(() -> project.getModule(Module.Core.class).getFtsConfig()));
        }
    }
}
