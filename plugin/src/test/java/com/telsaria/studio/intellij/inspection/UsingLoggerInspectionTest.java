/*
 * Runs the logger inspection through a PluginHost over an Importer class in a temporary folder.
 * One test lists its problems; the other applies its rewrite action and compares the resulting
 * text. Each test writes its own Importer.java through the write helper before it creates the
 * host. The first version mixes standard-stream prints, a print to a PrintStream parameter and a
 * printStackTrace call; the second has a log field of type org.slf4j.Logger and one print.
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
 * The logger inspection that plugin.xml declares, run by the host over a Java file of a project folder:
 * printing to System.out and System.err and a bare printStackTrace() are reported; a print to another
 * stream is not; in a class with a logger, the offered fix turns the print into a logger call.
 */
@Tag("ide")
class UsingLoggerInspectionTest {
    /**
     * A new temporary folder for each test, so the two Importer.java versions never meet.
     */
    @TempDir
    Path projectDir;

    /**
     * Parent of each host, disposed after every test together with whatever is registered under
     * it.
     */
    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    /**
     * Creates missing package directories, then writes the text as UTF-8, overwriting any file
     * already at that path.
     */
    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void reportsPrintingWhereALoggerBelongs() throws Exception {
        write("com/telsaria/cuba/core/entity/Entity.java", "package com.telsaria.cuba.core.entity;\n\n"
                + "public interface Entity {\n}\n");
        write("com/demo/Importer.java", "package com.demo;\n\n"
                + "import java.io.PrintStream;\n\n"
                + "public class Importer {\n"
                + "    void run(PrintStream report) {\n"
                + "        System.out.println(\"started\");\n"
                + "        report.println(\"kept\");\n"
                + "        try {\n"
                + "            System.err.print(\"failing\");\n"
                + "        } catch (RuntimeException e) {\n"
                + "            e.printStackTrace();\n"
                + "        }\n"
                + "    }\n"
                + "}\n");

        List<String> problems = new PluginHost(projectDir, root).runInspections("com/demo/Importer.java");

        assertEquals(List.of("com/demo/Importer.java:7: UsingLogger: CUBA: Incorrect use system out err",
                        "com/demo/Importer.java:10: UsingLogger: CUBA: Incorrect use system out err",
                        "com/demo/Importer.java:12: UsingLogger: CUBA: Incorrect use system out err"),
                problems);
    }

    @Test
    void turnsAPrintIntoACallOfTheClassLogger() throws Exception {
        write("com/telsaria/cuba/core/entity/Entity.java", "package com.telsaria.cuba.core.entity;\n\n"
                + "public interface Entity {\n}\n");
        // The Logger stub declares only info(String), which is the method the rewritten line is
        // expected to call.
        write("org/slf4j/Logger.java", "package org.slf4j;\n\npublic interface Logger {\n    void info(String msg);\n}\n");
        // The field named log, of type org.slf4j.Logger, is the logger that the rewritten call
        // goes through.
        write("com/demo/Importer.java", "package com.demo;\n\n"
                + "public class Importer {\n"
                + "    private final org.slf4j.Logger log = null;\n\n"
                + "    void run() {\n"
                + "        System.out.println(\"started\");\n"
                + "    }\n"
                + "}\n");

        String text = new PluginHost(projectDir, root).applyInspectionFix("com/demo/Importer.java",
                "Transform statement to logger call method");

        // Whole-text equality shows that only the print line changes: System.out.println becomes
        // log.info with the same argument, and no import or field is added.
        assertEquals("package com.demo;\n\n"
                + "public class Importer {\n"
                + "    private final org.slf4j.Logger log = null;\n\n"
                + "    void run() {\n"
                + "        log.info(\"started\");\n"
                + "    }\n"
                + "}\n", text);
    }
}
