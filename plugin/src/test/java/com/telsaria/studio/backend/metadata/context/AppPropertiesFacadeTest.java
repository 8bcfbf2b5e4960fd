/*
 * Sets up a core module whose web.xml names classpath:com/demo/app.properties in its source
 * folder. It then reads and writes that file through AppPropertiesFacade for CubaModule.CORE. Two
 * values are read, one separated by "=" and one by ":". Inside one write command the test changes
 * a value, removes a key and adds a key. It compares the file's whole text and reads the changed
 * value again.
 */
package com.telsaria.studio.backend.metadata.context;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiManager;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.host.PluginHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The core module's application properties, as the DB-script and data-store jobs read and write them:
 * a value (a continued line, after a comment), a changed value, read again as changed, an added key and a
 * removed one.
 */
@Tag("ide")
class AppPropertiesFacadeTest {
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

    @Test
    void theCoreModulesPropertiesAreReadAndWrittenBack() throws Exception {
        write(".idea/modules.xml", "<project version=\"4\">\n  <component name=\"ProjectModuleManager\">\n"
                + "    <modules>\n      <module filepath=\"$PROJECT_DIR$/.idea/modules/app-core.iml\" />\n"
                + "    </modules>\n  </component>\n</project>\n");
        // The content root is modules/core and the source root is modules/core/src. The classpath
        // path in web.xml resolves against that source root.
        write(".idea/modules/app-core.iml", "<module type=\"JAVA_MODULE\" version=\"4\">\n"
                + "  <component name=\"NewModuleRootManager\">\n"
                + "    <content url=\"file://$MODULE_DIR$/../../modules/core\">\n"
                + "      <sourceFolder url=\"file://$MODULE_DIR$/../../modules/core/src\" isTestSource=\"false\" />\n"
                + "    </content>\n  </component>\n</module>\n");
        write("modules/core/web/WEB-INF/web.xml", "<web-app>\n    <context-param>\n"
                + "        <param-name>appPropertiesConfig</param-name>\n"
                + "        <param-value>classpath:com/demo/app.properties</param-value>\n"
                + "    </context-param>\n</web-app>\n");
        // The file has a comment line, a "key = value" line and a value continued onto the next
        // line by a trailing backslash. It also has a key separated by ":", which the properties
        // format accepts like "=".
        write("modules/core/src/com/demo/app.properties", "# database\ncuba.dbmsType = hsql\n"
                + "cuba.persistenceConfig = +com/demo/persistence.xml \\\n    com/demo/more.xml\ncuba.webPort: 8080\n");
        PluginHost host = new PluginHost(projectDir, root);
        Project project = host.getProject();
        AppPropertiesFacade properties = AppPropertiesFacade.getInstance(project);

        assertEquals("hsql", properties.getProperty(CubaModule.CORE, "cuba.dbmsType"));
        // The ":" separator gives 8080 without the separator or spaces.
        assertEquals("8080", properties.getProperty(CubaModule.CORE, "cuba.webPort"));

        // PSI and documents may only change inside a write action. The lambda runs as one write
        // command on the project.
        WriteCommandAction.runWriteCommandAction(project, () -> {
            properties.setPropertyForce(CubaModule.CORE, "cuba.dbmsType", "postgres");
            // A null value removes the key, so the expected text has no cuba.webPort line.
            properties.setPropertyForce(CubaModule.CORE, "cuba.webPort", null);
            // A new key goes at the end as key=value with no spaces, and the space inside the
            // value is kept.
            properties.setPropertyForce(CubaModule.CORE, "cuba.dataSourceJndiName", "jdbc/Core DS");
        });
        // Reads the PSI text, which shows the edits even before the document is saved to disk.
        String text = PsiManager.getInstance(project).findFile(host.findFile("modules/core/src/com/demo/app.properties")).getText();
        // Only the dbmsType value changes, and its " = " spacing stays. The comment and the
        // continued persistenceConfig value are kept unchanged.
        assertEquals("# database\ncuba.dbmsType = postgres\n"
                + "cuba.persistenceConfig = +com/demo/persistence.xml \\\n    com/demo/more.xml\n"
                + "cuba.dataSourceJndiName=jdbc/Core DS\n", text);
        // what is read next is the new value
        assertEquals("postgres", properties.getProperty(CubaModule.CORE, "cuba.dbmsType"));
    }
}
