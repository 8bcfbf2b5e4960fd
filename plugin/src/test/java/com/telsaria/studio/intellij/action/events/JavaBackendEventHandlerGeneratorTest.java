/*
 * Writes a small Java source tree into a temporary folder (an entity interface, a persistence
 * annotation with a name attribute, an entity class and an empty bean), opens it in a PluginHost
 * and runs BackendEventHandlerGenerator on the bean's document through an editor. Both tests build
 * the same sources and differ only in the phase they request and the text they expect. Each
 * compares the whole document text, so any change in spacing or placement fails them.
 */
package com.telsaria.studio.intellij.action.events;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiClass;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.host.PluginHost;
import com.telsaria.studio.intellij.action.creation.entitylistener.EntityListenerModel;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The backend event handler that the generator plugin.xml declares for Java classes writes into a bean
 * (what AddBackendEventHandlerAction does once its wizard is closed): a before-persist subscription to
 * an entity is a plain event listener of the entity's persisting event (the host's formatter leaves the
 * text where the template put it).
 */
@Tag("ide")
class JavaBackendEventHandlerGeneratorTest {
    /**
     * JUnit gives each test its own empty folder, so one test's sources never reach the other.
     */
    @TempDir
    Path projectDir;

    /**
     * Parent disposable handed to each PluginHost; tearDown disposes it after every test.
     */
    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    /**
     * Resolves the path under projectDir, creates missing parent folders first (for
     * "com/demo/core/CustomerEvents.java" that is com/demo/core), then writes the text as UTF-8.
     */
    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void writesABeforePersistListenerIntoTheBean() throws Exception {
        // The interface and annotation declared here are the ones Customer implements and is
        // annotated with.
        write("com/telsaria/cuba/core/entity/Entity.java",
                "package com.telsaria.cuba.core.entity;\n\npublic interface Entity {\n}\n");
        write("javax/persistence/Entity.java", "package javax.persistence;\n\npublic @interface Entity {\n    String name() default \"\";\n}\n");
        write("com/demo/entity/Customer.java", "package com.demo.entity;\n\n"
                + "@javax.persistence.Entity(name = \"demo_Customer\")\n"
                + "public class Customer implements com.telsaria.cuba.core.entity.Entity {\n}\n");
        write("com/demo/core/CustomerEvents.java", "package com.demo.core;\n\npublic class CustomerEvents {\n}\n");
        // The host is created only after every source file is written.
        PluginHost host = new PluginHost(projectDir, root);
        Project project = host.getProject();
        PsiClass bean = host.findClassToEdit("com.demo.core.CustomerEvents");
        // The cast fails with a ClassCastException if the project returns anything other than an
        // EntityPsi for this name.
        EntityPsi customer = (EntityPsi) StudioProject.getInstance(project).getEntity("com.demo.entity.Customer");
        // The generator edits this document, and the assertion reads it back.
        Document document = bean.getContainingFile().getViewProvider().getDocument();
        Editor editor = EditorFactory.getInstance().createEditor(document, project);

        // Only the BEFORE_PERSIST phase is requested, so exactly one handler is expected.
        BackendEventHandlerGenerator.Companion.getInstance(bean).generate(editor, bean,
                new EntityListenerModel("CustomerEvents", "com.demo.core", customer,
                        EnumSet.of(EntityListenerModel.Phase.BEFORE_PERSIST)), false);

        // The method lands directly after the class's opening brace, with no newline before it and
        // a body of one blank line; its name joins the entity's simple name with the phase.
        assertEquals("package com.demo.core;\n\npublic class CustomerEvents {"
                + "@org.springframework.context.event.EventListener public void onCustomerBeforePersist("
                + "com.telsaria.cuba.core.app.events.EntityPersistingEvent<com.demo.entity.Customer> event) {\n\n}\n}\n",
                document.getText());
    }

    @Test
    void writesNoHandlerWhoseEventTypeIsUnknown() throws Exception {
        write("com/telsaria/cuba/core/entity/Entity.java",
                "package com.telsaria.cuba.core.entity;\n\npublic interface Entity {\n}\n");
        write("javax/persistence/Entity.java", "package javax.persistence;\n\npublic @interface Entity {\n    String name() default \"\";\n}\n");
        // no id getter, so the changed event's id type is unknown
        write("com/demo/entity/Customer.java", "package com.demo.entity;\n\n"
                + "@javax.persistence.Entity(name = \"demo_Customer\")\n"
                + "public class Customer implements com.telsaria.cuba.core.entity.Entity {\n}\n");
        write("com/demo/core/CustomerEvents.java", "package com.demo.core;\n\npublic class CustomerEvents {\n}\n");
        PluginHost host = new PluginHost(projectDir, root);
        Project project = host.getProject();
        PsiClass bean = host.findClassToEdit("com.demo.core.CustomerEvents");
        EntityPsi customer = (EntityPsi) StudioProject.getInstance(project).getEntity("com.demo.entity.Customer");
        Document document = bean.getContainingFile().getViewProvider().getDocument();
        Editor editor = EditorFactory.getInstance().createEditor(document, project);

        // Asks for AFTER_COMMIT on the same Customer, which has no id getter.
        BackendEventHandlerGenerator.Companion.getInstance(bean).generate(editor, bean,
                new EntityListenerModel("CustomerEvents", "com.demo.core", customer,
                        EnumSet.of(EntityListenerModel.Phase.AFTER_COMMIT)), false);

        // The text equals the source exactly as written, so the generator inserted nothing.
        assertEquals("package com.demo.core;\n\npublic class CustomerEvents {\n}\n", document.getText());
    }
}
