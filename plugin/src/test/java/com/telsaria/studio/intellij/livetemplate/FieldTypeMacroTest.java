/*
 * Checks the cubaFormFieldType live-template macro by expanding it by hand at a tag inside a form.
 * The test builds a project folder with a project library whose jar name carries a version, stub
 * JPA annotations, an entity with a Boolean field, and a screen descriptor. The descriptor's form
 * is bound to a data container of that entity. The macro is found by name among the plugin.xml
 * macro entries. It is run with a hand-made expression context and a constant parameter
 * expression, and its result is compared for a present and a missing attribute.
 */
package com.telsaria.studio.intellij.livetemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.ExpressionContext;
import com.intellij.codeInsight.template.Macro;
import com.intellij.codeInsight.template.Result;
import com.intellij.codeInsight.template.TextResult;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.telsaria.studio.host.PluginHost;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The live-template macro "cubaFormFieldType" plugin.xml declares, expanded inside a form of a screen
 * descriptor: it gives the form component tag of the named attribute of the form's data container's
 * entity (a check box for a Boolean), and a text field for a name the entity lacks.
 */
@Tag("ide")
class FieldTypeMacroTest {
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

    /**
     * Instantiates every liveTemplateMacro entry in plugin.xml in turn, through its no-argument
     * constructor, and returns the first whose getName() matches. So each entry before the match
     * must also load and construct. If none matches, an AssertionError is thrown.
     */
    private static Macro declaredMacro() throws Exception {
        try (InputStream in = FieldTypeMacroTest.class.getClassLoader().getResourceAsStream("META-INF/plugin.xml")) {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getDocumentElement().getElementsByTagName("liveTemplateMacro");
            for (int i = 0; i < nodes.getLength(); i++) {
                Macro macro = (Macro) Class.forName(((Element) nodes.item(i)).getAttribute("implementation"))
                        .getDeclaredConstructor().newInstance();
                if (macro.getName().equals("cubaFormFieldType")) {
                    return macro;
                }
            }
        }
        throw new AssertionError("no macro cubaFormFieldType is declared");
    }

    /** The macro's result with the attribute name as its parameter, at the offset of the descriptor's editor. */
    private static String expand(Macro macro, Project project, PsiFile descriptor, int offset, String attribute) {
        // A real editor on the descriptor's document, which the context hands to the macro.
        Editor editor = EditorFactory.getInstance().createEditor(
                PsiDocumentManager.getInstance(project).getDocument(descriptor), project);
        // Only project, editor, start offset and element at that offset are supplied; the
        // anonymous class overrides nothing else.
        ExpressionContext context = new ExpressionContext() {
            @Override
            public Project getProject() {
                return project;
            }

            @Override
            public Editor getEditor() {
                return editor;
            }

            @Override
            public int getStartOffset() {
                return offset;
            }

            @Override
            public PsiElement getPsiElementAtStartOffset() {
                // Resolved anew on each call, so it gives the leaf PSI element at the offset, here
                // inside the field tag's name.
                return descriptor.findElementAt(offset);
            }
        };
        // The macro's single parameter always evaluates to the given attribute name and offers no
        // lookup items.
        Expression name = new Expression() {
            @Override
            public Result calculateResult(ExpressionContext context) {
                return new TextResult(attribute);
            }

            @Override
            public LookupElement[] calculateLookupItems(ExpressionContext context) {
                return LookupElement.EMPTY_ARRAY;
            }
        };
        // The macro reads PSI, so it runs in a read action; toString turns the TextResult into the
        // tag name.
        return ReadAction.compute(() -> macro.calculateResult(new Expression[]{name}, context).toString());
    }

    @Test
    void givesTheFormComponentOfTheAttribute() throws Exception {
        // the platform's global library, whose file name gives the platform version the macro's choice depends on
        write("lib/cuba-global-7.2.5.jar", "");
        // Registers the jar as the project library cuba-global; $PROJECT_DIR$ stands for the
        // project folder.
        write(".idea/libraries/cuba_global.xml", "<component name=\"libraryTable\">\n"
                + "  <library name=\"cuba-global\">\n    <CLASSES>\n"
                + "      <root url=\"file://$PROJECT_DIR$/lib/cuba-global-7.2.5.jar\" />\n"
                + "    </CLASSES>\n  </library>\n</component>\n");
        write("com/telsaria/cuba/core/entity/Entity.java",
                "package com.telsaria.cuba.core.entity;\n\npublic interface Entity {\n}\n");
        write("javax/persistence/Entity.java", "package javax.persistence;\n\npublic @interface Entity {\n    String name() default \"\";\n}\n");
        // A stub of the column annotation, so the field's annotation resolves too.
        write("javax/persistence/Column.java", "package javax.persistence;\n\npublic @interface Column {\n    String name() default \"\";\n}\n");
        // The entity's only attribute is the Boolean active.
        write("com/demo/entity/Customer.java", "package com.demo.entity;\n\n"
                + "@javax.persistence.Entity(name = \"demo_Customer\")\n"
                + "public class Customer implements com.telsaria.cuba.core.entity.Entity {\n"
                + "    @javax.persistence.Column(name = \"ACTIVE\")\n"
                + "    protected Boolean active;\n"
                + "}\n");
        // The form's dataContainer refers to the instance container customerDc, whose class is the
        // entity above. The macro follows this path from the form to the attribute.
        String text = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<window xmlns=\"http://schemas.telsaria.com/cuba/screen/window.xsd\">\n"
                + "    <data>\n        <instance id=\"customerDc\" class=\"com.demo.entity.Customer\"/>\n    </data>\n"
                + "    <layout>\n"
                + "        <form dataContainer=\"customerDc\">\n            <field/>\n        </form>\n"
                + "    </layout>\n"
                + "</window>\n";
        write("com/demo/web/customer-edit.xml", text);
        PluginHost host = new PluginHost(projectDir, root);
        Project project = host.getProject();
        PsiFile descriptor = PsiManager.getInstance(project).findFile(host.findFile("com/demo/web/customer-edit.xml"));
        // indexOf gives the '<', so adding 2 lands on the 'i' of the field tag name, inside the
        // form.
        int offset = text.indexOf("<field") + 2;
        Macro macro = declaredMacro();

        // active is declared Boolean, so the check-box tag is expected.
        assertEquals("checkBox", expand(macro, project, descriptor, offset, "active"));
        // The entity has no attribute by this name, so the macro falls back to the text field.
        assertEquals("textField", expand(macro, project, descriptor, offset, "missing"));
    }
}
