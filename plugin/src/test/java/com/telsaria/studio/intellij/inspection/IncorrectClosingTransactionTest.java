/*
 * Writes a minimal Transaction interface and an Importer class in which one method ends its
 * transaction inside the try body and another ends it in the finally block. It then opens the
 * folder with PluginHost and expects a single problem, in the first method.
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
 * The transaction inspection that plugin.xml declares, run by the host over a Java file of a project
 * folder: a local transaction ended inside the try body is reported; one ended in the finally block of
 * the try that follows its creation is not.
 */
@Tag("ide")
class IncorrectClosingTransactionTest {
    @TempDir
    Path projectDir;

    /**
     * Root disposable for the host, disposed after each test.
     */
    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    /**
     * Writes UTF-8 text under the project folder, creating missing directories first.
     */
    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void reportsATransactionEndedOutsideTheFinallyBlock() throws Exception {
        // The inspection looks for calls to end() on this Transaction type, the interface that
        // Importer imports.
        write("com/telsaria/cuba/core/Transaction.java", "package com.telsaria.cuba.core;\n\n"
                + "public interface Transaction {\n    void commit();\n\n    void end();\n}\n");
        write("com/demo/Importer.java", "package com.demo;\n\n"
                + "import com.telsaria.cuba.core.Transaction;\n\n"
                + "public class Importer {\n"
                + "    Transaction create() {\n        return null;\n    }\n\n"
                + "    void wrong() {\n"
                + "        Transaction tx = create();\n"
                + "        try {\n"
                + "            tx.commit();\n"
                + "            tx.end();\n"
                + "        } finally {\n"
                + "        }\n"
                + "    }\n\n"
                + "    void right() {\n"
                + "        Transaction tx = create();\n"
                + "        try {\n"
                + "            tx.commit();\n"
                + "        } finally {\n"
                + "            tx.end();\n"
                + "        }\n"
                + "    }\n"
                + "}\n");

        List<String> problems = new PluginHost(projectDir, root).runInspections("com/demo/Importer.java");

        // The message names the method that holds the misplaced end() call; right() produces no
        // report.
        assertEquals(List.of("com/demo/Importer.java:14: IncorrectClosingTransaction: CUBA: Incorrect closing transaction wrong"),
                problems);
    }
}
