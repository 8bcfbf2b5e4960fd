/*
 * Checks the full-text-search language injector that plugin.xml registers, by running it over
 * every attribute of two XML files. The two files are identical except for their root tag. The
 * injector is found through the plugin descriptor, not constructed by name, so a missing
 * registration also fails the test. Each injection it reports is recorded as the language id plus
 * the injected text. The recorded list is then compared per file.
 */
package com.telsaria.studio.intellij.langinject;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.LanguageInjector;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlAttribute;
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
 * The language injector plugin.xml declares for full-text-search configs: the re attribute of an
 * include tag of an fts-config file holds a regular expression (inside its quotes); the same attribute
 * in another XML file holds none.
 */
@Tag("ide")
class FtsConfigLanguageInjectorTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    private void write(String path, String text) throws Exception {
        // No source-folder prefix here: paths are relative to the project folder itself, which the
        // host opens directly.
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Parses META-INF/plugin.xml from the test class path and scans each languageInjector element.
     * It instantiates the one whose implementation attribute names FtsConfigLanguageInjector,
     * through its no-argument constructor. If none matches, an AssertionError is thrown.
     */
    private static LanguageInjector declaredInjector() throws Exception {
        try (InputStream in = FtsConfigLanguageInjectorTest.class.getClassLoader().getResourceAsStream("META-INF/plugin.xml")) {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getDocumentElement().getElementsByTagName("languageInjector");
            for (int i = 0; i < nodes.getLength(); i++) {
                String cls = ((Element) nodes.item(i)).getAttribute("implementation");
                if (cls.equals(FtsConfigLanguageInjector.class.getName())) {
                    return (LanguageInjector) Class.forName(cls).getDeclaredConstructor().newInstance();
                }
            }
        }
        throw new AssertionError("FtsConfigLanguageInjector is not declared");
    }

    /**
     * Builds a fresh injector for each call and offers it every attribute's value element in
     * document order. The result lists each reported injection, in the order they were reported.
     */
    private List<String> injections(PluginHost host, String path) throws Exception {
        PsiFile file = PsiManager.getInstance(host.getProject()).findFile(host.findFile(path));
        List<String> places = new ArrayList<>();
        LanguageInjector injector = declaredInjector();
        for (XmlAttribute attribute : PsiTreeUtil.findChildrenOfType(file, XmlAttribute.class)) {
            PsiLanguageInjectionHost value = (PsiLanguageInjectionHost) attribute.getValueElement();
            // The range is relative to the value element's text, which includes the quotes, so
            // substring cuts out only the content. For example, for the 8-character text ".*Name"
            // in quotes, the expected result means the range spans 1 to 7.
            injector.getLanguagesToInject(value, (language, range, prefix, suffix) ->
                    places.add(language.getID() + " " + range.substring(value.getText())));
        }
        return places;
    }

    @Test
    void injectsARegularExpressionIntoIncludePatterns() throws Exception {
        // The same fragment goes into both files, so only the root tag tells them apart.
        String entities = "    <entities>\n"
                + "        <entity class=\"com.demo.entity.Customer\">\n"
                + "            <include re=\".*Name\"/>\n"
                + "        </entity>\n"
                + "    </entities>\n";
        write("com/demo/fts.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<fts-config>\n" + entities + "</fts-config>\n");
        write("com/demo/other.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<config>\n" + entities + "</config>\n");
        PluginHost host = new PluginHost(projectDir, root);

        // Exactly one entry is expected: the class attribute of the entity tag gets no injection,
        // only the re attribute does.
        assertEquals(List.of("RegExp .*Name"), injections(host, "com/demo/fts.xml"));
        // With the root tag changed, not even re gets an injection.
        assertEquals(List.of(), injections(host, "com/demo/other.xml"));
    }
}
