/*
 * Both tests read a value model from one tag of a written descriptor and write it into a second,
 * empty sibling tag. The write runs inside a WriteCommandAction, since PSI changes need a write
 * command. The first test reads a filter's custom conditions through
 * FilterCustomComponentProperty; the where text comes from the tag body and is written back as
 * body text, with the caption as an attribute. The second test does the same round trip for a text
 * field's validator, whose script is also body text.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiManager;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.telsaria.studio.host.PluginHost;
import com.telsaria.studio.ui.sd.layout.model.prop.FilterCustomComponentProperty;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A filter's custom conditions in the plug-in's designer model: the condition text is the body of its
 * custom tag, read into the where property and written back as the body, not as an attribute.
 */
@Tag("ide")
class FilterCustomItemTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    @Test
    void theConditionTextIsTheBodyOfTheCustomTag() throws Exception {
        Path file = projectDir.resolve("com/demo/web/customer-browse.xml");
        Files.createDirectories(file.getParent());
        Files.write(file, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<window xmlns=\"http://www.telsaria.com/schema/cuba/gui/window.xsd\" caption=\"Customers\">\n"
                + "    <layout>\n"
                + "        <filter id=\"filter\">\n"
                + "            <custom name=\"byActive\" caption=\"Active\"><![CDATA[{E}.active = true]]></custom>\n"
                + "        </filter>\n"
                + "        <filter id=\"copy\"/>\n"
                + "    </layout>\n"
                + "</window>\n").getBytes(StandardCharsets.UTF_8));
        PluginHost host = new PluginHost(projectDir, root);
        XmlFile xml = (XmlFile) PsiManager.getInstance(host.getProject())
                .findFile(host.findFile("com/demo/web/customer-browse.xml"));
        XmlTag[] filters = xml.getRootTag().findFirstSubTag("layout").findSubTags("filter");

        // The property returns the condition list, and child 0 is the item of the single custom
        // tag.
        FilterCustomCondition conditions = new FilterCustomComponentProperty().fromXml(filters[0]);
        ValueModel item = conditions.getChildren().get(0);
        assertEquals("byActive", item.<String>getPropertyValue(FilterCustomItem.NAME));
        // The CDATA markers are not part of the where value.
        assertEquals("{E}.active = true", item.<String>getPropertyValue(FilterCustomItem.WHERE));

        // The second filter starts with no children, so the custom tag found below can only come
        // from this write.
        WriteCommandAction.runWriteCommandAction(host.getProject(), () -> conditions.toXml(filters[1]));
        XmlTag written = filters[1].findFirstSubTag(FilterCustomCondition.CUSTOM);
        // getTrimmedText drops the whitespace around the body, so the comparison holds however the
        // written text is laid out.
        assertEquals("{E}.active = true", written.getValue().getTrimmedText());
        assertEquals("Active", written.getAttributeValue(FilterCustomItem.CAPTION));
        // The where value must not also appear as an attribute; the tag's full text serves as the
        // failure message.
        assertTrue(written.getAttributeValue(FilterCustomItem.WHERE) == null, written.getText());
    }

    /** A custom validator's script is the body of its tag too; writing it keeps it in the model. */
    @Test
    void aCustomValidatorKeepsItsScriptAfterItIsWritten() throws Exception {
        Path file = projectDir.resolve("com/demo/web/customer-edit.xml");
        Files.createDirectories(file.getParent());
        Files.write(file, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<window xmlns=\"http://www.telsaria.com/schema/cuba/gui/window.xsd\">\n"
                + "    <layout>\n"
                + "        <textField id=\"name\"><validator>value != null</validator></textField>\n"
                + "        <textField id=\"copy\"/>\n"
                + "    </layout>\n"
                + "</window>\n").getBytes(StandardCharsets.UTF_8));
        PluginHost host = new PluginHost(projectDir, root);
        XmlFile xml = (XmlFile) PsiManager.getInstance(host.getProject())
                .findFile(host.findFile("com/demo/web/customer-edit.xml"));
        XmlTag[] fields = xml.getRootTag().findFirstSubTag("layout").findSubTags("textField");

        ValidatorsValue validators = new ValidatorsValue();
        validators.fromXml(fields[0]);
        // The write happens after the read, into the empty second field, inside a write command.
        WriteCommandAction.runWriteCommandAction(host.getProject(), () -> validators.toXml(fields[1]));

        assertEquals("value != null", fields[1].findFirstSubTag(ValidatorsValue.VALIDATOR).getValue().getTrimmedText());
        // The script stays in the model under script-text after toXml, so writing does not clear
        // what was read.
        assertEquals("value != null", validators.getChildren().get(0).<String>getPropertyValue("script-text"));
    }
}
