/*
 * Opens the deployment settings of an imported project and drives the "Generate" buttons of its
 * WAR, uber JAR and cloud panels, then reads the files they write. openDeploymentSettings must run
 * first in every test. It can replace the core module's context.xml before the import, which is
 * how the cloud test gets a PostgreSQL data store. Without that replacement the assertions expect
 * the HSQL store the fixture project has. A ContextXmlSettingsDialog follows each context generate
 * click and is answered with "ok" in the same UI block.
 */
package com.telsaria.studio.ui.pm.clouddeployment;

import com.telsaria.studio.ui.app.OptionsDialog;
import com.telsaria.studio.ui.app.ProjectState;
import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.telsaria.studio.ui.pm.ProjectNavigatorContent;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.TextField;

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
 * (modules/backend/templates/deployment); the uber JAR tab's writes jetty-env.xml and the cloud
 * tab's (a project on PostgreSQL: HSQL has no context file there) jelastic-context.xml, each with
 * the project's main data store. Closed with an uber JAR port that is no number, it offers to discard.
 */
class DeploymentTemplatesTest {

    @TempDir
    Path dir;
    StudioSessionFixture studio;

    @BeforeEach
    void openProject() throws Exception {
        // The fixture does not import here; openDeploymentSettings does, after any context.xml
        // replacement.
        studio = new StudioSessionFixture(dir, c -> { }, false);
    }

    /** The project imported (its core module's context.xml replaced if given), its deployment settings open. */
    private void openDeploymentSettings(String contextXml) throws Exception {
        // Null keeps the project's own context.xml; a given text must be written before
        // importProject so the import reads it.
        if (contextXml != null) {
            studio.write("modules/core/web/META-INF/context.xml", contextXml);
        }
        studio.importProject();
        // the deployment settings open once the background "properties" task has ended
        studio.await(() -> studio.app.getBean(ProjectState.class).checkGradleProjectPropertiesLoaded(false));
        // The navigator button is clicked only after the wait above has passed.
        studio.ui(() -> click(studio.find(ProjectNavigatorContent.class, c -> true),
                "ProjectNavigatorContent.cloudDeploymentSettings"));
    }

    @AfterEach
    void close() throws Exception {
        studio.close();
    }

    @Test
    void warPanelGeneratesSingleWarWebXmlAndLogback() throws Exception {
        openDeploymentSettings(null);
        studio.ui(() -> {
            Component war = find(studio.page().getPageLayout(), WarDeploymentPropertiesPanel.class, p -> true);
            // Build WAR and single WAR are both set before generating, so the web context layout
            // writes single-war-web.xml.
            find(war, CheckBox.class, c -> "WarDeploymentPropertiesPanel.buildWar".equals(c.getCaption())).setValue(true);
            find(war, CheckBox.class, c -> "WarDeploymentPropertiesPanel.singleWar".equals(c.getCaption())).setValue(true);
            // The web context and logback buttons write their files with no dialog; only the core
            // context button below opens one.
            click(find(war, WebContextLayout.class, l -> true), "CloudDeploymentPropertiesPage.generate");
            click(find(war, LogbackConfigLayout.class, l -> true), "CloudDeploymentPropertiesPage.generate");
            // Include context XML is set before the core context button it applies to is clicked.
            find(war, CheckBox.class, c -> "WarDeploymentPropertiesPanel.includeContextXml".equals(c.getCaption())).setValue(true);
            click(find(war, CoreContextLayout.class, l -> true), "CloudDeploymentPropertiesPage.generate");
            click(studio.find(ContextXmlSettingsDialog.class, d -> true), "ok");
        });
        // The WAR's context file carries the project's data store name and its HSQL URL.
        String context = studio.read("modules/core/web/META-INF/war-context.xml");
        assertTrue(context.contains("name=\"jdbc/CubaDS\""), context);
        assertTrue(context.contains("url=\"jdbc:hsqldb:hsql://localhost:9010/sales\""), context);
        // Both properties files are listed in one param-value, separated by a space.
        String webXml = studio.read("modules/web/web/WEB-INF/single-war-web.xml");
        assertTrue(webXml.contains("<param-value>classpath:com/company/sales/app.properties "
                + "classpath:com/company/sales/web-app.properties</param-value>"), webXml);
        assertTrue(studio.read("etc/war-logback.xml").contains("<configuration>"));
    }

    @Test
    void uberJarPanelGeneratesJettyEnvWithTheMainDataStore() throws Exception {
        openDeploymentSettings(null);
        studio.ui(() -> {
            Component uberJar = find(studio.page().getPageLayout(), UberJarDeploymentPropertiesPanel.class, p -> true);
            // The caption key is matched exactly as spelled, builUberJar.
            find(uberJar, CheckBox.class, c -> "UberJarDeploymentPropertiesPanel.builUberJar".equals(c.getCaption())).setValue(true);
            click(find(uberJar, CoreContextLayout.class, l -> true), "CloudDeploymentPropertiesPage.generate");
            click(studio.find(ContextXmlSettingsDialog.class, d -> true), "ok");
        });
        // jetty-env.xml gets the same data store as Jetty elements: name, driver, URL and user sa.
        String jettyEnv = studio.read("modules/core/web/META-INF/jetty-env.xml");
        assertTrue(jettyEnv.contains("<Arg>jdbc/CubaDS</Arg>"), jettyEnv);
        assertTrue(jettyEnv.contains("<Set name=\"driverClassName\">org.hsqldb.jdbc.JDBCDriver</Set>"), jettyEnv);
        assertTrue(jettyEnv.contains("<Set name=\"url\">jdbc:hsqldb:hsql://localhost:9010/sales</Set>"), jettyEnv);
        assertTrue(jettyEnv.contains("<Set name=\"username\">sa</Set>"), jettyEnv);
    }

