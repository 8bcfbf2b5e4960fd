/*
 * Exercises the project's window descriptor service in two ways. First, the host runs the declared
 * switch action on a screen controller, and the test checks that the one file left open is the
 * descriptor named by the controller's annotation. Second, it writes a module whose content root
 * is the project folder, plus a descriptor that extends another descriptor. It then asks the
 * service for the data containers and loaders it gathers. Results are turned into "path: class"
 * strings, so order and class names are both checked.
 */
package com.telsaria.studio.intellij.metadata.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.xml.XmlFile;
import com.telsaria.studio.intellij.generator.ui.InjectableObject;
import com.telsaria.studio.host.PluginHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The project's window descriptor service, as plugin.xml declares it, run by the host on a project folder
 * through the declared action that switches from a screen controller to its descriptor: the service finds
 * the descriptor that the controller's @UiDescriptor names; and its walk over a descriptor's data containers
 * and loaders, which goes through the descriptor's DOM (the host's DOM manager) and follows its "extends".
 */
@Tag("ide")
class WindowDescriptorServiceTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    private void write(String path, String text) throws Exception {
        // Paths are relative to the project folder, which the host opens directly.
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void findsTheDescriptorOfAScreenController() throws Exception {
        // Stubs of the screen base class and the descriptor annotation, so the controller's
        // supertype and annotation resolve.
        write("com/telsaria/cuba/gui/screen/Screen.java",
                "package com.telsaria.cuba.gui.screen;\n\npublic abstract class Screen {\n}\n");
        write("com/telsaria/cuba/gui/screen/UiDescriptor.java",
                "package com.telsaria.cuba.gui.screen;\n\npublic @interface UiDescriptor {\n    String value();\n}\n");
        // The annotation gives a bare file name, and the descriptor is written into the
        // controller's own package folder.
        write("com/demo/web/CustomerBrowse.java", "package com.demo.web;\n\n"
                + "import com.telsaria.cuba.gui.screen.Screen;\n"
                + "import com.telsaria.cuba.gui.screen.UiDescriptor;\n\n"
                + "@UiDescriptor(\"customer-browse.xml\")\n"
                + "public class CustomerBrowse extends Screen {\n}\n");
        write("com/demo/web/customer-browse.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<window xmlns=\"http://schemas.telsaria.com/cuba/screen/window.xsd\" caption=\"Customers\">\n"
                + "    <layout/>\n"
                + "</window>\n");
        PluginHost host = new PluginHost(projectDir, root);

        // The host's true result is taken as the report that the action ran on the controller
        // file.
        assertTrue(host.runAction("SwitchBetweenXmlAndControllerAction", "com/demo/web/CustomerBrowse.java", -1));

        // The names of the files open in editors after the action; exactly one open file, the
        // descriptor, is expected.
        List<String> opened = Arrays.stream(FileEditorManager.getInstance(host.getProject()).getOpenFiles())
                .map(VirtualFile::getName).collect(Collectors.toList());
        assertEquals(List.of("customer-browse.xml"), opened);
    }

    @Test
    void gathersTheDataContainersAndLoadersOfADescriptorAndItsAncestor() throws Exception {
        // one IDE module, whose content root (the project folder) holds the descriptors, where the "extends"
        // path is looked up
        write(".idea/modules.xml", "<project version=\"4\">\n  <component name=\"ProjectModuleManager\">\n"
                + "    <modules>\n      <module filepath=\"$PROJECT_DIR$/.idea/modules/app-web.iml\" />\n"
                + "    </modules>\n  </component>\n</project>\n");
        // The module file lies two folders below the project folder, in .idea/modules, so the
        // content url with two ".." segments points at the project folder.
        write(".idea/modules/app-web.iml", "<module type=\"JAVA_MODULE\" version=\"4\">\n"
                + "  <component name=\"NewModuleRootManager\">\n    <content url=\"file://$MODULE_DIR$/../..\" />\n"
                + "  </component>\n</module>\n");
        // The ancestor holds one container and no loader.
        write("com/demo/web/base-screen.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<window xmlns=\"http://schemas.telsaria.com/cuba/screen/window.xsd\">\n"
                + "    <data>\n        <keyValueInstance id=\"totalsDc\"/>\n    </data>\n"
                + "</window>\n");
        // The extends value is a path from the content root, which here is the project folder.
        write("com/demo/web/stats-screen.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<window xmlns=\"http://schemas.telsaria.com/cuba/screen/window.xsd\"\n"
                + "        extends=\"com/demo/web/base-screen.xml\">\n"
                + "    <data>\n"
                + "        <keyValueCollection id=\"statsDc\">\n            <loader id=\"statsDl\"/>\n"
                + "        </keyValueCollection>\n"
                + "    </data>\n    <layout/>\n"
                + "</window>\n");
        PluginHost host = new PluginHost(projectDir, root);
        XmlFile descriptor = (XmlFile) PsiManager.getInstance(host.getProject())
                .findFile(host.findFile("com/demo/web/stats-screen.xml"));
        WindowDescriptorService service = WindowDescriptorService.getInstance(host.getProject());

        // The descriptor's own container comes before the ancestor's. Each tag maps to a class:
        // keyValueCollection to the collection container, keyValueInstance to the single
        // container.
        assertEquals(List.of("statsDc: com.telsaria.cuba.gui.model.KeyValueCollectionContainer",
                        "totalsDc: com.telsaria.cuba.gui.model.KeyValueContainer"),
                describe(service.gatherDataContainers(descriptor, false)));
        // Only the loader nested in statsDc is expected, since the ancestor declares none.
        assertEquals(List.of("statsDl: com.telsaria.cuba.gui.model.KeyValueCollectionLoader"),
                describe(service.gatherDataLoaders(descriptor)));
    }

    /**
     * Keeps the list order, so the assertions also check the order the service returns.
     */
    private static List<String> describe(List<InjectableObject> injectables) {
        return injectables.stream().map(i -> i.getPath() + ": " + i.getClassName()).collect(Collectors.toList());
    }
}
