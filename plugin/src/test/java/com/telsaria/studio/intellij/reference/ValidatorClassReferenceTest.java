/*
 * Checks that the class attribute of a validator tag in a window descriptor resolves only to
 * classes implementing Field.Validator. The platform Entity interface, Field with its nested
 * Validator, a ZipValidator and a plain Customer class are written as sources. A descriptor then
 * names each class in a validator tag. Every attribute value of the descriptor is queried in a
 * read action, and each ValidatorClassReference is recorded as "value -> class name or null".
 */
package com.telsaria.studio.intellij.reference;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.source.resolve.reference.ReferenceProvidersRegistry;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlFile;
import com.telsaria.studio.host.PluginHost;
import com.telsaria.studio.intellij.reference.provider.ValidatorClassReference;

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
 * The class of a validator tag in a window descriptor, through the reference contributor that plugin.xml
 * declares, asked as the IDE's XML PSI asks it: a Field.Validator class resolves, a class that is no
 * validator stays unresolved.
 */
@Tag("ide")
class ValidatorClassReferenceTest {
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
    void resolvesTheClassOfAValidatorTagOnlyToAValidator() throws Exception {
        // The platform Entity interface, which the project sources include for the plug-in.
        write("com/telsaria/cuba/core/entity/Entity.java",
                "package com.telsaria.cuba.core.entity;\n\npublic interface Entity {\n}\n");
        // Validator is nested, so a validator implements Field.Validator and its qualified name
        // ends in Field.Validator.
        write("com/telsaria/cuba/gui/components/Field.java",
                "package com.telsaria.cuba.gui.components;\n\npublic interface Field {\n    interface Validator {\n    }\n}\n");
        write("com/demo/web/ZipValidator.java", "package com.demo.web;\n\n"
                + "import com.telsaria.cuba.gui.components.Field;\n\n"
                + "public class ZipValidator implements Field.Validator {\n}\n");
        // An ordinary class used as the negative case.
        write("com/demo/web/Customer.java", "package com.demo.web;\n\npublic class Customer {\n}\n");
        // The window namespace is what makes this a screen descriptor. The two validator tags name
        // the validator and the plain class.
        write("com/demo/web/customer-edit.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<window xmlns=\"http://schemas.telsaria.com/cuba/screen/window.xsd\" caption=\"Customer\">\n"
                + "    <layout>\n"
                + "        <textField id=\"zipField\">\n"
                + "            <validator class=\"com.demo.web.ZipValidator\"/>\n"
                + "        </textField>\n"
                + "        <textField id=\"nameField\">\n"
                + "            <validator class=\"com.demo.web.Customer\"/>\n"
                + "        </textField>\n"
                + "    </layout>\n"
                + "</window>\n");
        PluginHost host = new PluginHost(projectDir, root);

        // The result is built inside a read action because it reads PSI.
        List<String> resolved = ReadAction.compute(() -> {
            XmlFile file = (XmlFile) PsiManager.getInstance(host.getProject())
                    .findFile(host.findFile("com/demo/web/customer-edit.xml"));
            List<String> results = new ArrayList<>();
            // Every attribute value is asked, including id and caption, but only validator class
            // references are counted.
            for (XmlAttributeValue value : PsiTreeUtil.findChildrenOfType(file, XmlAttributeValue.class)) {
                for (PsiReference reference : ReferenceProvidersRegistry.getReferencesFromProviders(value)) {
                    // References of other kinds from the same values are skipped, so ids and
                    // captions add nothing.
                    if (reference instanceof ValidatorClassReference) {
                        PsiElement target = reference.resolve();
                        // An unresolved reference prints null, for example "com.demo.web.Customer
                        // -> null".
                        results.add(value.getValue() + " -> "
                                + (target instanceof PsiClass ? ((PsiClass) target).getName() : null));
                    }
                }
            }
            return results;
        });

        // Both validator class attributes give a reference, but only ZipValidator resolves.
        // Customer's reference is still there, unresolved.
        assertEquals(List.of("com.demo.web.ZipValidator -> ZipValidator", "com.demo.web.Customer -> null"), resolved);
    }
}
