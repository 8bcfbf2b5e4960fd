package com.telsaria.studio.intellij.ui.sd.designer.prop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.host.PluginHost;
import com.telsaria.studio.intellij.ui.sd.ScreenDesignerEditor;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentModelMapper;
import com.telsaria.studio.intellij.ui.sd.designer.ScreenLayoutDesigner;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.EntityAttributeAutoCompletionField;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.EntityAttributeTextCompletionProvider;
import com.telsaria.studio.ui.sd.layout.gui.impl.Table;
import com.telsaria.studio.ui.sd.layout.gui.impl.TableColumn;
import com.telsaria.studio.ui.sd.layout.gui.impl.TableColumns;
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;

import com.vaadin.ui.Component;
import com.vaadin.ui.HasComponents;

import java.awt.GraphicsEnvironment;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The designer's property table edits a table column's property with the table column editor, whose attribute
 * completion follows the data of the column's table (here the entity of its datasource).
 */
@Tag("ide")
@Tag("display")
class SdPropertyEditorsTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    private static <T> T find(Component component, Class<T> type) {
        if (type.isInstance(component)) {
            return type.cast(component);
        }
        if (component instanceof HasComponents) {
            for (Component child : (HasComponents) component) {
                T found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    void aTableColumnsPropertyCompletesTheAttributesOfTheTablesEntity() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the designer needs a display");
        // the platform's global library, whose file name gives the platform version the designer asks for
        write("lib/cuba-global-7.2.5.jar", "");
        write(".idea/libraries/cuba_global.xml", "<component name=\"libraryTable\">\n"
                + "  <library name=\"cuba-global\">\n    <CLASSES>\n"
                + "      <root url=\"file://$PROJECT_DIR$/lib/cuba-global-7.2.5.jar\" />\n"
                + "    </CLASSES>\n  </library>\n</component>\n");
        write("com/telsaria/cuba/core/entity/Entity.java",
                "package com.telsaria.cuba.core.entity;\n\npublic interface Entity {\n}\n");
        write("javax/persistence/Entity.java", "package javax.persistence;\n\npublic @interface Entity {\n    String name() default \"\";\n}\n");
        write("com/demo/entity/Customer.java", "package com.demo.entity;\n\n"
                + "@javax.persistence.Entity(name = \"demo_Customer\")\n"
                + "public class Customer implements com.telsaria.cuba.core.entity.Entity {\n"
                + "    protected String name;\n}\n");
        write("com/demo/web/customer-browse.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<window xmlns=\"http://schemas.telsaria.com/cuba/screen/window.xsd\" caption=\"Customers\">\n"
                + "    <dsContext>\n"
                + "        <collectionDatasource id=\"customersDs\" class=\"com.demo.entity.Customer\"/>\n"
                + "    </dsContext>\n"
                + "    <layout>\n"
                + "        <table id=\"customersTable\">\n"
                + "            <rows datasource=\"customersDs\"/>\n"
                + "        </table>\n"
                + "    </layout>\n"
                + "</window>\n");
        PluginHost host = new PluginHost(projectDir, root);

        VirtualFile descriptor = host.findFile("com/demo/web/customer-browse.xml");
        FileEditor editor = new ScreenDesignerEditor(host.getProject(), descriptor);
        Disposer.register(root, editor);
        editor.selectNotify();
        ComponentModelMapper mapper = ((ScreenLayoutDesigner) editor.getComponent()).getComponentModelMapper();
        XmlTag windowTag = ((XmlFile) PsiManager.getInstance(host.getProject()).findFile(descriptor)).getRootTag();
        Table table = find(mapper.createEditableComponent(mapper.createModel(windowTag)), Table.class);
        // a column of the table as the designer's component tree holds it
        TableColumns columns = new TableColumns();
        TableColumn column = new TableColumn();
        columns.addComponent(column);
        table.addComponent(columns);

        SdPropertyItem item = new SdPropertyItem(GuiComponentProperties.TABLE_COLUMN_PROPERTY, column, null, null);
        TableCellEditor cellEditor = SdPropertyEditors.getInstance(host.getProject()).getCellEditor(item, 1);
        EntityAttributeAutoCompletionField field = (EntityAttributeAutoCompletionField)
                cellEditor.getTableCellEditorComponent(new JTable(), item, true, 0, 1);
        Pair<Entity, View> searched = ReadAction.compute(() ->
                ((EntityAttributeTextCompletionProvider) field.getProvider()).getSearchElement());
        assertNotNull(searched, "no entity for the column's table");
        assertEquals("com.demo.entity.Customer", searched.first.getFqn());
    }
}
