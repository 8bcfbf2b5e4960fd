/*
 * Checks that the declared UAST reference contributor resolves the attribute list of an entity's
 * NamePattern to the entity's fields. The platform Entity interface, the JPA Entity annotation and
 * NamePattern are written as sources beside the Customer entity. Every string literal of
 * Customer.java is then asked for contributed references in a read action. Each field target is
 * recorded as "Class.field".
 */
package com.telsaria.studio.intellij.reference;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.source.resolve.reference.ReferenceProvidersRegistry;
import com.intellij.psi.util.PsiTreeUtil;
import com.telsaria.studio.host.PluginHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The UAST reference contributor that plugin.xml declares, asked through the core's reference provider
 * registry for the contributed references of a string literal, as the IDE's Java PSI asks it: the
 * attribute names of an entity's name pattern resolve to the entity's fields.
 */
@Tag("ide")
class UastCubaReferenceContributorTest {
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
    void resolvesTheNamePatternAttributesToTheEntityFields() throws Exception {
        // The interface that marks Customer as a platform entity.
        write("com/telsaria/cuba/core/entity/Entity.java", "package com.telsaria.cuba.core.entity;\n\npublic interface Entity {\n}\n");
        write("javax/persistence/Entity.java", "package javax.persistence;\n\npublic @interface Entity {\n    String name() default \"\";\n}\n");
        // The annotation whose single value holds the pattern.
        write("com/telsaria/chile/core/annotations/NamePattern.java", "package com.telsaria.chile.core.annotations;\n\n"
                + "public @interface NamePattern {\n    String value();\n}\n");
        // The pattern "%s %s|name,email" lists attributes after the bar. name and email must each
        // resolve to a field declared below.
        write("com/demo/entity/Customer.java", "package com.demo.entity;\n\n"
                + "import com.telsaria.chile.core.annotations.NamePattern;\n"
                + "import javax.persistence.Entity;\n\n"
                + "@NamePattern(\"%s %s|name,email\")\n"
                + "@Entity(name = \"demo_Customer\")\n"
                + "public class Customer implements com.telsaria.cuba.core.entity.Entity {\n"
                + "    private String name;\n"
                + "    private String email;\n"
                + "}\n");
        // Files must exist before the host opens the project.
        PluginHost host = new PluginHost(projectDir, root);

        List<String> resolved = ReadAction.compute(() -> {
            PsiJavaFile file = (PsiJavaFile) PsiManager.getInstance(host.getProject()).findFile(host.findFile("com/demo/entity/Customer.java"));
            List<String> targets = new ArrayList<>();
            // Every literal is asked, including "demo_Customer" of the Entity annotation. That
            // literal adds nothing, because only field targets are kept.
            for (PsiLiteralExpression literal : PsiTreeUtil.findChildrenOfType(file, PsiLiteralExpression.class)) {
                // Several references can come from one literal. The pattern yields one per
                // attribute name, in the order they are written.
                for (PsiReference reference : ReferenceProvidersRegistry.getReferencesFromProviders(literal)) {
                    PsiElement target = reference.resolve();
                    if (target instanceof PsiField) {
                        targets.add(((PsiField) target).getContainingClass().getName() + "." + ((PsiField) target).getName());
                    }
                }
            }
            return targets;
        });

        // The order matches the attribute list in the pattern: name first, then email.
        assertEquals(List.of("Customer.name", "Customer.email"), resolved);
    }
}
