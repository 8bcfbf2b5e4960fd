/*
 * Each test passes a few child tags to buildBox, which writes a window descriptor with them inside
 * a vbox of its layout. buildBox then opens that descriptor in a ScreenDesignerEditor and has the
 * designer's ComponentModelMapper turn the vbox tag into a model and then into an editable VBox.
 * The tests read the built components back. A PluginHost over the temporary project folder
 * supplies the project, the virtual file and its PSI, and the editor hangs off one Disposable that
 * is disposed after each test. buildBox skips the test when no display is present.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.telsaria.studio.backend.model.Action;
import com.telsaria.studio.host.PluginHost;
import com.telsaria.studio.intellij.ui.sd.ScreenDesignerEditor;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentModelMapper;
import com.telsaria.studio.intellij.ui.sd.designer.ScreenLayoutDesigner;
import com.telsaria.studio.ui.sd.layout.components.InternalComboBox;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.PivotTable;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableAggregation;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;

import java.awt.GraphicsEnvironment;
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
 * A text field and a date field of a descriptor, built by the model mapper of its designer tab: the plug-in's
 * TextField takes the properties of the plug-in's field interfaces (its style here), so the box is
 * built to the end, with both fields in it. The same holds for the plug-in's buttons, check box and layouts,
 * for an HTML box with its template, a filter with its property conditions, a pivot table with its settings and a
 * lookup picker field with its combo box and default actions, and for a grid, whose row closes up when its first
 * component is deleted.
 */
@Tag("ide")
@Tag("display")
class TextFieldTest {
    /**
     * JUnit gives each test a fresh empty folder; buildBox writes the descriptor under it, and the
     * host uses it as the project root.
     */
    @TempDir
    Path projectDir;

