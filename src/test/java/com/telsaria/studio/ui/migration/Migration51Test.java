package com.telsaria.studio.ui.migration;

import com.telsaria.studio.backend.BaseSources;
import com.telsaria.studio.backend.appprops.PortalAppPropertiesLoader;
import com.telsaria.studio.backend.appprops.ProjectFolder;
import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.common.Console;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.ui.pm.migrators.SpringVersionMigrator;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The migration step to 5.1 adds the clearMessagesCache task after a module's deployConf task,
 * extends the web client's metadata config and moves the Spring schemas to 3.1.
 */
class Migration51Test {

    @TempDir
    Path dir;

    @Test
    void addsTheClearMessagesTaskAndExtendsTheConfigs() throws Exception {
        ProjectFolder folder = new ProjectFolder(dir, "global", "core", "gui", "web");
        for (String module : new String[]{"global", "gui"}) {
            Files.createDirectories(dir.resolve("modules/" + module + "/src"));
        }
        folder.webXml("core", "classpath:app.properties");
        folder.write("modules/core/src/app.properties", "cuba.persistenceConfig = cuba-persistence.xml persistence.xml\n"
                + "cuba.springContextConfig = spring.xml\n");
        Path spring = folder.write("modules/core/src/spring.xml", "<beans xsi:schemaLocation=\"http://www.springframework.org/schema/beans"
                + " http://www.springframework.org/schema/beans/spring-beans-3.0.xsd\"/>\n");
        folder.webXml("web", "classpath:web-app.properties");
        Path webAppProperties = folder.write("modules/web/src/web-app.properties", "cuba.metadataConfig = cuba-metadata.xml metadata.xml\n");
        Path buildGradle = folder.write("build.gradle", "configure(webModule) {\n"
                + "    task deployConf(type: Copy) {\n"
                + "        from file('src')\n"
                + "    }\n"
                + "}\n");
        Console console = new Console() {
            public OutputStream getOutputStream() { return OutputStream.nullOutputStream(); }
            public void println(String text) { }
            public void printlnHtml(String html) { }
        };
        PortalAppPropertiesLoader portal = new PortalAppPropertiesLoader(folder.config, folder.project,
                new BaseSources(folder.project, null, folder.eventEngine, null, null, folder.config, null),
                folder.eventEngine, folder.fileProc, folder.project.getAppLock());
        Migration51 step = new Migration51(new Messages(folder.config, null, null, null), folder.project,
                folder.fileProc, new AstGenerator(), console, folder.web, folder.desktop, folder.core, portal,
                new SpringVersionMigrator(folder.project, folder.fileProc, folder.web, folder.desktop, folder.core, portal));

        assertTrue(step.migrate(step.getTargetVersion(), step.getOptions()));

        assertEquals("configure(webModule) {\n"
                + "    task deployConf(type: Copy) {\n"
                + "        from file('src')\n"
                + "    }\n"
                + "\n"
                + "    task clearMessagesCache(type: CubaClearMessagesCache) {\n"
                + "        appName = 'app'\n"
                + "    }\n"
                + "    deployConf.dependsOn clearMessagesCache\n"
                + "}\n", Files.readString(buildGradle));
        String webProperties = Files.readString(webAppProperties);
        assertTrue(webProperties.contains("cuba-metadata.xml metadata.xml cuba-gui-metadata.xml cuba-web-metadata.xml"), webProperties);
        assertTrue(webProperties.contains("cuba-persistence.xml persistence.xml"), webProperties);
        assertTrue(Files.readString(spring).contains("spring-beans-3.1.xsd"), Files.readString(spring));
    }
}
