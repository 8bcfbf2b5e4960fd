package com.telsaria.studio.intellij.ui.sd;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.telsaria.studio.host.PluginHost;
import com.telsaria.studio.intellij.ui.CubaEditorNotificationPanel;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The declared provider of the panel over a screen descriptor's editor: a descriptor gets its Controller
 * button and the button of the entity its controller shows, any other XML file no panel.
 */
@Tag("ide")
class ScreenDescriptorNotificationProviderTest {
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
    void offersControllerAndEntityOverAScreenDescriptorOnly() throws Exception {
        write(".idea/modules.xml", "<project version=\"4\">\n  <component name=\"ProjectModuleManager\">\n    <modules>\n"
                + "      <module filepath=\"$PROJECT_DIR$/.idea/modules/demo.iml\" />\n    </modules>\n  </component>\n</project>\n");
        write(".idea/modules/demo.iml", "<module type=\"JAVA_MODULE\" version=\"4\">\n  <component name=\"NewModuleRootManager\">\n"
                + "    <content url=\"file://$MODULE_DIR$/../..\" />\n  </component>\n</module>\n");
        // the platform's root entity interface, screen classes and annotations (the host has no libraries)
        write("com/telsaria/cuba/core/entity/Entity.java",
                "package com.telsaria.cuba.core.entity;\n\npublic interface Entity {\n}\n");
        write("javax/persistence/Entity.java", "package javax.persistence;\n\npublic @interface Entity {\n    String name() default \"\";\n}\n");
        write("com/telsaria/cuba/gui/screen/Screen.java",
                "package com.telsaria.cuba.gui.screen;\n\npublic abstract class Screen {\n}\n");
        write("com/telsaria/cuba/gui/screen/StandardLookup.java",
                "package com.telsaria.cuba.gui.screen;\n\npublic class StandardLookup<T> extends Screen {\n}\n");
        write("com/telsaria/cuba/gui/screen/UiController.java",
                "package com.telsaria.cuba.gui.screen;\n\npublic @interface UiController {\n    String value() default \"\";\n}\n");
        write("com/telsaria/cuba/gui/screen/UiDescriptor.java",
                "package com.telsaria.cuba.gui.screen;\n\npublic @interface UiDescriptor {\n    String value();\n}\n");
        write("com/demo/entity/Customer.java", "package com.demo.entity;\n\n"
                + "@javax.persistence.Entity(name = \"demo_Customer\")\n"
                + "public class Customer implements com.telsaria.cuba.core.entity.Entity {\n    protected String name;\n}\n");
        write("com/demo/web/CustomerBrowse.java", "package com.demo.web;\n\n"
                + "import com.demo.entity.Customer;\n"
                + "import com.telsaria.cuba.gui.screen.StandardLookup;\n"
                + "import com.telsaria.cuba.gui.screen.UiController;\n"
                + "import com.telsaria.cuba.gui.screen.UiDescriptor;\n\n"
                + "@UiController(\"demo_Customer.browse\")\n"
                + "@UiDescriptor(\"customer-browse.xml\")\n"
                + "public class CustomerBrowse extends StandardLookup<Customer> {\n}\n");
        write("com/demo/web/customer-browse.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<window xmlns=\"http://schemas.telsaria.com/cuba/screen/window.xsd\" caption=\"Customers\">\n"
                + "    <layout/>\n"
                + "</window>\n");
        write("com/demo/web/settings.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<settings/>\n");
        PluginHost host = new PluginHost(projectDir, root);
        Project project = host.getProject();

        ScreenDescriptorNotificationProvider provider = new ScreenDescriptorNotificationProvider();
        VirtualFile descriptor = host.findFile("com/demo/web/customer-browse.xml");
        FileEditor descriptorEditor = FileEditorManager.getInstance(project).openFile(descriptor, false)[0];
        CubaEditorNotificationPanel panel =
                (CubaEditorNotificationPanel) provider.createNotificationPanel(descriptor, descriptorEditor, project);
        assertNotNull(panel, "no panel over the screen descriptor");
        assertNotNull(panel.findActionBtnById(ScreenDescriptorNotificationProvider.ControllerPopupActionInfo.CAPTION));
        assertNotNull(panel.findActionBtnById("navigateToEntityAction"));

        VirtualFile settings = host.findFile("com/demo/web/settings.xml");
        FileEditor settingsEditor = FileEditorManager.getInstance(project).openFile(settings, false)[0];
        assertNull(provider.createNotificationPanel(settings, settingsEditor, project));
    }
}
