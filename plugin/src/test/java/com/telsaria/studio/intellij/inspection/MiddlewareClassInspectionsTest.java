/*
 * Checks two middleware inspections by writing stub annotations and demo classes into a temporary
 * folder, running a PluginHost over one file at a time, and comparing its exact list of problems.
 * Every file is written through the write helper before the host is created. In the first test one
 * host inspects two classes in turn; the second test builds its host over a folder holding only
 * the annotation and the exception. Each problem string carries the path, line, inspection id and
 * message, so the line number proves where the report lands.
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
 * The Java inspections of middleware classes that plugin.xml declares, run by the host over a file of a
 * CUBA project folder: on the platform the build script names, a bean annotated ManagedBean is reported on
 * the annotation, a Spring component is not; an exception supported by the client whose constructor takes
 * a Throwable is reported on the parameter's type, one taking a message only is not.
 */
@Tag("ide")
class MiddlewareClassInspectionsTest {
    /**
     * A fresh temporary folder for each test, so the second test sees none of the module files,
     * build script or Entity source that the first test writes.
     */
    @TempDir
    Path projectDir;

    /**
     * Parent for the host, disposed after each test together with whatever is registered under it.
     */
    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    /**
     * Writes UTF-8 text at a path relative to the folder. The package directories are created
     * first because Files.write fails when the parent directory is missing.
     */
    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void reportsAManagedBeanOnThePlatformTheBuildScriptNames() throws Exception {
        write("com/telsaria/cuba/core/entity/Entity.java", "package com.telsaria.cuba.core.entity;\n\npublic interface Entity {\n}\n");
        // one IDE module whose content root is the folder, and its build script
        write(".idea/modules.xml", "<project version=\"4\">\n  <component name=\"ProjectModuleManager\">\n    <modules>\n"
                + "      <module filepath=\"$PROJECT_DIR$/.idea/modules/demo.iml\" />\n    </modules>\n  </component>\n</project>\n");
        // The content root $MODULE_DIR$/../.. climbs from .idea/modules back to projectDir, so the
        // module covers the build script and every source below it.
        write(".idea/modules/demo.iml", "<module type=\"JAVA_MODULE\" version=\"4\">\n  <component name=\"NewModuleRootManager\">\n"
                + "    <content url=\"file://$MODULE_DIR$/../..\" />\n  </component>\n</module>\n");
        // The build script sets the platform version through ext.cubaVersion inside buildscript;
        // this is the platform the test name refers to.
        write("build.gradle", "buildscript {\n    ext.cubaVersion = '7.2.5'\n}\n");
        // ManagedBean and the Spring Component annotation are written as sources with the same
        // single value element, so the two demo classes differ only in which annotation they
        // carry.
        write("javax/annotation/ManagedBean.java", "package javax.annotation;\n\npublic @interface ManagedBean {\n    String value() default \"\";\n}\n");
        write("org/springframework/stereotype/Component.java", "package org.springframework.stereotype;\n\n"
                + "public @interface Component {\n    String value() default \"\";\n}\n");
        write("com/demo/core/OrderWorker.java", "package com.demo.core;\n\n"
                + "import javax.annotation.ManagedBean;\n\n"
                + "@ManagedBean(\"demo_OrderWorker\")\n"
                + "public class OrderWorker {\n"
                + "}\n");
        write("com/demo/core/InvoiceWorker.java", "package com.demo.core;\n\n"
                + "import org.springframework.stereotype.Component;\n\n"
                + "@Component(\"demo_InvoiceWorker\")\n"
                + "public class InvoiceWorker {\n"
                + "}\n");

        // One host serves both runs, and each call returns the problems of the named file only.
        PluginHost host = new PluginHost(projectDir, root);

        assertEquals(List.of("com/demo/core/OrderWorker.java:5: UsingManagedBean: CUBA: Using managed bean wrong"),
                host.runInspections("com/demo/core/OrderWorker.java"));
        // The Spring-annotated class yields an empty list.
        assertEquals(List.of(), host.runInspections("com/demo/core/InvoiceWorker.java"));
    }

    @Test
    void reportsAThrowableParameterOfAnExceptionSupportedByTheClient() throws Exception {
        write("com/telsaria/cuba/core/global/SupportedByClient.java", "package com.telsaria.cuba.core.global;\n\n"
                + "public @interface SupportedByClient {\n}\n");
        write("com/demo/core/OrderException.java", "package com.demo.core;\n\n"
                + "import com.telsaria.cuba.core.global.SupportedByClient;\n\n"
                + "@SupportedByClient\n"
                + "public class OrderException extends RuntimeException {\n"
                + "    public OrderException(String message) {\n"
                + "        super(message);\n"
                + "    }\n\n"
                + "    public OrderException(String message, Throwable cause) {\n"
                + "        super(message, cause);\n"
                + "    }\n"
                + "}\n");

        List<String> problems = new PluginHost(projectDir, root).runInspections("com/demo/core/OrderException.java");

        assertEquals(List.of("com/demo/core/OrderException.java:11: DangerousUseSupportedByClient: CUBA: Dangerous use supported by client wrong"),
                problems);
    }
}
