package com.telsaria.studio.ui.pm.clouddeployment;

import com.telsaria.studio.ui.app.ProjectState;
import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.telsaria.studio.ui.pm.ProjectNavigatorContent;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telsaria.studio.ui.app.StudioSessionFixture.click;
import static com.telsaria.studio.ui.app.StudioSessionFixture.find;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 19/46 (deployment settings) from the "Project properties" navigator: the WAR panel's
 * "Generate" buttons write the single-WAR web.xml, the WAR's context.xml (after its settings
 * dialog) and the logback configuration from the studio's templates
 * (modules/backend/templates/deployment).
 */
class DeploymentTemplatesTest {

    @TempDir
    Path dir;
    StudioSessionFixture studio;

    @BeforeEach
    void openProject() throws Exception {
        studio = new StudioSessionFixture(dir);
        // the deployment settings open once the background "properties" task has ended
        studio.await(() -> studio.app.getBean(ProjectState.class).checkGradleProjectPropertiesLoaded(false));
        studio.ui(() -> click(studio.find(ProjectNavigatorContent.class, c -> true),
                "ProjectNavigatorContent.cloudDeploymentSettings"));
    }

    @AfterEach
    void close() throws Exception {
        studio.close();
    }

    @Test
    void warPanelGeneratesSingleWarWebXmlAndLogback() {
        studio.ui(() -> {
            Component war = find(studio.page().getPageLayout(), WarDeploymentPropertiesPanel.class, p -> true);
            find(war, CheckBox.class, c -> "WarDeploymentPropertiesPanel.buildWar".equals(c.getCaption())).setValue(true);
            find(war, CheckBox.class, c -> "WarDeploymentPropertiesPanel.singleWar".equals(c.getCaption())).setValue(true);
            click(find(war, WebContextLayout.class, l -> true), "CloudDeploymentPropertiesPage.generate");
            click(find(war, LogbackConfigLayout.class, l -> true), "CloudDeploymentPropertiesPage.generate");
            find(war, CheckBox.class, c -> "WarDeploymentPropertiesPanel.includeContextXml".equals(c.getCaption())).setValue(true);
            click(find(war, CoreContextLayout.class, l -> true), "CloudDeploymentPropertiesPage.generate");
            click(studio.find(ContextXmlSettingsDialog.class, d -> true), "ok");
        });
        String context = studio.read("modules/core/web/META-INF/war-context.xml");
        assertTrue(context.contains("name=\"jdbc/CubaDS\""), context);
        assertTrue(context.contains("url=\"jdbc:hsqldb:hsql://localhost:9010/sales\""), context);
        String webXml = studio.read("modules/web/web/WEB-INF/single-war-web.xml");
        assertTrue(webXml.contains("<param-value>classpath:com/company/sales/app.properties "
                + "classpath:com/company/sales/web-app.properties</param-value>"), webXml);
        assertTrue(studio.read("etc/war-logback.xml").contains("<configuration>"));
    }
}
