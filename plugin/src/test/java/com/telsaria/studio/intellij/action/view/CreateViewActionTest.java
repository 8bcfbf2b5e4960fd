package com.telsaria.studio.intellij.action.view;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiManager;
import com.telsaria.studio.host.ImportedProject;
import com.telsaria.studio.host.PluginHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The declared action that adds a view for the selected entity, run by the host on an imported CUBA project
 * folder with no licence held: it writes a view of the entity, named after it, into the project's views.xml.
 */
@Tag("ide")
class CreateViewActionTest {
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
    void addsAViewOfTheSelectedEntityToTheViewsFile() throws Exception {
        // the platform's root entity interface and the JPA annotations (the platform library here holds no classes)
        write("modules/global/src/com/telsaria/cuba/core/entity/Entity.java",
                "package com.telsaria.cuba.core.entity;\n\npublic interface Entity {\n}\n");
        write("modules/global/src/javax/persistence/Entity.java", "package javax.persistence;\n\npublic @interface Entity {\n    String name() default \"\";\n}\n");
        write("modules/global/src/javax/persistence/Table.java", "package javax.persistence;\n\npublic @interface Table {\n    String name() default \"\";\n}\n");
        write("modules/global/src/com/demo/entity/Customer.java", "package com.demo.entity;\n\n"
                + "@javax.persistence.Entity(name = \"demo_Customer\")\n"
                + "@javax.persistence.Table(name = \"DEMO_CUSTOMER\")\n"
                + "public class Customer implements com.telsaria.cuba.core.entity.Entity {\n"
                + "    protected String name;\n}\n");
        write("modules/global/src/com/demo/views.xml", "<views xmlns=\"http://www.telsaria.com/schema/cuba/view.xsd\">\n"
                + "    <view entity=\"demo_Order\" name=\"order-view\"/>\n"
                + "</views>\n");
        ImportedProject.write(projectDir, "global");
        PluginHost host = ImportedProject.open(projectDir, root);

        assertTrue(host.runAction("createView", "modules/global/src/com/demo/entity/Customer.java", -1));

        // the host keeps the edit in memory, in the file's PSI and document (nothing is saved)
        String views = ReadAction.compute(() ->
                PsiManager.getInstance(host.getProject()).findFile(host.findFile("modules/global/src/com/demo/views.xml")).getText());
        assertTrue(views.contains("name=\"order-view\"") && views.contains("entity=\"demo_Customer\"")
                && views.contains("name=\"customer-view\""), views);
    }
}
