package com.telsaria.studio.intellij.ui.pm.datastore;

import static com.telsaria.studio.host.ShownDialogs.find;
import static com.telsaria.studio.host.ShownDialogs.shownDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiManager;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBTextField;
import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.backend.model.StudioProjectCacheProvider;
import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.host.ImportedProject;
import com.telsaria.studio.host.PluginHost;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The declared action that adds a data store, run by the host on a project folder whose core module's
 * Tomcat context declares the store's data source: its dialog (under a display, such as Xvfb's) takes the
 * store's name, its JNDI provider and the database form's defaults (PostgreSQL on localhost, a database
 * named after the store), and once confirmed they are written to that data source of the context, and the
 * store's JDBC driver to the core module's dependencies in build.gradle. With the Application provider, which it
 * offers first on platform 7.2+, they go to the core module's app properties instead.
 */
@Tag("ide")
@Tag("display")
class AdditionalDataStoreEditorDialogTest {
    private static final String CONTEXT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Context>\n"
            + "    <Resource name=\"jdbc/CubaDS\" type=\"javax.sql.DataSource\" maxIdle=\"2\" maxTotal=\"20\""
            + " maxWaitMillis=\"5000\" driverClassName=\"org.hsqldb.jdbc.JDBCDriver\""
            + " username=\"sa\" password=\"\" url=\"jdbc:hsqldb:hsql://localhost:9010/demo\"/>\n"
            + "    <Resource name=\"jdbc/reports\" type=\"javax.sql.DataSource\" maxIdle=\"2\" maxTotal=\"20\""
            + " maxWaitMillis=\"5000\" driverClassName=\"org.postgresql.Driver\""
            + " username=\"old\" password=\"old\" url=\"jdbc:postgresql://oldhost/old\"/>\n</Context>\n";

    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    @Test
    void writesTheStoreDatabasePropertiesToTheTomcatContextAndItsDriverToTheBuild() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
        PluginHost host = open();

        List<Window> before = List.of(Window.getWindows());
        CompletableFuture<Boolean> performed = CompletableFuture.supplyAsync(() ->
                host.runAction("cuba.createAdditionalDs", null, -1));
        JDialog dialog = shownDialog(before);
        assertNotNull(dialog, "no dialog shown");
        SwingUtilities.invokeAndWait(() -> {
            fieldAfter(dialog.getContentPane(), PmResourceBundle.message("DataStoreEditor.name")).setText("reports");
            // a data source that the Tomcat context declares: the JNDI provider
            providerBox(dialog.getContentPane()).setSelectedItem(Type.JNDI);
            fieldAfter(dialog.getContentPane(), PmResourceBundle.message("DataStoreEditor.jndiName")).setText("jdbc/reports");
            find(dialog.getRootPane(), AbstractButton.class, "OK").doClick();
        });
        assertTrue(performed.get(30, TimeUnit.SECONDS));

