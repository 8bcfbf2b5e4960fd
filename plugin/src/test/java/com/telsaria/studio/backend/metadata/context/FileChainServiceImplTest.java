/*
 * Sets up a web module whose web.xml names web-app.properties. That file's cuba.viewsConfig names
 * views.xml, which includes base-views.xml, which in turn includes core-views.xml.
 * ImportedProject.write is given the folder and the module name web before the host opens it. The
 * test then asks FileChainService for the views chain and checks that core-views.xml comes before
 * base-views.xml. This means includes two levels down are placed before the file that includes
 * them.
 */
package com.telsaria.studio.backend.metadata.context;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiManager;
import com.intellij.psi.xml.XmlFile;
import com.telsaria.studio.backend.metadata.view.CubaViews;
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
 * The load order of the views files of a CUBA project folder's application context: a file's includes load before
 * it, also the includes of an included file.
 */
@Tag("ide")
class FileChainServiceImplTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    /**
     * Creates parent folders under the temporary folder and writes the text as UTF-8, replacing
     * any existing file.
     */
    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes a views file into the web module's com/demo sources. A null include writes no include
     * element, so the file ends the chain.
     */
    private void views(String name, String include) throws Exception {
        write("modules/web/src/com/demo/" + name, "<views xmlns=\"http://www.telsaria.com/schema/cuba/view.xsd\">\n"
                + (include == null ? "" : "    <include file=\"com/demo/" + include + "\"/>\n") + "</views>\n");
    }

    @Test
    void theIncludeOfAnIncludedFileLoadsBeforeIt() throws Exception {
        write("modules/web/web/WEB-INF/web.xml", "<web-app>\n    <context-param>\n"
                + "        <param-name>appPropertiesConfig</param-name>\n"
                + "        <param-value>classpath:com/demo/web-app.properties</param-value>\n"
                + "    </context-param>\n</web-app>\n");
        // The views path is relative to the source folder and names the top file of the chain.
        write("modules/web/src/com/demo/web-app.properties", "cuba.viewsConfig = com/demo/views.xml\n");
        // views.xml includes base-views.xml, which includes core-views.xml
        views("views.xml", "base-views.xml");
        views("base-views.xml", "core-views.xml");
        // With no include, core-views.xml ends the chain.
        views("core-views.xml", null);
        ImportedProject.write(projectDir, "web");
        PluginHost host = new PluginHost(projectDir, root);
        PsiManager psi = PsiManager.getInstance(host.getProject());

        // Finding PSI files and walking the chain need read access, so everything runs inside one
        // read action.
        boolean coreBeforeBase = ReadAction.compute(() -> {
            XmlFile core = (XmlFile) psi.findFile(host.findFile("modules/web/src/com/demo/core-views.xml"));
            XmlFile base = (XmlFile) psi.findFile(host.findFile("modules/web/src/com/demo/base-views.xml"));
            // Builds the chain for view files only, using the kind that CubaViews names.
            return FileChainService.getInstance(host.getProject()).gatherChainContext(CubaViews.KIND)
                    .isBeforeInChain(core, base);
        });
        assertTrue(coreBeforeBase, "core-views.xml, included by base-views.xml, loads before it");
    }
}
