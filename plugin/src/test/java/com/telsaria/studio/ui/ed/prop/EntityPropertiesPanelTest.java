/*
 * Lays out a minimal project on disk: IntelliJ module files whose single module covers the whole
 * folder, a build script naming the platform version, source declarations of three persistence
 * annotations and one entity with a single name attribute. The server is then started and the
 * designer page requested as in the designer tests, and the panel registered under the request's
 * id is driven directly. PSI is read inside ReadAction, and every Vaadin component is touched
 * inside accessSynchronously, which holds the UI's session lock. Windows opened by buttons are
 * found among the UI's windows, and their fields through find.
 */
package com.telsaria.studio.ui.ed.prop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiManager;
import com.telsaria.studio.backend.model.EntityModel;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.host.PluginHost;
import com.telsaria.studio.ui.EditorPanel;
import com.telsaria.studio.ui.app.EditorPanelStorage;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.telsaria.studio.ui.ed.attr.CreateAttributeWindow;
import com.telsaria.studio.ui.server.ServerManager;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HasComponents;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The embedded designer's entity editor: opening the designer page that ServerManager serves at
 * /studio with an entity-properties designer id makes the plug-in's MainUi create the entity
 * editor and register it in the project's EditorPanelStorage under that id; activated with an
 * entity of the project, it lists the entity's attributes, and the edit button of its name pattern
 * opens the instance name editor, whose OK stores the chosen format and attributes as the entity's
 * name pattern and shows it in the form; its New button opens the window that creates an attribute,
 * which the table then lists.
 */
@Tag("ide")
class EntityPropertiesPanelTest {
    @TempDir
    Path projectDir;

    @TempDir
    Path systemDir;

    private final Disposable root = Disposer.newDisposable();

    /**
     * Kept so tearDown can close the server even when the test fails midway.
     */
    private ServerManager manager;