        // the host keeps the edited context in its PSI (it saves nothing)
        String written = text(host, "modules/core/web/META-INF/context.xml");
        assertTrue(written.contains("username=\"cuba\" password=\"cuba\" url=\"jdbc:postgresql://localhost/reports\""), written);
        assertFalse(written.contains("oldhost"), written);
        String buildGradle = text(host, "build.gradle");
        // the store's JDBC driver joins the core module's dependencies, beside the main store's
        assertTrue(buildGradle.contains("jdbc('org.hsqldb:hsqldb:2.4.1')"), buildGradle);
        assertTrue(buildGradle.contains("jdbc('org.postgresql:postgresql:42.2.5')"), buildGradle);
    }

    /**
     * The provider that the dialog offers on platform 7.2 (the project's), Application: the store's provider and
     * connection go to the core module's app properties, and its Spring data source is built from them.
     */
    @Test
    void writesAnApplicationStoreToTheCoreAppProperties() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
        PluginHost host = open();

        List<Window> before = List.of(Window.getWindows());
        CompletableFuture<Boolean> performed = CompletableFuture.supplyAsync(() ->
                host.runAction("cuba.createAdditionalDs", null, -1));
        JDialog dialog = shownDialog(before);
        assertNotNull(dialog, "no dialog shown");
        SwingUtilities.invokeAndWait(() -> {
            fieldAfter(dialog.getContentPane(), PmResourceBundle.message("DataStoreEditor.name")).setText("orders");
            find(dialog.getRootPane(), AbstractButton.class, "OK").doClick();
        });
        assertTrue(performed.get(30, TimeUnit.SECONDS));

        String properties = text(host, "modules/core/src/com/demo/app.properties");
        assertTrue(properties.contains("cuba.dataSourceProvider_orders=application\n"
                + "cuba.dataSource_orders.username=cuba\ncuba.dataSource_orders.password=cuba\n"
                + "cuba.dataSource_orders.dbName=orders\ncuba.dataSource_orders.host=localhost\n"), properties);
        assertTrue(properties.contains("cuba.additionalStores=orders"), properties);
        assertFalse(properties.contains("cuba.dataSourceJndiName_orders"), properties);
        assertFalse(text(host, "modules/core/web/META-INF/context.xml").contains("orders"));
        assertTrue(text(host, "modules/core/src/com/demo/spring.xml").contains("<bean id=\"cubaDataSource_orders\""
                + " class=\"com.telsaria.cuba.core.sys.CubaDataSourceFactoryBean\"><property name=\"storeName\" value=\"orders\"/>"));
    }

    /**
     * A store added on a project that had none joins the project's data stores, though the Tomcat context stays as
     * it was.
     */
    @Test
    void anAddedApplicationStoreJoinsTheProjectStores() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
        PluginHost host = open();
        StudioProjectCacheProvider stores = StudioProjectCacheProvider.getInstance(host.getProject());
        assertTrue(stores.getDataStores().isEmpty());

        List<Window> before = List.of(Window.getWindows());
        CompletableFuture<Boolean> performed = CompletableFuture.supplyAsync(() ->
                host.runAction("cuba.createAdditionalDs", null, -1));
        JDialog dialog = shownDialog(before);
        assertNotNull(dialog, "no dialog shown");
        SwingUtilities.invokeAndWait(() -> {
            fieldAfter(dialog.getContentPane(), PmResourceBundle.message("DataStoreEditor.name")).setText("orders");
            find(dialog.getRootPane(), AbstractButton.class, "OK").doClick();
        });
        assertTrue(performed.get(30, TimeUnit.SECONDS));

        assertEquals(List.of("orders"), stores.getDataStores().stream().map(DataStore::getName).collect(Collectors.toList()));
    }

    /**
     * The project's global and core modules, imported: the core's Tomcat context with the main store's data source
     * and an old one of the name reports, its app properties naming its Spring context, and the main store's driver.
     */
    private PluginHost open() throws Exception {
        write("modules/core/web/META-INF/context.xml", CONTEXT);
        // the core module's application properties name its Spring context
        write("modules/core/web/WEB-INF/web.xml", "<web-app>\n    <context-param>\n"
                + "        <param-name>appPropertiesConfig</param-name>\n"
                + "        <param-value>classpath:com/demo/app.properties</param-value>\n"
                + "    </context-param>\n</web-app>\n");
        write("modules/core/src/com/demo/app.properties", "cuba.springContextConfig = +com/demo/spring.xml\n");
        write("modules/core/src/com/demo/spring.xml", "<beans xmlns=\"http://www.springframework.org/schema/beans\">\n</beans>\n");
        ImportedProject.write(projectDir, "global", "core");
        // the main data store's driver among the core module's dependencies
        Path script = projectDir.resolve("build.gradle");
        Files.writeString(script, Files.readString(script).replace("compile(globalModule)\n",
                "compile(globalModule)\n        jdbc('org.hsqldb:hsqldb:2.4.1')\n"));
        return ImportedProject.open(projectDir, root);
    }

    /** The text of the folder's file in the host's PSI. */
    private static String text(PluginHost host, String path) {
        return ReadAction.compute(() -> PsiManager.getInstance(host.getProject()).findFile(host.findFile(path)).getText());
    }

    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /** The provider type box (of the data store provider panel). */
    private static ComboBox<?> providerBox(Container container) {
        return find(find(container, DataStoreProviderPanel.class, null), ComboBox.class, null);
    }

    /** The text field that follows the label with the given text (or the first one in the component after it). */
    private static JBTextField fieldAfter(Container container, String label) {
        Component[] children = container.getComponents();
        for (int i = 0; i < children.length; i++) {
            if (children[i] instanceof JBLabel && label.equals(((JBLabel) children[i]).getText()) && i + 1 < children.length) {
                return children[i + 1] instanceof JBTextField ? (JBTextField) children[i + 1]
                        : find((Container) children[i + 1], JBTextField.class, null);
            }
            if (children[i] instanceof Container) {
                JBTextField found = fieldAfter((Container) children[i], label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
