/*
 * Checks that the declared reference contributor resolves the name of an fts-config include tag to
 * a field of the class named by the enclosing entity tag. A plain Customer class and an fts.xml
 * file are written into a temporary project. The host opens that project, and the XML attribute
 * values of the file are then queried inside a read action. Each reference that resolves to a
 * field is recorded as "Class.field".
 */
package com.telsaria.studio.intellij.reference;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.source.resolve.reference.ReferenceProvidersRegistry;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlFile;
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
 * The reference contributor that plugin.xml declares, asked through the core's reference provider
 * registry for the contributed references of an attribute value, as the IDE's XML PSI asks it: the name of an include tag of an fts-config entity
 * resolves to the entity class's field.
 */
@Tag("ide")
class CubaReferenceContributorTest {
    /**
     * A fresh per-test directory that becomes the host's project root.
     */
    @TempDir
    Path projectDir;

    /**
     * Owns the host, and is disposed after each test.
     */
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
    void resolvesAnFtsIncludeNameToTheEntityField() throws Exception {
        // Customer needs no entity annotations here. Only its name field is looked up, through the
        // class attribute of the entity tag.
        write("com/demo/Customer.java", "package com.demo;\n\npublic class Customer {\n    private String name;\n}\n");
        write("com/demo/fts.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<fts-config>\n"
                + "    <entities>\n"
                + "        <entity class=\"com.demo.Customer\">\n"
                + "            <include name=\"name\"/>\n"
                + "        </entity>\n"
                + "    </entities>\n"
                + "</fts-config>\n");
        // The host must be built after the files are written, so that the project it opens
        // contains them.
        PluginHost host = new PluginHost(projectDir, root);

        // PSI reads happen inside a read action, and the list is returned out of it.
        List<String> resolved = ReadAction.compute(() -> {
            XmlFile file = (XmlFile) PsiManager.getInstance(host.getProject()).findFile(host.findFile("com/demo/fts.xml"));
            List<String> targets = new ArrayList<>();
            for (XmlAttributeValue value : PsiTreeUtil.findChildrenOfType(file, XmlAttributeValue.class)) {
                // Only the value "name" is checked. The class attribute value "com.demo.Customer"
                // is skipped, so class references cannot enter the result.
                if (!"name".equals(value.getValue())) {
                    continue;
                }
                // Asks the registry the way the XML PSI does, so the references come from the
                // contributor registered through plugin.xml.
                for (PsiReference reference : ReferenceProvidersRegistry.getReferencesFromProviders(value)) {
                    PsiElement target = reference.resolve();
                    // Other targets such as classes are ignored, and only fields are recorded.
                    if (target instanceof PsiField) {
                        targets.add(((PsiField) target).getContainingClass().getName() + "." + ((PsiField) target).getName());
                    }
                }
            }
            return targets;
        });

        // Exactly one reference: include name="name" maps to field name of Customer.
        assertEquals(List.of("Customer.name"), resolved);
    }
}
