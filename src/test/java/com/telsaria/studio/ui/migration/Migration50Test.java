package com.telsaria.studio.ui.migration;

import com.telsaria.studio.backend.appprops.ProjectFolder;
import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.common.Console;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.base.CubaProject;
import com.telsaria.studio.common.model.base.ReportsProject;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The migration step to 5.0 adds the web content of the toolkit (and of reports, when the project
 * uses it) after the cuba-web dependency of the web module, and the UI parameters to the web.xml
 * servlet.
 */
class Migration50Test {

    @TempDir
    Path dir;

    @Test
    void addsTheWebContentToTheWebModuleAndTheUiToItsServlet() throws Exception {
        ProjectFolder folder = new ProjectFolder(dir, "global", "core", "web");
        folder.project.addOwnBaseProject(new ReportsProject(new CubaProject("4.2.0")));
        Path buildGradle = folder.write("build.gradle", "buildscript {\n"
                + "    dependencies {\n"
                + "        classpath(\"com.telsaria.gradle:cuba-plugin:$cubaVersion\")\n"
                + "    }\n"
                + "}\n"
                + "configure(webModule) {\n"
                + "    dependencies {\n"
                + "        compile(globalModule)\n"
                + "        compile(\"com.telsaria.cuba:cuba-web:$cubaVersion\")\n"
                + "    }\n"
                + "}\n");
        Path webXml = folder.write("modules/web/web/WEB-INF/web.xml",
                "<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\">\n"
                + "<listener><listener-class>com.telsaria.cuba.web.gui.executors.impl.BackgroundWorkerListener</listener-class></listener>\n"
                + "<servlet><servlet-name>app</servlet-name>"
                + "<servlet-class>com.telsaria.cuba.web.sys.CubaApplicationServlet</servlet-class></servlet>\n"
                + "</web-app>\n");
        Console console = new Console() {
            public OutputStream getOutputStream() { return OutputStream.nullOutputStream(); }
            public void println(String text) { }
            public void printlnHtml(String html) { }
        };
        Migration50 step = new Migration50(new Messages(folder.config, null, null, null), console,
                folder.project, folder.fileProc, new AstGenerator());

        assertTrue(step.migrate(step.getTargetVersion(), step.getOptions()));

        assertTrue(Files.readString(buildGradle).endsWith("configure(webModule) {\n"
                + "    dependencies {\n"
                + "        compile(globalModule)\n"
                + "        compile(\"com.telsaria.cuba:cuba-web:$cubaVersion\")\n"
                + "        webcontent(\"com.telsaria.reports:reports-web:$cubaVersion:web@zip\")\n"
                + "        webcontent(\"com.telsaria.cuba:cuba-web-toolkit:$cubaVersion:web@zip\")\n"
                + "    }\n"
                + "}\n"), Files.readString(buildGradle));
        String migratedWebXml = Files.readString(webXml);
        assertTrue(migratedWebXml.contains("<param-value>com.telsaria.cuba.web.AppUI</param-value>"), migratedWebXml);
        assertTrue(migratedWebXml.contains("<param-value>com.telsaria.cuba.web.toolkit.ui.WidgetSet</param-value>"));
        assertFalse(migratedWebXml.contains("BackgroundWorkerListener"));

        // a second run adds no dependency twice
        String once = Files.readString(buildGradle);
        assertTrue(step.migrate(step.getTargetVersion(), step.getOptions()));
        assertEquals(once, Files.readString(buildGradle));
    }
}
