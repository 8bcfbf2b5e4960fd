/*
 * Writes one Java enum with two constants, each passing a string to the constructor, and opens the
 * folder through PluginHost. The test reads the enum's values through EnumPsi for the class found
 * by its qualified name. Each value's name and value are paired, so the names, the values and
 * their order are checked in a single comparison.
 */
package com.telsaria.studio.backend.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.host.PluginHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An enumeration's values, read by EnumPsi through the Java enum parser that plugin.xml declares
 * on the cubaLanguageService extension point for Java classes.
 */
@Tag("ide")
class EnumPsiTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    @Test
    void readsTheValuesOfAJavaEnumeration() throws Exception {
        Path file = projectDir.resolve("com/demo/entity/CustomerGrade.java");
        Files.createDirectories(file.getParent());
        // The file's folders under the temporary folder match its package, com.demo.entity.
        Files.write(file, ("package com.demo.entity;\n\npublic enum CustomerGrade {\n"
                + "    BRONZE(\"B\"),\n    GOLD(\"G\");\n\n"
                + "    private final String id;\n\n    CustomerGrade(String id) {\n        this.id = id;\n    }\n}\n")
                .getBytes(StandardCharsets.UTF_8));
        PluginHost host = new PluginHost(projectDir, root);

        // Each value becomes name=value, so one list assertion checks both parts.
        List<String> values = EnumPsi.getInstance(host.findClass("com.demo.entity.CustomerGrade")).getValues().stream()
                .map(value -> value.getName() + "=" + value.getValue())
                .collect(Collectors.toList());

        // The values are the constructor arguments "B" and "G", listed in the order the constants
        // are declared.
        assertEquals(List.of("BRONZE=B", "GOLD=G"), values);
    }
}
