/*
 * Runs the injected-field inspection through a PluginHost over a temporary folder holding a build
 * script, one IDE module, a stub Inject annotation and a Sender class, then compares the exact
 * problem list. Sender assigns the same parameter to an injected field and to a plain one, so only
 * the injected assignment should be reported.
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
 * The inspection of injected fields that plugin.xml declares, run by the host over a Java file of a CUBA
 * project folder: an assignment to an injected field is reported; one to a plain field is not.
 */
@Tag("ide")
class ReassignmentInjectVariableTest {
    /**
     * JUnit supplies a new empty folder for each test and deletes it afterwards.
     */
    @TempDir
    Path projectDir;

    /**
     * Disposed after each test, taking with it anything the host registered under it.
     */
    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    /**
     * Creates any missing package directories before writing, since the paths nest several levels
     * deep.
     */
    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void reportsAnAssignmentToAnInjectedField() throws Exception {
        write("build.gradle", "buildscript {\n    ext.cubaVersion = '7.2.5'\n}\n");
        write("com/telsaria/cuba/core/entity/Entity.java", "package com.telsaria.cuba.core.entity;\n\npublic interface Entity {\n}\n");
        write(".idea/modules.xml", "<project version=\"4\">\n  <component name=\"ProjectModuleManager\">\n    <modules>\n"
                + "      <module filepath=\"$PROJECT_DIR$/.idea/modules/demo.iml\" />\n    </modules>\n  </component>\n</project>\n");
        // $MODULE_DIR$/../.. goes from .idea/modules up to projectDir, making the whole folder the
        // module's content.
        write(".idea/modules/demo.iml", "<module type=\"JAVA_MODULE\" version=\"4\">\n  <component name=\"NewModuleRootManager\">\n"
                + "    <content url=\"file://$MODULE_DIR$/../..\" />\n  </component>\n</module>\n");
        write("javax/inject/Inject.java", "package javax.inject;\n\npublic @interface Inject {\n}\n");
        write("com/demo/Notifier.java", "package com.demo;\n\npublic interface Notifier {\n}\n");
        write("com/demo/Sender.java", "package com.demo;\n\n"
                + "import javax.inject.Inject;\n\n"
                + "public class Sender {\n"
                + "    @Inject\n"
                + "    private Notifier notifier;\n"
                + "    private Notifier fallback;\n\n"
                + "    void reset(Notifier other) {\n"
                + "        fallback = other;\n"
                + "        notifier = other;\n"
                + "    }\n"
                + "}\n");

        List<String> problems = new PluginHost(projectDir, root).runInspections("com/demo/Sender.java");

        assertEquals(List.of("com/demo/Sender.java:12: ReassignmentInjectVariable: Reassignment inject variable"), problems);
    }
}
