package com.telsaria.studio.ui.migration;

import com.telsaria.studio.backend.BaseSources;
import com.telsaria.studio.backend.appprops.PortalAppPropertiesLoader;
import com.telsaria.studio.backend.appprops.ProjectFolder;
import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.backend.vcs.VcsSupport;
import com.telsaria.studio.common.Console;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.ui.pm.migrators.SpringVersionMigrator;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The migration step to 5.2 replaces the servletApi dependency of build.gradle, adds the
 * webResourcesTs context-param to web.xml, moves views.xml from core to global and renames
 * cuba.connectionUrl.
 */
class Migration52Test {

    @TempDir
    Path dir;

    @Test
    void replacesTheServletApiAndMovesTheViews() throws Exception {
        ProjectFolder folder = new ProjectFolder(dir, "global", "core", "gui", "web");
        for (String module : new String[]{"global", "gui"}) {
            Files.createDirectories(dir.resolve("modules/" + module + "/src"));
        }
        folder.webXml("core", "classpath:app.properties");
        folder.write("modules/core/src/app.properties", "cuba.viewsConfig = cuba-views.xml views.xml\n");
        folder.write("modules/core/src/views.xml", "<views/>\n");
        folder.webXml("web", "classpath:web-app.properties");
        Path webAppProperties = folder.write("modules/web/src/web-app.properties",
                "cuba.connectionUrl = http://localhost:8080/app-core\n");
        Path buildGradle = folder.write("build.gradle", "def servletApi = 'org.apache.tomcat:servlet-api:6.0.20'\n"
                + "configure(webModule) {\n"
                + "}\n");
        Console console = new Console() {
            public OutputStream getOutputStream() { return OutputStream.nullOutputStream(); }
            public void println(String text) { }
            public void printlnHtml(String html) { }
        };
        PortalAppPropertiesLoader portal = new PortalAppPropertiesLoader(folder.config, folder.project,
                new BaseSources(folder.project, null, folder.eventEngine, null, null, folder.config, null),
                folder.eventEngine, folder.fileProc, folder.project.getAppLock());
        Migration52 step = new Migration52(new Messages(folder.config, null, null, null), console,
                folder.fileProc, folder.project, new AstGenerator(), new VcsSupport(folder.project, console),
                folder.eventEngine, folder.web, folder.desktop, folder.core, portal,
                new SpringVersionMigrator(folder.project, folder.fileProc, folder.web, folder.desktop, folder.core, portal));

        assertTrue(step.migrate(step.getTargetVersion(), step.getOptions()));

        assertEquals("def servletApi = 'org.apache.tomcat:tomcat-servlet-api:7.0.53'\n"
                + "configure(webModule) {\n"
                + "}\n", Files.readString(buildGradle));
        assertTrue(Files.readString(dir.resolve("modules/web/web/WEB-INF/web.xml")).contains("<param-name>webResourcesTs</param-name>"));
        assertFalse(Files.exists(dir.resolve("modules/core/src/views.xml")));
        assertEquals("<views/>\n", Files.readString(dir.resolve("modules/global/src/views.xml")));
        assertTrue(Files.readString(webAppProperties).contains("cuba.viewsConfig = cuba-views.xml views.xml"),
                Files.readString(webAppProperties));
        assertTrue(Files.readString(webAppProperties).contains("cuba.connectionUrlList = http://localhost:8080/app-core"));
    }

    @Test
    void migratesModulesThatHaveNoAppPropertiesFile() throws Exception {
        ProjectFolder folder = new ProjectFolder(dir, "core", "web");
        for (String module : new String[]{"core", "web"}) {
            folder.webXml(module, "classpath:" + module + "-app.properties");
            Files.createDirectories(dir.resolve("modules/" + module + "/src"));
        }
        folder.write("build.gradle", "configure(webModule) {\n}\n");
        Console console = new Console() {
            public OutputStream getOutputStream() { return OutputStream.nullOutputStream(); }
            public void println(String text) { }
            public void printlnHtml(String html) { }
        };
        PortalAppPropertiesLoader portal = new PortalAppPropertiesLoader(folder.config, folder.project,
                new BaseSources(folder.project, null, folder.eventEngine, null, null, folder.config, null),
                folder.eventEngine, folder.fileProc, folder.project.getAppLock());
        Migration52 step = new Migration52(new Messages(folder.config, null, null, null), console,
                folder.fileProc, folder.project, new AstGenerator(), new VcsSupport(folder.project, console),
                folder.eventEngine, folder.web, folder.desktop, folder.core, portal,
                new SpringVersionMigrator(folder.project, folder.fileProc, folder.web, folder.desktop, folder.core, portal));

        assertTrue(step.migrate(step.getTargetVersion(), step.getOptions()));
    }
}
