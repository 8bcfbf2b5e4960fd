/*
 * Builds a temporary project holding one views-namespace XML file and one unrelated XML file, and
 * opens it in a PluginHost. It then takes the plugin's provider from the registered XML structure
 * view providers and builds the structure model for the views file. The test checks the root's
 * label and the labels of its children, in document order. Last, it checks that the same provider
 * returns null for the other file. Everything the host creates hangs off the root disposable,
 * which is disposed after each test.
 */
package com.telsaria.studio.intellij.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.intellij.ide.structureView.StructureViewBuilder;
import com.intellij.ide.structureView.StructureViewTreeElement;
import com.intellij.ide.structureView.TreeBasedStructureViewBuilder;
import com.intellij.ide.structureView.impl.common.PsiTreeElementBase;
import com.intellij.ide.structureView.xml.XmlStructureViewBuilderProvider;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiManager;
import com.intellij.psi.xml.XmlFile;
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
 * The structure view provider that plugin.xml declares for XML files gives a views.xml file (a file of
 * the views namespace) a tree with one node per view, and leaves other XML files to other providers.
 */
@Tag("ide")
class ViewConfigStructureViewBuilderProviderTest {
    @TempDir
    Path projectDir;

    /**
     * Parent disposable handed to the host. Disposing it in tearDown releases the project and
     * whatever was registered under it, so each test starts from a fresh host.
     */
    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    /**
     * Resolves the relative path under the temporary project folder and creates the parent
     * directories first, because Files.write fails when they are missing; an existing file is
     * overwritten.
     */
    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void theViewsFileGetsOneNodePerView() throws Exception {
        write("modules/global/src/com/demo/views.xml", "<views xmlns=\"http://www.telsaria.com/schema/cuba/view.xsd\">\n"
                + "    <view entity=\"demo_Customer\" name=\"customer-view\"/>\n"
                + "    <view entity=\"demo_Order\" name=\"order-view\"/>\n"
                + "</views>\n");
        write("modules/global/src/com/demo/other.xml", "<other/>\n");
        PluginHost host = new PluginHost(projectDir, root);
        PsiManager psiManager = PsiManager.getInstance(host.getProject());
        // Picks the first registered provider of the plugin's type; orElseThrow fails the test
        // when none is registered.
        XmlStructureViewBuilderProvider provider = XmlStructureViewBuilderProvider.EP_NAME.getExtensionList().stream()
                .filter(p -> p instanceof ViewConfigStructureViewBuilderProvider).findFirst().orElseThrow();

        StructureViewBuilder builder = provider.createStructureViewBuilder(
                (XmlFile) psiManager.findFile(host.findFile("modules/global/src/com/demo/views.xml")));
        // The model is created with a null editor, and only its root element is used.
        StructureViewTreeElement tree = ((TreeBasedStructureViewBuilder) builder).createStructureViewModel(null).getRoot();
        assertEquals("Views file 'views.xml'", ((PsiTreeElementBase<?>) tree).getPresentableText());
        // The children keep their order, so the expected list follows the order of the view
        // elements written above: customer-view, then order-view.
        List<String> views = Arrays.stream(tree.getChildren())
                .map(e -> ((PsiTreeElementBase<?>) e).getPresentableText()).collect(Collectors.toList());
        assertEquals(List.of("customer-view", "order-view"), views);

        // A null builder means the provider declines the file and leaves it to other providers.
        assertNull(provider.createStructureViewBuilder(
                (XmlFile) psiManager.findFile(host.findFile("modules/global/src/com/demo/other.xml"))));
    }
}
