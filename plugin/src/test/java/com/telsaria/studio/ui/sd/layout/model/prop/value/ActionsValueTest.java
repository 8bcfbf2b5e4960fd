/*
 * Writes a window descriptor with two action tags, loads its XML PSI through a PluginHost and
 * reads the actions tag into a fresh ActionsValue with fromXml. The test then checks the
 * children's ids in document order and the attributes of the first action. It also checks that a
 * StringComponentProperty reads the root tag's caption. The host hangs off a Disposable that
 * tearDown disposes.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiManager;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.telsaria.studio.host.PluginHost;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plug-in's designer model reads a screen descriptor that the host parses as XML PSI: the
 * window's actions become an ActionsValue with one ActionValue per action tag, its attributes as
 * property values; a component property reads the window's caption.
 */
@Tag("ide")
class ActionsValueTest {
    @TempDir
    Path projectDir;

    /**
     * Parent Disposable of the host, disposed in tearDown after each test.
     */
    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    @Test
    void readsTheScreenActionsIntoTheModel() throws Exception {
        Path file = projectDir.resolve("com/demo/web/customer-browse.xml");
        Files.createDirectories(file.getParent());
        Files.write(file, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<window xmlns=\"http://www.telsaria.com/schema/cuba/gui/window.xsd\" caption=\"Customers\">\n"
                + "    <actions>\n"
                + "        <action id=\"refresh\" caption=\"Refresh\" invoke=\"onRefresh\"/>\n"
                + "        <action id=\"close\" caption=\"Close\"/>\n"
                + "    </actions>\n"
                + "</window>\n").getBytes(StandardCharsets.UTF_8));
        PluginHost host = new PluginHost(projectDir, root);
        XmlFile xml = (XmlFile) PsiManager.getInstance(host.getProject())
                .findFile(host.findFile("com/demo/web/customer-browse.xml"));
        // The tag is looked up by the ActionsValue.ACTIONS constant, so the descriptor's actions
        // tag must use the name that constant holds.
        XmlTag actionsTag = xml.getRootTag().findFirstSubTag(ActionsValue.ACTIONS);

        ActionsValue actions = new ActionsValue();
        actions.fromXml(actionsTag);

        // There is one child per action tag, in document order: refresh comes before close.
        List<String> ids = actions.getChildren().stream().map(ValueModel::getId).collect(Collectors.toList());
        assertEquals(List.of("refresh", "close"), ids);
        ValueModel refresh = actions.getChildren().get(0);
        assertEquals("Refresh", refresh.<String>getPropertyValue(ActionValue.CAPTION));
        // Attributes become property values under the ActionValue constants; only refresh has an
        // invoke attribute, and only refresh is checked.
        assertEquals("onRefresh", refresh.<String>getPropertyValue(ActionValue.INVOKE));
        // A component property reads an attribute of the tag it is given, here the window's
        // caption.
        assertEquals("Customers", new StringComponentProperty("caption").fromXml(xml.getRootTag()));
    }
}
