/*
 * Builds a one-module project on disk from handwritten sources, opens it in a PluginHost,
 * publishes a created-inverse-attribute event for two entities on the project's message bus, then
 * reads the messages file back through its PSI document and checks for the new key. The event goes
 * through a sync publisher, so the component's listener has run by the time the file is read. The
 * host and everything it set up are released through the root disposable after each test.
 */
package com.telsaria.studio.intellij;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.telsaria.studio.backend.model.EntityAttributeModel;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.msg.CreatedInverseEntityAttrListener;
import com.telsaria.studio.host.PluginHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The declared project component, created by the host with the project: when the attribute panel tells that it
 * created the inverse attribute of a relation in the related entity, the component adds the attribute's message
 * key to the related entity's messages pack.
 */
@Tag("ide")
class GlobalProjectComponentTest {
    /**
     * A fresh folder for each test; every written path resolves under it, and the module file's
     * content root points back to it.
     */
    @TempDir
    Path projectDir;

    /**
     * The host's parent: disposing it in tearDown closes the project the test opened.
     */
    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    /**
     * Writes the text as UTF-8 to a path relative to the project folder, creating missing parent
     * folders first.
     */
    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    private String entity(String name) {
        return "package com.demo.entity;\n\n@javax.persistence.Entity(name = \"demo_" + name + "\")\n"
                + "public class " + name + " implements com.telsaria.cuba.core.entity.Entity {\n}\n";
    }

    @Test
    void addsTheMessageKeyOfTheCreatedInverseAttribute() throws Exception {
        // a module over the folder, the platform's root entity interface and the JPA annotation (the host has no
        // libraries), two entities and their messages pack
        write(".idea/modules.xml", "<project version=\"4\">\n  <component name=\"ProjectModuleManager\">\n    <modules>\n"
                + "      <module filepath=\"$PROJECT_DIR$/.idea/modules/demo.iml\" />\n    </modules>\n  </component>\n</project>\n");
        // $MODULE_DIR$ is .idea/modules, so ../.. is the project folder itself, and every source
        // written at the root belongs to this module.
        write(".idea/modules/demo.iml", "<module type=\"JAVA_MODULE\" version=\"4\">\n  <component name=\"NewModuleRootManager\">\n"
                + "    <content url=\"file://$MODULE_DIR$/../..\" />\n  </component>\n</module>\n");
        write("com/telsaria/cuba/core/entity/Entity.java", "package com.telsaria.cuba.core.entity;\n\npublic interface Entity {\n}\n");
        write("javax/persistence/Entity.java", "package javax.persistence;\n\npublic @interface Entity {\n    String name() default \"\";\n}\n");
        write("com/demo/entity/Customer.java", entity("Customer"));
        write("com/demo/entity/Order.java", entity("Order"));
        // Only the two entity names have keys here, so the attribute key is the one that must be
        // added.
        write("com/demo/entity/messages.properties", "Customer=Customer\nOrder=Order\n");
        PluginHost host = new PluginHost(projectDir, root);
        Project project = host.getProject();

        // Both entities are looked up under read actions, as PSI access requires, before the event
        // is sent.
        EntityPsi order = ReadAction.compute(() -> EntityPsi.getInstance(host.findClass("com.demo.entity.Order")));
        EntityPsi customer = ReadAction.compute(() -> EntityPsi.getInstance(host.findClass("com.demo.entity.Customer")));
        // The expected key joins the related entity's name with the attribute's name: Customer and
        // orders give Customer.orders.
        project.getMessageBus().syncPublisher(CreatedInverseEntityAttrListener.TOPIC)
                .onCreatedInverseEntityAttr(order, customer, new EntityAttributeModel("orders", null, null));

        // The document, not the file on disk, holds the listener's edit whether or not it has been
        // saved.
        PsiFile messages = ReadAction.compute(() -> PsiManager.getInstance(project)
                .findFile(host.findFile("com/demo/entity/messages.properties")));
        String text = ReadAction.compute(() -> PsiDocumentManager.getInstance(project).getDocument(messages).getText());
        // The whole text is the failure message, so a failing run shows what the pack holds.
        assertTrue(text.contains("Customer.orders"), text);
    }
}
