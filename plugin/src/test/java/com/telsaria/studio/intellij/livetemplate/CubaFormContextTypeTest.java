/*
 * Checks that the live-template context plugin.xml registers holds at positions inside a form that
 * has a data container, and not inside another layout tag. A screen descriptor is written and
 * opened through the host, and the context class is found by scanning the plugin descriptor's
 * liveTemplateContext entries. isInContext is then asked at two offsets taken from the same string
 * that was written.
 */
package com.telsaria.studio.intellij.livetemplate;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.codeInsight.template.TemplateContextType;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.telsaria.studio.host.PluginHost;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The live-template context plugin.xml declares holds for text typed inside a form with a data
 * container of a screen descriptor, and not inside another layout tag.
 */
@Tag("ide")
class CubaFormContextTypeTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    private void write(String path, String text) throws Exception {
        // Paths are relative to the project folder; existing files are overwritten.
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Looks up the liveTemplateContext entry whose implementation names CubaFormContextType and
     * builds it reflectively. A missing entry ends in an AssertionError.
     */
    private static TemplateContextType declaredContext() throws Exception {
        try (InputStream in = CubaFormContextTypeTest.class.getClassLoader().getResourceAsStream("META-INF/plugin.xml")) {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getDocumentElement().getElementsByTagName("liveTemplateContext");
            for (int i = 0; i < nodes.getLength(); i++) {
                String cls = ((Element) nodes.item(i)).getAttribute("implementation");
                if (cls.equals(CubaFormContextType.class.getName())) {
                    // the IDE creates it through its non-public constructor
                    Constructor<?> constructor = Class.forName(cls).getDeclaredConstructor();
                    constructor.setAccessible(true);
                    return (TemplateContextType) constructor.newInstance();
                }
            }
        }
        throw new AssertionError("CubaFormContextType is not declared");
    }

    @Test
    void holdsInsideAFormWithADataContainer() throws Exception {
        // The text inside form and hbox is plain text, so each offset can be found by searching
        // for a unique word.
        String text = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<window xmlns=\"http://schemas.telsaria.com/cuba/screen/window.xsd\">\n"
                + "    <layout>\n"
                + "        <form dataContainer=\"customerDc\">fieldOfForm</form>\n"
                + "        <hbox>fieldOfBox</hbox>\n"
                + "    </layout>\n"
                + "</window>\n";
        write("com/demo/web/customer-edit.xml", text);
        PluginHost host = new PluginHost(projectDir, root);
        PsiFile file = PsiManager.getInstance(host.getProject()).findFile(host.findFile("com/demo/web/customer-edit.xml"));
        TemplateContextType context = declaredContext();

        // Adding 2 puts the offset inside the word (at the 'e' of fieldOfForm), clear of the '>'
        // boundary before it. Because the file is ASCII, string index and file offset agree.
        assertTrue(context.isInContext(file, text.indexOf("fieldOfForm") + 2));
        // The hbox has no data container and is not a form, so the context must not hold.
        assertFalse(context.isInContext(file, text.indexOf("fieldOfBox") + 2));
    }
}
