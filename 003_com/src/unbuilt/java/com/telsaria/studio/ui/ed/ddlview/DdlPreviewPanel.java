/*
 * Shows a read-only SQL preview of the table DDL for the entity being edited, or an explanatory
 * message when the entity has no table of its own. The constructor builds a full-size code editor
 * in SQL mode. loadEntity picks one case per entity, and the two append helpers fill a shared
 * StringBuilder. appendMessage also switches the editor to plain-text display. Validation always
 * succeeds and nothing is written back, so the panel only reflects the entity.
 */
package com.telsaria.studio.ui.ed.ddlview;

import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.ddl.DdlConstraint;
import com.telsaria.studio.backend.ed.ddl.DdlGenerator;
import com.telsaria.studio.backend.ed.ddl.DdlGeneratorProvider;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.explorer.EntityEditorComponent;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.util.Collection;
import java.util.List;

import org.vaadin.aceeditor.AceEditor;
import org.vaadin.aceeditor.AceMode;

public class DdlPreviewPanel extends Panel implements EntityEditorComponent {

    private Messages messages;
    private DdlGeneratorProvider generators;

    private AceEditor editor;

    public DdlPreviewPanel(Messages messages, DdlGeneratorProvider generators) {
        this.messages = messages;
        this.generators = generators;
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
        layout.setExpandRatio(editor, 1);
    }

    @Override
    public void loadEntity(Entity entity) {
        // Read-only is lifted so that setValue is accepted. SQL mode and the gutter are restored
        // on every load because an earlier message load may have switched to text mode without a
        // gutter.
        editor.setReadOnly(false);
        editor.setMode(AceMode.sql);
        editor.setShowGutter(true);

        Entity rootEntity = EntityDesignHelper.getRootEntity(entity);
        StringBuilder builder = new StringBuilder("");
        // Cases are checked in order and the first match wins. An entity outside the main data
        // store gets a message. A subclass whose root uses single-table inheritance shows the
        // root's DDL, since both share one table. Embeddables, mapped superclasses and database
        // views get messages, and anything else shows its own DDL.
        if (!EntityDesignHelper.isMainDataStore(entity)) {
            appendMessage(builder, messages.getMessage("EntityDdlPanel.notMainDataStore"));
        } else if (rootEntity != entity && rootEntity != null && rootEntity.getInheritanceType() == Entity.InheritanceType.SINGLE_TABLE){
            appendDdl(rootEntity, builder);
        } else if (entity.isEmbeddable()){
            appendMessage(builder, messages.getMessage("EntityDdlPanel.embeddableDdl"));
        } else if (entity.isMappedSuperclass()){
            appendMessage(builder, messages.getMessage("EntityDdlPanel.mappedSuperclassDdl"));
        } else if (entity.isDbView()){
            appendMessage(builder, messages.getMessage("EntityDdlPanel.dbView"));
        } else {
            appendDdl(entity, builder);
        }
        editor.setValue(builder.toString());
        editor.setReadOnly(true);
    }

    /**
     * Switches to text mode without a gutter, so the message is not highlighted as SQL.
     */
    private void appendMessage(StringBuilder builder, String message){
        editor.setShowGutter(false);
        editor.setMode(AceMode.tex);
        builder.append(message);
    }

    /**
     * Appends the table definition, then constraints, indexes and unique indexes. Each of those
     * three lists goes under an SQL comment header only when it is non-empty, with one statement
     * per line.
     */
    private void appendDdl(Entity entity, StringBuilder builder){
        DdlGenerator generator = generators.getGenerator();
        builder.append(generator.generateTable(entity));
        List<DdlConstraint> constraints = generator.generateConstraints(entity, false);
        if (!constraints.isEmpty()) {
            builder.append("\n\n").append("-- constraints").append("\n\n");
            for (DdlConstraint constraint: constraints) {
                builder.append(constraint.getSql()).append('\n');
            }

        }
        Collection<String> indexes = generator.generateIndexes(entity);
        if (!indexes.isEmpty()) {
            builder.append("\n\n").append("-- indexes").append("\n\n");
            for (String index: indexes) {
                builder.append(index).append('\n');
            }
        }
        List<DdlConstraint> uniqueIndexes = generator.generateUniqueIndexes(entity);
        if (!uniqueIndexes.isEmpty()) {
            builder.append("\n\n").append("-- unique indexes").append("\n\n");
            for (DdlConstraint constraint: uniqueIndexes) {
                builder.append(constraint.getSql()).append('\n');
            }
        }
    }

    @Override
    public boolean isEntityValid(Entity entity) {
        return true;
    }

    @Override
    public void refresh() {

    }

    /**
     * Only moves focus to the editor and puts the cursor at row 0, column 0; nothing is written to
     * the entity.
     */
    @Override
    public void save() {
        if (editor != null && editor.isVisible()){
            editor.focus();
            editor.setCursorRowCol(0, 0);
        }
    }
}