    @AfterEach
    void tearDown() {
        if (manager != null) {
            manager.projectClosed();
        }
        Disposer.dispose(root);
    }

    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Depth-first search over a Vaadin container that returns the first component of the type
     * whose caption equals the given one, or of any caption when that is null. It returns null if
     * nothing matches. A container of the type is returned before its own children are searched.
     */
    private static <T extends Component> T find(HasComponents container, Class<T> type, String caption) {
        for (Component component : container) {
            if (type.isInstance(component) && (caption == null || caption.equals(component.getCaption()))) {
                return type.cast(component);
            }
            if (component instanceof HasComponents) {
                T found = find((HasComponents) component, type, caption);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    void theEntityDesignerIdOpensTheEntityEditor() throws Exception {
        // Set before the host is created, for the whole process.
        System.setProperty("idea.system.path", systemDir.toString());
        // Registers one module whose .iml file sits in .idea/modules.
        write(".idea/modules.xml", "<project version=\"4\">\n  <component name=\"ProjectModuleManager\">\n    <modules>\n"
                + "      <module filepath=\"$PROJECT_DIR$/.idea/modules/demo.iml\" />\n    </modules>\n  </component>\n</project>\n");
        // The content root climbs from .idea/modules back to the project folder, so the module
        // covers everything written here.
        write(".idea/modules/demo.iml", "<module type=\"JAVA_MODULE\" version=\"4\">\n  <component name=\"NewModuleRootManager\">\n"
                + "    <content url=\"file://$MODULE_DIR$/../..\" />\n  </component>\n</module>\n");
        write("build.gradle", "buildscript {\n    ext.cubaVersion = '7.2.5'\n}\n");
        write("javax/persistence/Entity.java", "package javax.persistence;\n\npublic @interface Entity {\n    String name() default \"\";\n}\n");
        write("javax/persistence/Table.java", "package javax.persistence;\n\npublic @interface Table {\n    String name() default \"\";\n}\n");
        write("javax/persistence/Column.java", "package javax.persistence;\n\npublic @interface Column {\n    String name() default \"\";\n}\n");
        // Customer declares one persistent attribute, name, the only row the table should show at
        // first.
        write("com/demo/entity/Customer.java", "package com.demo.entity;\n\n"
                + "import javax.persistence.Column;\nimport javax.persistence.Table;\n\n"
                + "@javax.persistence.Entity(name = \"demo_Customer\")\n"
                + "@Table(name = \"DEMO_CUSTOMER\")\n"
                + "public class Customer {\n"
                + "    @Column(name = \"NAME\")\n    protected String name;\n}\n");
        PluginHost host = new PluginHost(projectDir, root);
        Project project = host.getProject();
        // A concurrent map, because the listener fills it while the test thread reads it.
        Map<String, EditorPanel> registered = new ConcurrentHashMap<>();
        EditorPanelStorage.getInstance(project).addRegisterListener(registered::put);
        manager = project.getComponent(ServerManager.class);

        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        manager.startServer(port);

        // the Vaadin client's first request after the bootstrap page: it creates the UI
        String studio = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port + "/studio/";
        HttpURLConnection connection = (HttpURLConnection) new URL(studio
                + "?designerId=cuba_entity_properties-1&v-browserDetails=1&v-appId=studio-1&v-wn=studio-1-0.1"
                + "&v-sw=1440&v-sh=900&v-cw=1440&v-ch=900&v-tzo=0&v-rtzo=0&v-dstd=0&v-dston=false"
                + "&v-curdate=0&v-loc=" + studio).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.getOutputStream().close();
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            String uidl = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(uidl.contains(EntityPropertiesPanel.class.getName()), uidl);
        }

        assertTrue(registered.get("cuba_entity_properties-1") instanceof EntityPropertiesPanel, registered.toString());
        EntityPropertiesPanel panel = (EntityPropertiesPanel) registered.get("cuba_entity_properties-1");

        // what the IDE side hands the editor: the entity's model and class
        PsiClass psiClass = ReadAction.compute(() -> ((PsiJavaFile) PsiManager.getInstance(project)
                .findFile(host.findFile("com/demo/entity/Customer.java"))).getClasses()[0]);
        // The model is built from that class, also under a read action, and then handed to the
        // panel together with the class.
        EntityModel entity = ReadAction.compute(() -> EntityPsi.getInstance(psiClass).getModel());
        panel.activate(entity, psiClass);
        List<String> names = new ArrayList<>();
        // accessSynchronously locks the session and runs the block at once on this thread, so the
        // table is not read while a request changes it.
        panel.getUI().accessSynchronously(() -> {
            // Item ids come in table order, and the attrs container maps each id to an item whose
            // bean is the attribute.
            for (Object itemId : panel.attributesTable.getItemIds()) {
                names.add(panel.attrs.getItem(itemId).getBean().getName());
            }
        });
        assertEquals(List.of("name"), names);

        // the name pattern's edit button opens the instance name editor
        panel.getUI().accessSynchronously(() ->
                ((PickerField) panel.form.getField("namePattern")).getActionButton("editNamePattern").click());
        // The windows added to the UI; orElse(null) lets the assertion below report a missing
        // editor by its message.
        InstanceNameEditor editor = (InstanceNameEditor) panel.getUI().getWindows().stream()
                .filter(window -> window instanceof InstanceNameEditor).findFirst().orElse(null);
        assertNotNull(editor, "no instance name editor shown");
        panel.getUI().accessSynchronously(() -> {
            InstanceNamePanel namePanel = find(editor, InstanceNamePanel.class, null);
            // The entity's own name attribute is chosen, and the format %s gives it one
            // placeholder.
            namePanel.patternAttrs.setValue(List.of(entity.getAttribute("name")));
            namePanel.namePattern.setValue("%s");
            find(editor, Button.class, "OK").click();
        });
        assertTrue(editor.isCommitted());
        // Format and attribute names are joined with a bar: %s and name become %s|name.
        assertEquals("%s|name", entity.getNamePattern());
        panel.getUI().accessSynchronously(() -> assertEquals("%s|name", panel.form.getField("namePattern").getValue()));

        // the attribute table's New button opens the window that creates an attribute: a name entered
        // and OK add it to the table after the entity's own
        panel.getUI().accessSynchronously(() -> panel.addButton.click());
        CreateAttributeWindow window = (CreateAttributeWindow) panel.getUI().getWindows().stream()
                .filter(shown -> shown instanceof CreateAttributeWindow).findFirst().orElse(null);
        assertNotNull(window, "no attribute window shown");
        panel.getUI().accessSynchronously(() -> {
            // The window's first LocalizableTextField, searching depth first, takes the new
            // attribute's name.
            find(window, LocalizableTextField.class, null).setValue("phone");
            find(window, Button.class, "OK").click();
        });
        assertTrue(window.isCommitted());
        List<String> added = new ArrayList<>();
        panel.getUI().accessSynchronously(() -> {
            for (Object itemId : panel.attributesTable.getItemIds()) {
                added.add(panel.attrs.getItem(itemId).getBean().getName());
            }
        });
        // phone comes after name: the table keeps the entity's attributes and appends the new one.
        assertEquals(List.of("name", "phone"), added);
    }
}