    @Test
    void closingWithAnUberJarPortThatIsNoNumberOffersToDiscard() throws Exception {
        openDeploymentSettings(null);
        studio.ui(() -> {
            Component uberJar = find(studio.page().getPageLayout(), UberJarDeploymentPropertiesPanel.class, p -> true);
            find(uberJar, CheckBox.class, c -> "UberJarDeploymentPropertiesPanel.builUberJar".equals(c.getCaption())).setValue(true);
            click(find(uberJar, CoreContextLayout.class, l -> true), "CloudDeploymentPropertiesPage.generate");
            click(studio.find(ContextXmlSettingsDialog.class, d -> true), "ok");
            click(studio.page().getPageLayout(), "apply"); // the project now has an uber JAR
            // The port field is found by its 8080 input prompt; "80a" is not a number, which is
            // what the close has to react to.
            find(uberJar, TextField.class, f -> "8080".equals(f.getInputPrompt())).setValue("80a");
            click(studio.page().getPageLayout(), "Close");
        });
        // The offered dialog is matched by its caption, the close title key.
        assertNotNull(studio.ui(() -> studio.find(OptionsDialog.class,
                d -> "CloudDeploymentPropertiesPage.closeTitle".equals(d.getCaption()))), "discard or cancel is offered");
        // This only checks that some page is still open, not that it is the same instance.
        assertNotNull(studio.page(), "the page stays open until the dialog is answered");
    }

    @Test
    void cloudPanelGeneratesJelasticContextWithTheMainDataStore() throws Exception {
        // A PostgreSQL resource replaces the HSQL one, since for HSQL the cloud tab has no context
        // file to generate.
        openDeploymentSettings("<Context>\n    <Resource name=\"jdbc/CubaDS\" type=\"javax.sql.DataSource\"\n"
                + "              driverClassName=\"org.postgresql.Driver\" username=\"cuba\" password=\"secret\"\n"
                + "              url=\"jdbc:postgresql://localhost/sales\"/>\n</Context>\n");
        studio.ui(() -> {
            TabSheet tabs = find(studio.page().getPageLayout(), TabSheet.class, t -> true);
            CloudDeploymentPropertiesPanel cloud = find(tabs, CloudDeploymentPropertiesPanel.class, p -> true);
            // The cloud tab is selected before its check boxes are set.
            tabs.setSelectedTab(cloud);
            find(cloud, CheckBox.class, c -> "CloudDeploymentPropertiesPage.configureCloudDeployment".equals(c.getCaption())).setValue(true);
            find(cloud, CheckBox.class, c -> "CloudDeploymentPropertiesPage.includeContextXml".equals(c.getCaption())).setValue(true);
            click(find(cloud, CoreContextLayout.class, l -> true), "CloudDeploymentPropertiesPage.generate");
            click(studio.find(ContextXmlSettingsDialog.class, d -> true), "ok");
        });
        String context = studio.read("modules/core/web/META-INF/jelastic-context.xml");
        assertTrue(context.contains("name=\"jdbc/CubaDS\""), context);
        assertTrue(context.contains("driverClassName=\"org.postgresql.Driver\""), context);
        assertTrue(context.contains("url=\"jdbc:postgresql://localhost/sales\""), context);
        // The user name and password come through from the replaced context.xml unchanged.
        assertTrue(context.contains("username=\"cuba\" password=\"secret\""), context);
    }

    @Test
    void checkingAnEnvironmentWithoutCredentialsReportsTheMissingField() throws Exception {
        openDeploymentSettings(null);
        studio.ui(() -> {
            TabSheet tabs = find(studio.page().getPageLayout(), TabSheet.class, t -> true);
            CloudDeploymentPropertiesPanel cloud = find(tabs, CloudDeploymentPropertiesPanel.class, p -> true);
            tabs.setSelectedTab(cloud);
            find(cloud, CheckBox.class, c -> "CloudDeploymentPropertiesPage.configureCloudDeployment".equals(c.getCaption())).setValue(true);
            // The environment is set on the panel's field directly, with e-mail and password left
            // empty.
            cloud.environmentField.setValue("sales-env");
            click(cloud, "CloudDeploymentPropertiesPage.check"); // e-mail and password left empty
        });
        // A non-empty notification list is the only sign checked; its text is not compared.
        assertFalse(studio.ui(() -> studio.notifications()).isEmpty(), "the empty e-mail is reported");
    }
}
