/*
 * Writes a one-module project with source copies of the platform's FacetProvider, StudioFacet and
 * screen types, two facet providers, and a descriptor whose facets block holds clock, wakeUp and
 * alarm tags. The test first checks that no facet type resolves, then publishes the
 * project-imported event, waits for the event thread to drain, and asks the window descriptor
 * service again for each tag's type. clock resolves through its provider's tag, wakeUp through
 * Alarm's xmlElement, while alarm and the layout tag outside facets resolve to nothing.
 */
package com.telsaria.studio.intellij.generator.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiManager;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.telsaria.studio.backend.events.ProjectDataImportedListener;
import com.telsaria.studio.host.PluginHost;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The project component FacetLibrary, as plugin.xml declares it: after the project's import it maps the
 * facet tag of each FacetProvider inheritor (its getFacetTag, or the facet class's @StudioFacet xmlElement)
 * to the facet class, which the window descriptor service's resolveFacetType gives as a facet tag's type.
 */
@Tag("ide")
class FacetLibraryTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    /**
     * Creates any missing parent directories, then writes the text as UTF-8 under the project
     * folder.
     */
    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void resolvesTheFacetTagsOfTheProjectsFacetProvidersAfterImport() throws Exception {
        // one IDE module over the folder, whose build script names the platform version
        write(".idea/modules.xml", "<project version=\"4\">\n  <component name=\"ProjectModuleManager\">\n    <modules>\n"
                + "      <module filepath=\"$PROJECT_DIR$/.idea/modules/demo.iml\" />\n    </modules>\n  </component>\n</project>\n");
        write(".idea/modules/demo.iml", "<module type=\"JAVA_MODULE\" version=\"4\">\n  <component name=\"NewModuleRootManager\">\n"
                + "    <content url=\"file://$MODULE_DIR$/../..\" />\n  </component>\n</module>\n");
        write("build.gradle", "buildscript {\n    ext.cubaVersion = '7.2.5'\n}\n");
        write("com/telsaria/cuba/core/entity/Entity.java",
                "package com.telsaria.cuba.core.entity;\n\npublic interface Entity {\n}\n");
        // The type argument names the facet class: ClockProvider passes Clock and AlarmProvider
        // passes Alarm.
        write("com/telsaria/cuba/gui/xml/FacetProvider.java", "package com.telsaria.cuba.gui.xml;\n\n"
                + "public interface FacetProvider<T> {\n    String getFacetTag();\n}\n");
        write("com/telsaria/cuba/gui/meta/StudioFacet.java", "package com.telsaria.cuba.gui.meta;\n\n"
                + "public @interface StudioFacet {\n    String xmlElement() default \"\";\n}\n");
        write("com/telsaria/cuba/gui/screen/Screen.java",
                "package com.telsaria.cuba.gui.screen;\n\npublic abstract class Screen {\n}\n");
        write("com/telsaria/cuba/gui/screen/UiController.java",
                "package com.telsaria.cuba.gui.screen;\n\npublic @interface UiController {\n    String value() default \"\";\n}\n");
        write("com/telsaria/cuba/gui/screen/UiDescriptor.java",
                "package com.telsaria.cuba.gui.screen;\n\npublic @interface UiDescriptor {\n    String value();\n}\n");
        write("com/demo/facet/Clock.java", "package com.demo.facet;\n\npublic interface Clock {\n}\n");
        // Alarm's xmlElement is "wakeUp" while AlarmProvider's getFacetTag returns "alarm", the
        // pair the assertions play against each other.
        write("com/demo/facet/Alarm.java", "package com.demo.facet;\n\n"
                + "@com.telsaria.cuba.gui.meta.StudioFacet(xmlElement = \"wakeUp\")\n"
                + "public interface Alarm {\n}\n");
        write("com/demo/facet/ClockProvider.java", "package com.demo.facet;\n\n"
                + "public class ClockProvider implements com.telsaria.cuba.gui.xml.FacetProvider<Clock> {\n"
                + "    public String getFacetTag() {\n        return \"clock\";\n    }\n}\n");
        write("com/demo/facet/AlarmProvider.java", "package com.demo.facet;\n\n"
                + "public class AlarmProvider implements com.telsaria.cuba.gui.xml.FacetProvider<Alarm> {\n"
                + "    public String getFacetTag() {\n        return \"alarm\";\n    }\n}\n");
        // Ties customer-browse.xml to a screen controller through @UiDescriptor.
        write("com/demo/web/CustomerBrowse.java", "package com.demo.web;\n\n"
                + "@com.telsaria.cuba.gui.screen.UiController(\"demo_Customer.browse\")\n"
                + "@com.telsaria.cuba.gui.screen.UiDescriptor(\"customer-browse.xml\")\n"
                + "public class CustomerBrowse extends com.telsaria.cuba.gui.screen.Screen {\n}\n");
        // One tag per case: clock by provider tag, wakeUp by the class's xmlElement, alarm by the
        // provider tag that xmlElement overrides.
        write("com/demo/web/customer-browse.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<window xmlns=\"http://schemas.telsaria.com/cuba/screen/window.xsd\">\n"
                + "    <facets>\n        <clock id=\"clock\"/>\n        <wakeUp id=\"wakeUp\"/>\n"
                + "        <alarm id=\"alarm\"/>\n    </facets>\n    <layout/>\n"
                + "</window>\n");
        PluginHost host = new PluginHost(projectDir, root);
        Project project = host.getProject();
        // host.findFile gives the file in the IDE's file system; PsiManager turns it into its PSI,
        // cast to XmlFile because it is XML.
        XmlFile descriptor = (XmlFile) PsiManager.getInstance(project)
                .findFile(host.findFile("com/demo/web/customer-browse.xml"));
        XmlTag facets = descriptor.getRootTag().findFirstSubTag("facets");
        WindowDescriptorService service = WindowDescriptorService.getInstance(project);
        // before any import no facet is known
        assertNull(service.resolveFacetType(descriptor, facets.findFirstSubTag("clock")));

        // the import's event; the library reads the providers later, on the event thread
        project.getMessageBus().syncPublisher(ProjectDataImportedListener.PROJECT_DATA_IMPORTED_TOPIC).projectImported();
        // An empty invokeAndWait returns only after every event-thread task queued before it has
        // run; the second round also lets tasks queued by those tasks run.
        SwingUtilities.invokeAndWait(() -> { });
        SwingUtilities.invokeAndWait(() -> { });

        // "clock" is ClockProvider's getFacetTag value and maps to Clock, its type argument.
        PsiClassType clock = service.resolveFacetType(descriptor, facets.findFirstSubTag("clock"));
        assertNotNull(clock);
        assertEquals("com.demo.facet.Clock", clock.resolve().getQualifiedName());
        // the facet class's own xml name wins over its provider's tag
        assertEquals("com.demo.facet.Alarm",
                service.resolveFacetType(descriptor, facets.findFirstSubTag("wakeUp")).resolve().getQualifiedName());
        // "alarm" is AlarmProvider's own tag, yet nothing resolves, because Alarm's xmlElement
        // replaced it with "wakeUp".
        assertNull(service.resolveFacetType(descriptor, facets.findFirstSubTag("alarm")));
        // a tag outside "facets" is no facet
        assertNull(service.resolveFacetType(descriptor, descriptor.getRootTag().findFirstSubTag("layout")));
    }
}
