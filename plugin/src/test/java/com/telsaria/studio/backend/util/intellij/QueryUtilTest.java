/*
 * Checks that QueryUtil.uniqueByFqn lets through only one class per qualified name. Two sources
 * are written and PluginHost opens the folder. Customer is then taken twice, through findClass and
 * through findClassToEdit, alongside CustomerType. The Disposable is released after each test.
 */
package com.telsaria.studio.backend.util.intellij;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiClass;
import com.intellij.util.CollectionQuery;
import com.telsaria.studio.host.PluginHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * QueryUtil.uniqueByFqn over classes of a project folder opened by the host example: a class met
 * twice (its file and an in-memory copy of it) comes out once.
 */
@Tag("ide")
class QueryUtilTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void classesWithTheSameQualifiedNameComeOutOnce() throws Exception {
        // The annotation is written fully qualified, so the source needs no import.
        write("com/demo/entity/Customer.java", "package com.demo.entity;\n\n"
                + "@javax.persistence.Entity(name = \"demo_Customer\")\npublic class Customer {\n}\n");
        write("com/demo/entity/CustomerType.java", "package com.demo.entity;\n\n"
                + "public enum CustomerType {\n    RETAIL, WHOLESALE\n}\n");
        PluginHost host = new PluginHost(projectDir, root);
        PsiClass customer = host.findClass("com.demo.entity.Customer");
        // A second object with the same qualified name as customer: the duplicate the query should
        // drop.
        PsiClass customerCopy = host.findClassToEdit("com.demo.entity.Customer");
        PsiClass type = host.findClass("com.demo.entity.CustomerType");

        // CollectionQuery wraps the fixed three-element list; findAll runs the filtered query, and
        // List.copyOf holds the result.
        List<PsiClass> unique = List.copyOf(QueryUtil.uniqueByFqn(
                new CollectionQuery<>(List.of(customer, type, customerCopy))).findAll());

        // Three inputs with two distinct names, Customer and CustomerType, so two results are
        // expected.
        assertEquals(2, unique.size());
        // Compared as a set, so the test checks which names remain, not their order or which of
        // the two Customer objects is kept.
        assertEquals(Set.of("com.demo.entity.Customer", "com.demo.entity.CustomerType"),
                unique.stream().map(PsiClass::getQualifiedName).collect(Collectors.toSet()));
    }
}
