/*
 * Checks the metadata contributor that plugin.xml declares by reading that declaration from the
 * test classpath and building the contributor from it. The contributor's registrations go into a
 * local registrar, which fills two parallel lists: element filters and metadata classes.
 * metaDataNames walks every tag of a parsed file and applies each filter in turn. For each match
 * it creates and initialises a metadata instance and records "tag:name". The test writes two files
 * with the same layout body, one in the screen namespace and one without, and opens them through a
 * PluginHost owned by root. root is disposed after each test.
 */
package com.telsaria.studio.intellij.psi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.filters.ElementFilter;
import com.intellij.psi.meta.MetaDataContributor;
import com.intellij.psi.meta.MetaDataRegistrar;
import com.intellij.psi.meta.PsiMetaData;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlTag;
import com.telsaria.studio.host.PluginHost;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The metadata contributor plugin.xml declares: the component tags of a screen descriptor that have an
 * id (or a property) get metadata named by it, other tags and other XML files get none.
 */
@Tag("ide")
class StudioMetaDataContributorTest {
    /**
     * JUnit gives each test a fresh temporary directory, and the files written into it form the
     * project that the host opens.
     */
    @TempDir
    Path projectDir;

    /**
     * Parent of everything the host registers. JUnit's default lifecycle creates a new test
     * instance per method, so each test gets its own root.
     */
    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        // Disposing the root after each test releases the host's project and registrations, so the
        // next test starts from nothing.
        Disposer.dispose(root);
    }

    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        // Paths nest package folders such as com/demo/web, so missing parent folders are created
        // before the write.
        Files.createDirectories(file.getParent());
        // Files.write with no options replaces an existing file of the same path.
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    private static MetaDataContributor declaredContributor() throws Exception {
        // The plugin.xml on the classpath is the one the plugin ships. If its declaration is
        // dropped or names another class, the test fails rather than testing the class directly.
        try (InputStream in = StudioMetaDataContributorTest.class.getClassLoader().getResourceAsStream("META-INF/plugin.xml")) {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getDocumentElement().getElementsByTagName("metaDataContributor");
            // Any other metaDataContributor entries are skipped. Only the one whose implementation
            // equals this class's name is built, through its no-argument constructor.
            for (int i = 0; i < nodes.getLength(); i++) {
                String cls = ((Element) nodes.item(i)).getAttribute("implementation");
                if (cls.equals(StudioMetaDataContributor.class.getName())) {
                    return (MetaDataContributor) Class.forName(cls).getDeclaredConstructor().newInstance();
                }
            }
        }
        // Reached when no declared entry names the contributor.
        throw new AssertionError("StudioMetaDataContributor is not declared");
    }

    /** The names of the metadata the contributor gives the file's tags, as the IDE's registry would. */
    private static List<String> metaDataNames(PsiFile file) throws Exception {
        // Index i of filters pairs with index i of types, in the order the contributor registers
        // them.
        List<ElementFilter> filters = new ArrayList<>();
        List<Class<? extends PsiMetaData>> types = new ArrayList<>();
        declaredContributor().contributeMetaData(new MetaDataRegistrar() {
            @Override
            public <T extends PsiMetaData> void registerMetaData(ElementFilter filter, Class<T> metadataDescriptorClass) {
                filters.add(filter);
                types.add(metadataDescriptorClass);
            }
        });
        List<String> names = new ArrayList<>();
        // Tags come back in document order, so the result lists the column with id before the
        // column with property, and the expected list relies on that.
        for (XmlTag tag : PsiTreeUtil.findChildrenOfType(file, XmlTag.class)) {
            for (int i = 0; i < filters.size(); i++) {
                if (filters.get(i).isAcceptable(tag, tag)) {
                    // A new instance per matching tag, and it must be initialised with the tag
                    // before getName can return the id or property.
                    PsiMetaData metaData = types.get(i).getDeclaredConstructor().newInstance();
                    metaData.init(tag);
                    // For <column id="name"/> this records "column:name".
                    names.add(tag.getName() + ":" + metaData.getName());
                }
            }
        }
        return names;
    }

    @Test
    void namesTheComponentsOfAScreenDescriptor() throws Exception {
        // Neither layout, table nor columns has an id or property, so only the two column tags can
        // get metadata.
        String layout = "    <layout>\n"
                + "        <table>\n"
                + "            <columns>\n"
                + "                <column id=\"name\"/>\n"
                + "                <column property=\"email\"/>\n"
                + "            </columns>\n"
                + "        </table>\n"
                + "    </layout>\n";
        write("com/demo/web/customer-browse.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<window xmlns=\"http://schemas.telsaria.com/cuba/screen/window.xsd\">\n" + layout + "</window>\n");
        // Same body without the screen namespace, so the contributor must judge by the namespace
        // rather than by the tag names.
        write("com/demo/other.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<window>\n" + layout + "</window>\n");
        PluginHost host = new PluginHost(projectDir, root);
        PsiManager psiManager = PsiManager.getInstance(host.getProject());

        // The window, layout, table and columns tags give nothing. The columns give their id and
        // their property value.
        assertEquals(List.of("column:name", "column:email"),
                metaDataNames(psiManager.findFile(host.findFile("com/demo/web/customer-browse.xml"))));
        // An XML file outside the screen namespace gets no metadata for any tag, even for tags
        // with an id.
        assertEquals(List.of(), metaDataNames(psiManager.findFile(host.findFile("com/demo/other.xml"))));
    }
}
