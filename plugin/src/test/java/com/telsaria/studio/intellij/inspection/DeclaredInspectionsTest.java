/*
 * Each test writes Java or XML sources into a temporary project folder, opens the folder with
 * PluginHost and checks the problem lines that runInspections returns for one file. Each line has
 * the form "path:line: inspection: message". Small Java sources for the platform Entity interface
 * and the commons-logging Log give the inspected code types to resolve. The field group test also
 * writes IDE module files and a build script, because its inspection depends on the platform
 * version.
 */
package com.telsaria.studio.intellij.inspection;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.host.PluginHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Java inspections that plugin.xml declares, run by the host over a file of a CUBA project folder:
 * a Throwable logged as the only argument of error loses its stack trace; one passed beside a message
 * does not. The XML ones over a screen descriptor: a grid row with more cells than the grid's columns; and, in a
 * project whose build script names platform 6.5 or later, a field group's field that has only an id.
 */
@Tag("ide")
class DeclaredInspectionsTest {
    /**
     * JUnit gives each test a new empty folder, so the files of one test never reach another.
     */
    @TempDir
    Path projectDir;

    /**
     * Root disposable that the hosts are created with; it is disposed after every test.
     */
    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    /**
     * Writes UTF-8 text under the project folder and creates parent directories first.
     */
    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void reportsAThrowableLoggedWithoutItsStackTrace() throws Exception {
        // the platform's Entity class makes the folder a CUBA project
        write("com/telsaria/cuba/core/entity/Entity.java", "package com.telsaria.cuba.core.entity;\n\npublic interface Entity {\n}\n");
        // Log declares both error(Object) and error(Object, Throwable), so log.error(e) binds to
        // the one-argument overload, which is the call expected to be reported.
        write("org/apache/commons/logging/Log.java", "package org.apache.commons.logging;\n\n"
                + "public interface Log {\n    void error(Object message);\n\n    void error(Object message, Throwable t);\n}\n");
        write("com/demo/Importer.java", "package com.demo;\n\n"
                + "import org.apache.commons.logging.Log;\n\n"
                + "public class Importer {\n"
                + "    private Log log;\n\n"
                + "    void run() {\n"
                + "        try {\n"
                + "            run();\n"
                + "        } catch (RuntimeException e) {\n"
                + "            log.error(e);\n"
                + "            log.error(\"import failed\", e);\n"
                + "        }\n"
                + "    }\n"
                + "}\n");

        List<String> problems = new PluginHost(projectDir, root).runInspections("com/demo/Importer.java");

        assertEquals(1, problems.size(), problems.toString());
        assertEquals("com/demo/Importer.java:12: LogExceptionLosesStacktrace: CUBA: Incorect method parametr: e", problems.get(0));
    }

    @Test
    void reportsAGridRowWiderThanItsColumns() throws Exception {
        write("com/demo/web/customer-edit.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<window xmlns=\"http://www.telsaria.com/schema/cuba/gui/window.xsd\" class=\"com.demo.web.CustomerEdit\">\n"
                + "    <layout>\n"
                + "        <grid>\n"
                + "            <columns count=\"2\"/>\n"
                + "            <rows>\n"
                + "                <row><label/><label/></row>\n"
                + "                <row><label/><label/><label/></row>\n"
                + "            </rows>\n"
                + "        </grid>\n"
                + "    </layout>\n"
                + "</window>\n");

        List<String> problems = new PluginHost(projectDir, root).runInspections("com/demo/web/customer-edit.xml");

        // The numbers in the message are the row's cell count followed by the declared column
        // count: 3 and 2.
        assertEquals(List.of("com/demo/web/customer-edit.xml:8: GridLayout: CUBA: Wrong count: 3, 2"), problems);
    }

    @Test
    void reportsAFieldGroupFieldWithOnlyAnIdOnThePlatformTheBuildScriptNames() throws Exception {
        write("com/telsaria/cuba/core/entity/Entity.java", "package com.telsaria.cuba.core.entity;\n\npublic interface Entity {\n}\n");
        // one IDE module whose content root is the folder, and its build script
        write(".idea/modules.xml", "<project version=\"4\">\n  <component name=\"ProjectModuleManager\">\n    <modules>\n"
                + "      <module filepath=\"$PROJECT_DIR$/.idea/modules/demo.iml\" />\n    </modules>\n  </component>\n</project>\n");
        // As in the other module files, the content url points from .idea/modules back to the
        // project folder, so build.gradle lies at the module's content root.
        write(".idea/modules/demo.iml", "<module type=\"JAVA_MODULE\" version=\"4\">\n  <component name=\"NewModuleRootManager\">\n"
                + "    <content url=\"file://$MODULE_DIR$/../..\" />\n  </component>\n</module>\n");
        // cubaVersion 7.2.5 is at or above 6.5, the threshold for the field group check; below it
        // the field with only an id would not be expected.
        write("build.gradle", "buildscript {\n    ext.cubaVersion = '7.2.5'\n}\n");
        write("com/demo/web/customer-edit.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<window xmlns=\"http://www.telsaria.com/schema/cuba/gui/window.xsd\" class=\"com.demo.web.CustomerEdit\">\n"
                + "    <layout>\n"
                + "        <fieldGroup>\n"
                + "            <field id=\"name\"/>\n"
                + "            <field id=\"email\" property=\"email\"/>\n"
                + "        </fieldGroup>\n"
                + "    </layout>\n"
                + "</window>\n");

        List<String> problems = new PluginHost(projectDir, root).runInspections("com/demo/web/customer-edit.xml");

        assertEquals(List.of("com/demo/web/customer-edit.xml:5: FieldGroupPropertyImplicitly: CUBA: Property implicitly"), problems);
    }
}