    /**
     * Parent of the host and the editor; there is one per test, because JUnit creates a new
     * instance for every test method.
     */
    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        // Disposing the root also disposes the editor that buildBox registers under it, so no
        // editor outlives its test.
        Disposer.dispose(root);
    }

    @Test
    void theDesignerBuildsATextFieldAndADateField() throws Exception {
        VBox box = buildBox("            <textField id=\"nameField\" property=\"name\" css=\"color: red\"/>\n"
                + "            <dateField id=\"birthdayField\" property=\"birthday\"/>\n");
        // Both child tags become components in document order: index 0 is the text field and index
        // 1 is the date field.
        assertEquals(2, box.getComponentCount());
        TextField name = (TextField) box.getComponent(0);
        // The tag's css attribute is read into the component's style.
        assertEquals("color: red", name.getCss());
        assertEquals(DateField.class, box.getComponent(1).getClass());
    }

    @Test
    void theDesignerBuildsButtonsACheckBoxAndLayoutsWithTheirCss() throws Exception {
        VBox box = buildBox("            <button id=\"okBtn\" caption=\"OK\" css=\"color: red\" box.expandRatio=\"1\"/>\n"
                + "            <checkBox id=\"activeField\" caption=\"Active customer with a rather long caption\""
                + " css=\"color: red\"/>\n"
                + "            <cssLayout id=\"css\" css=\"color: red\"/>\n"
                + "            <split id=\"split\" orientation=\"horizontal\" css=\"color: red\"/>\n"
                + "            <htmlBox id=\"html\" css=\"color: red\">"
                + "<templateContents><![CDATA[<b>Hi</b>]]></templateContents></htmlBox>\n"
                + "            <filter id=\"filter\"><property name=\"name\"/></filter>\n");
        // Six tags give six components. The filter is last and has no css, so the loop below
        // checks only the first five.
        assertEquals(6, box.getComponentCount());
        for (int i = 0; i < 5; i++) {
            assertEquals("color: red", ((GuiComponent) box.getComponent(i)).getCss());
        }
        Button ok = (Button) box.getComponent(0);
        assertEquals("OK", ok.getCaption());
        // The child's box.expandRatio attribute sets its expand ratio in the parent VBox, read
        // here as a float: "1" gives 1f.
        assertEquals(1f, box.getExpandRatio(ok));
        // the check box shows its caption shortened, and keeps it whole
        CheckBox active = (CheckBox) box.getComponent(1);
        // The 42-character caption is shortened to its first 12 characters, "Active custo", and
        // its last 12, "long caption", joined by two dots.
        assertEquals("Active custo..long caption", active.getCaption());
        assertEquals("Active customer with a rather long caption", active.getComponentCaption());
        // A split with horizontal orientation is built as a HorizontalSplitPanel.
        assertEquals(HorizontalSplitPanel.class, box.getComponent(3).getClass());
        HtmlBox html = (HtmlBox) box.getComponent(4);
        // The CDATA body of templateContents is kept as the template's text, without the CDATA
        // markers.
        assertEquals("<b>Hi</b>", html.getTemplateContent().getPropertyValue("templateContents"));
        // the filter's property conditions are read from the descriptor's PSI
        assertEquals(1, ((Filter) box.getComponent(5)).getPropertyConditions().getChildren().size());
    }

    @Test
    void theDesignerBuildsAPivotTableWithItsSettings() throws Exception {
        // The chart tags carry their own namespace prefix, and the mapper still builds the pivot
        // table as the box's only component.
        VBox box = buildBox("            <chart:pivotTable xmlns:chart=\"http://schemas.telsaria.com/charts/charts.xsd\""
                + " id=\"pivot\"><chart:rows><chart:row value=\"name\"/></chart:rows>"
                + "<chart:aggregation mode=\"sum\"><chart:function><![CDATA[sum()]]></chart:function>"
                + "<chart:property name=\"amount\"/></chart:aggregation>"
                + "<chart:rendererOptions><chart:c3><chart:size width=\"100\"/></chart:c3></chart:rendererOptions>"
                + "<chart:inclusions><chart:property name=\"name\"><chart:value value=\"a\"/></chart:property>"
                + "</chart:inclusions></chart:pivotTable>\n");
        PivotTable pivot = (PivotTable) box.getComponent(0);
        // Each child tag becomes a child value model whose attributes are read by name, so the
        // first row's value is "name".
        assertEquals("name", pivot.getRows().getChildren().get(0).getPropertyValue("value"));
        // the aggregation's function body comes from its CDATA, before the properties it applies to
        PivotTableAggregation aggregation = pivot.getAggregation();
        assertEquals("sum", aggregation.getPropertyValue(PivotTableAggregation.MODE));
        List<ValueModel> functionAndProperty = aggregation.getChildren();
        // Child 0 holds the function text taken from CDATA, and child 1 holds the property it
        // applies to.
        assertEquals("sum()", functionAndProperty.get(0).getPropertyValue("function"));
        assertEquals("amount", functionAndProperty.get(1).getPropertyValue("name"));
        // Renderer options nest two levels, c3 and then size, so the width is two children down;
        // inclusions nest the same way, property and then value.
        assertEquals("100", pivot.getRendererOptions().getChildren().get(0).getChildren().get(0).getPropertyValue("width"));
        assertEquals("a", pivot.getInclusions().getChildren().get(0).getChildren().get(0).getPropertyValue("value"));
    }

    @Test
    void theDesignerBuildsALookupPickerFieldWithItsComboBoxAndDefaultActions() throws Exception {
        VBox box = buildBox("            <lookupPickerField id=\"groupField\" property=\"group\" optionsDatasource=\"groupsDs\""
                + " inputPrompt=\"Pick a group\"/>\n");
        // The tag gives only optionsDatasource and inputPrompt; the actions asserted below do not
        // appear in the descriptor.
        LookupPickerField picker = (LookupPickerField) box.getComponent(0);
        assertEquals("groupsDs", picker.getOptionsDatasource());
        // The input prompt is kept on the inner combo box held in the picker's field, not on the
        // picker itself.
        assertEquals("Pick a group", ((InternalComboBox) picker.field).getInputPrompt());
        // With no actions in the tag, two actions are expected, lookup and then open, in that
        // order.
        assertEquals(List.of("lookup", "open"), picker.actions.stream().map(Action::getId).collect(Collectors.toList()));
    }

    /** A grid row whose first label is deleted: compressing moves the second label left and keeps one column. */
    @Test
    void theDesignersGridKeepsTheShiftedLabelWhenCompressed() throws Exception {
        // Two columns and one row: label first sits in the first column and label second in the
        // next.
        VBox box = buildBox("            <grid id=\"grid\"><columns count=\"2\"/><rows><row>"
                + "<label id=\"first\" value=\"A\"/><label id=\"second\" value=\"B\"/></row></rows></grid>\n");
        GridLayout grid = (GridLayout) box.getComponent(0);
        // Deleting the first label leaves the row's first cell empty.
        grid.removeComponent(grid.getComponent(0, 0));
        // Compressing drops the empty column, so the grid goes from two columns to one and the
        // second label moves into cell (0, 0).
        grid.compress();
        assertEquals(1, grid.getColumns());
        assertEquals("second", ((Label) grid.getComponent(0, 0)).getComponentId());
    }

    private VBox buildBox(String children) throws Exception {
        // The test is skipped rather than failed when AWT reports no display, since the designer's
        // editor needs one.
        assumeFalse(GraphicsEnvironment.isHeadless(), "the designer needs a display");
        // The path is relative to the project folder, and the host later finds the file by this
        // same relative path.
        Path file = projectDir.resolve("com/demo/web/customer-edit.xml");
        Files.createDirectories(file.getParent());
        // The children string is inserted unchanged between the vbox tags, so each caller must
        // pass well-formed XML.
        Files.write(file, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<window xmlns=\"http://schemas.telsaria.com/cuba/screen/window.xsd\" caption=\"Customer\">\n"
                + "    <layout>\n"
                + "        <vbox id=\"fields\">\n"
                + children
                + "        </vbox>\n"
                + "    </layout>\n"
                + "</window>\n").getBytes(StandardCharsets.UTF_8));
        // The host is created after the file is written, so the lookup just below can find the
        // descriptor.
        PluginHost host = new PluginHost(projectDir, root);

        VirtualFile descriptor = host.findFile("com/demo/web/customer-edit.xml");
        FileEditor editor = new ScreenDesignerEditor(host.getProject(), descriptor);
        // Registering the editor under root lets tearDown dispose it.
        Disposer.register(root, editor);
        // The designer component is read only after selectNotify, which the IDE calls when the tab
        // is shown.
        editor.selectNotify();

        // The editor's component is cast to the layout designer to get the mapper that turns
        // models into editable components.
        ComponentModelMapper mapper = ((ScreenLayoutDesigner) editor.getComponent()).getComponentModelMapper();
        // The vbox tag comes from the PSI of the same virtual file the editor opened, found by
        // walking from the root window to layout and then to vbox.
        XmlTag boxTag = ((XmlFile) PsiManager.getInstance(host.getProject()).findFile(descriptor)).getRootTag()
                .findFirstSubTag("layout").findFirstSubTag("vbox");
        // This takes two steps: the tag becomes a model, and the model becomes the editable VBox
        // the tests inspect.
        return (VBox) mapper.createEditableComponent(mapper.createModel(boxTag));
    }
}
