/*
 * Checks that ResourceManager.findManager picks a resource manager by the root tag of a descriptor
 * written into a temporary project folder: a ContextXmlResourceManager for context.xml, a
 * JettyResourceManager for jetty-env.xml, and null for web.xml. Two more tests write a data store
 * through a manager's updateResource inside a write command action. They then read one value back
 * from the resulting PSI, checking that a password or validation query with XML-special characters
 * comes back unchanged. Each test builds its own PluginHost on the shared Disposable, which
 * tearDown disposes.
 */
package com.telsaria.studio.backend.pm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiManager;
import com.intellij.psi.xml.XmlFile;
import com.telsaria.studio.backend.model.dbprop.HsqlDbProperties;
import com.telsaria.studio.backend.util.CubaXmlUtil;
import com.telsaria.studio.host.PluginHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The resource managers that plugin.xml registers under CUBA.resourceManager, found by the host for a
 * Tomcat context.xml and a Jetty jetty-env.xml of a project folder; none for another descriptor.
 */
@Tag("ide")
class ResourceManagerTest {
    @TempDir
    Path projectDir;

    /**
     * Parent of every PluginHost made in a test; disposing it in tearDown releases the host and
     * its project before the next test gets a fresh folder.
     */
    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    /**
     * The text is written to disk before the host is asked for the file, so the lookup finds the
     * new content; the cast assumes the path names an XML descriptor.
     */
    private XmlFile write(PluginHost host, String path, String text) throws Exception {
        Files.write(projectDir.resolve(path), text.getBytes(StandardCharsets.UTF_8));
        return (XmlFile) PsiManager.getInstance(host.getProject()).findFile(host.findFile(path));
    }

    @Test
    void findsTheManagerOfEachDescriptor() throws Exception {
        PluginHost host = new PluginHost(projectDir, root);

        // Only the root tag of each file is handed to findManager, so the three files differ by
        // their root element: Context, Configure and web-app.
        XmlFile context = write(host, "context.xml", "<Context>\n    <Resource name=\"jdbc/CubaDS\"/>\n</Context>\n");
        XmlFile jetty = write(host, "jetty-env.xml", "<Configure class=\"org.eclipse.jetty.webapp.WebAppContext\">\n</Configure>\n");
        XmlFile web = write(host, "web.xml", "<web-app>\n</web-app>\n");

        assertInstanceOf(ContextXmlResourceManager.class, ResourceManager.findManager(context.getRootTag()));
        assertInstanceOf(JettyResourceManager.class, ResourceManager.findManager(jetty.getRootTag()));
        // A web-app root is neither descriptor kind, so no manager claims it.
        assertNull(ResourceManager.findManager(web.getRootTag()));
    }

    @Test
    void aNewJettyDataStoreKeepsItsPassword() throws Exception {
        PluginHost host = new PluginHost(projectDir, root);
        XmlFile jetty = write(host, "jetty-env.xml", "<Configure class=\"org.eclipse.jetty.webapp.WebAppContext\">\n</Configure>\n");

        JettyResourceManager manager = new JettyResourceManager();
        // updateResource changes PSI, so it runs inside a write command action on the host's
        // project; the password holds an ampersand and a less-than sign, which XML attribute or
        // text content must escape.
        WriteCommandAction.runWriteCommandAction(host.getProject(), () -> manager.updateResource(jetty.getRootTag(), null,
                "jdbc/CubaDS", new HsqlDbProperties().setPassword("p&ss<1"), Map.of()));
        // The password is read back through the same manager from the first New subtag under
        // Configure, so the round trip must undo any escaping done on write.
        assertEquals("p&ss<1", manager.createDbProperties(jetty.getRootTag().findFirstSubTag("New"), null).getPassword());
    }

    @Test
    void aNewTomcatDataStoreKeepsItsValidationQuery() throws Exception {
        PluginHost host = new PluginHost(projectDir, root);
        XmlFile context = write(host, "context.xml", "<Context>\n</Context>\n");

        // a custom database type whose validation query quotes an identifier
        HsqlDbProperties dbProperties = new HsqlDbProperties() {
            @Override
            public String getValidationQuery() {
                return "select 1 from \"DUAL\"";
            }
        };
        ContextXmlResourceManager manager = new ContextXmlResourceManager();
        WriteCommandAction.runWriteCommandAction(host.getProject(), () -> manager.updateResource(context.getRootTag(), null,
                "jdbc/CubaDS", dbProperties, Map.of()));
        // The raw attribute value is passed through CubaXmlUtil.unescape before the comparison, so
        // the test expects the stored text to unescape to the original query.
        assertEquals("select 1 from \"DUAL\"",
                CubaXmlUtil.unescape(context.getRootTag().findFirstSubTag("Resource").getAttributeValue("validationQuery")));
    }
}
