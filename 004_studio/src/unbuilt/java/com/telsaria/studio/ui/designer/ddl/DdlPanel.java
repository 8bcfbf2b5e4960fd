/*
 * Read-only SQL view in the designer that shows the DDL generated for the selected entity.
 * showModel chooses what to show: the root entity's table when the entity is a subclass under
 * single-table inheritance, a fixed message for embeddables and mapped superclasses, and otherwise
 * the entity's own DDL. appendDdl builds that text from the factory's generator: the create-table
 * statement first, then constraints, indexes and unique indexes, each in its own commented section
 * that appears only when non-empty.
 */
package com.telsaria.studio.ui.designer.ddl;

import com.telsaria.studio.backend.persistence.ddl.DdlEntry;
import com.telsaria.studio.backend.persistence.ddl.DdlFactory;
import com.telsaria.studio.backend.persistence.ddl.DdlGenerator;
import com.telsaria.studio.backend.persistence.EntityUtils;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.InheritanceType;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.designer.DesignerPanel;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.util.List;
import java.util.Map;

import org.vaadin.aceeditor.AceEditor;
import org.vaadin.aceeditor.AceMode;

public class DdlPanel extends Panel implements DesignerPanel {

    private Messages context;
    private DdlFactory dbService;
    private AceEditor editor;

    /**
     * The editor is created once here; showModel only replaces its text.
     */
    public DdlPanel(Messages context, DdlFactory dbService) {
        this.context = context;
        this.dbService = dbService;

        VerticalLayout layout = new VerticalLayout();
        layout.setHeight("100%");
        setContent(layout);
        setSizeFull();
        setStyleName("light-bg");

        editor = new CodeEditor();
        editor.setMode(AceMode.sql);
        editor.setShowGutter(true);
        editor.setSizeFull();
        editor.setReadOnly(true);

        layout.addComponent(editor);
        // Expand ratio 1 lets the editor take all the vertical space of the layout.
        layout.setExpandRatio(editor, 1);
    }

    @Override
    public boolean accepts(Entity model) {
        // Any entity may leave this panel, since nothing here is edited.
        return true;
    }

    @Override
    public void showModel(Entity model) {
        // Vaadin refuses setValue on a read-only field, so the editor is unlocked for the update
        // and locked again at the end.
        editor.setReadOnly(false);

        // The root != model test keeps a root entity on the normal branch, where its own table is
        // shown.
        Entity root = EntityUtils.getRootEntity(model);
        StringBuilder sb = new StringBuilder("");
        // with single-table inheritance the table belongs to the root entity
        if (root != model && root != null && root.getInheritanceType() == InheritanceType.SINGLE_TABLE) {
            editor.setShowGutter(true);
            appendDdl(root, sb);
        } else if (model.isEmbeddable()) {
            editor.setShowGutter(false);
            sb.append(context.getMessage("EntityDdlPanel.embeddableDdl"));
        } else if (model.isMappedSuperclass()) {
            editor.setShowGutter(false);
            sb.append(context.getMessage("EntityDdlPanel.mappedSuperclassDdl"));
        } else {
            editor.setShowGutter(true);
            appendDdl(model, sb);
        }
        editor.setValue(sb.toString());
        editor.setReadOnly(true);
    }

    @Override
    public void clear() {
    }

    private void appendDdl(Entity model, StringBuilder sb) {
        DdlGenerator generator = dbService.getGenerator();

        sb.append(generator.getCreateTableDdl(model));

        // Each section is set off by blank lines and an SQL comment header, with one statement per
        // line beneath it.
        List<DdlEntry> queries = generator.getConstraints(model);
        if (!queries.isEmpty()) {
            sb.append("\n\n").append("-- constraints").append("\n\n");

            for (DdlEntry entry : queries) {
                sb.append(entry.getDdl()).append('\n');
            }
        }

        Map<String, String> indexes = generator.getIndexes(model);
        if (!indexes.isEmpty()) {
            sb.append("\n\n").append("-- indexes").append("\n\n");

            // Only the map's values are written; its keys are not output.
            for (String s : indexes.values()) {
                sb.append(s).append('\n');
            }
        }

        List<DdlEntry> uniqueIndexes = generator.getUniqueIndexes(model);
        if (!uniqueIndexes.isEmpty()) {
            sb.append("\n\n").append("-- unique indexes").append("\n\n");

            for (DdlEntry entry : uniqueIndexes) {
                sb.append(entry.getDdl()).append('\n');
            }
        }
    }

    @Override
    public void focusEditor() {
        // The cursor is reset to the first row so the view starts at the top.
        if (editor != null && editor.isVisible()) {
            editor.focus();
            editor.setCursorRowCol(0, 0);
        }        
    }


}
