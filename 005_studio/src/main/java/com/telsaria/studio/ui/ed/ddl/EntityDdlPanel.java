/*
 * Shows a read-only SQL preview of the DDL for the entity open in the entity designer. Each
 * activate recomputes the text. It either explains in plain text why no DDL applies, or it asks
 * the DdlGenerator from the factory for the table, constraint, index and unique index scripts and
 * joins them into one block. For a subclass in a single-table hierarchy it shows the root's table,
 * since that is where the subclass's columns live. The panel never changes the entity, so commit
 * always reports success.
 */
package com.telsaria.studio.ui.ed.ddl;

import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.ddl.DdlGenerator;
import com.telsaria.studio.backend.ed.ddl.DdlGeneratorFactory;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.ed.EntityDesignPanel;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.util.Collection;
import java.util.List;

import org.vaadin.aceeditor.AceEditor;
import org.vaadin.aceeditor.AceMode;

public class EntityDdlPanel extends Panel implements EntityDesignPanel {

    private Messages msg;

    private DdlGeneratorFactory ddlGeneratorFactory;

    private AceEditor aceEditor;

    public EntityDdlPanel(Messages msg, DdlGeneratorFactory ddlGeneratorFactory) {
        this.msg = msg;
        this.ddlGeneratorFactory = ddlGeneratorFactory;

        VerticalLayout content = new VerticalLayout();
        content.setHeight("100%");
        setContent(content);
        setSizeFull();
        setStyleName("light-bg");

        // The editor starts read-only; activate lifts that only while it writes new text.
        aceEditor = new CodeEditor();
        aceEditor.setMode(AceMode.sql);
        aceEditor.setShowGutter(true);
        aceEditor.setSizeFull();
        aceEditor.setReadOnly(true);
        content.addComponent(aceEditor);
        content.setExpandRatio(aceEditor, 1);
    }

    @Override
    public void activate(Entity entity) {
        // Read-only is lifted to write new text and restored at the end. Mode and gutter are reset
        // to SQL because an earlier call to invalidDdlPreview may have switched them to plain
        // text.
        aceEditor.setReadOnly(false);
        aceEditor.setMode(AceMode.sql);
        aceEditor.setShowGutter(true);

        // Get Root entity
        Entity root = EntityDesignHelper.getHierarchyRoot(entity);

        StringBuilder ddl = new StringBuilder("");

        // Entities outside the main data store get only an explanation and no DDL.
        if (!EntityDesignHelper.isEntityOfMainDataStore(entity)) {
            invalidDdlPreview(ddl, msg.get("EntityDdlPanel.notMainDataStore"));
        } else if (root != entity) {
            if (root != null && root.getInheritanceType() == Entity.InheritanceType.SINGLE_TABLE) {
                buildDdl(root, ddl);
            } else {
                if (entity.isEmbeddable()) {
                    invalidDdlPreview(ddl, msg.get("EntityDdlPanel.embeddableDdl"));
                } else if (entity.isMappedSuperclass()) {
                    invalidDdlPreview(ddl, msg.get("EntityDdlPanel.mappedSuperclassDdl"));
                } else if (entity.isDbView()) {
                    invalidDdlPreview(ddl, msg.get("EntityDdlPanel.dbView"));
                } else {
                    buildDdl(entity, ddl);
                }
            }
        } else {
            if (entity.isEmbeddable()) {
                invalidDdlPreview(ddl, msg.get("EntityDdlPanel.embeddableDdl"));
            } else if (entity.isMappedSuperclass()) {
                invalidDdlPreview(ddl, msg.get("EntityDdlPanel.mappedSuperclassDdl"));
            } else if (entity.isDbView()) {
                invalidDdlPreview(ddl, msg.get("EntityDdlPanel.dbView"));
            } else {
                buildDdl(entity, ddl);
            }
        }

        // The text is set while the editor is writable, then locked again so the user cannot edit
        // the preview.
        aceEditor.setValue(ddl.toString());
        aceEditor.setReadOnly(true);
    }

    /**
     * Switches the editor to plain text with no gutter and appends the message. It does not clear
     * the builder, so callers pass an empty one.
     */
    private void invalidDdlPreview(StringBuilder ddl, String descr) {
        aceEditor.setShowGutter(false);
        aceEditor.setMode(AceMode.tex);
        ddl.append(descr);
    }

    /**
     * Produces the CREATE TABLE script first, then up to three sections. Each section gets a "--
     * constraints", "-- indexes" or "-- unique indexes" header only when the generator returns
     * scripts for it, with one script per line. For example, an entity with no indexes yields the
     * table script plus only the sections that have content.
     */
    private void buildDdl(Entity entity, StringBuilder ddl) {
        DdlGenerator ddlGenerator = ddlGeneratorFactory.getDdlGenerator();

        ddl.append(ddlGenerator.generateTable(entity));

        final List<DdlGenerator.ConstraintScript> constraints = ddlGenerator.generateConstraints(entity, false);
        if (!constraints.isEmpty()) {
            ddl.append("\n\n").append("-- constraints").append("\n\n");
            for (DdlGenerator.ConstraintScript constraint : constraints) {
                ddl.append(constraint.getCode()).append('\n');
            }
        }

        final Collection<String> indexes = ddlGenerator.generateIndexes(entity);
        if (!indexes.isEmpty()) {
            ddl.append("\n\n").append("-- indexes").append("\n\n");
            for (String index : indexes) {
                ddl.append(index).append('\n');
            }
        }

        final List<DdlGenerator.ConstraintScript> uniqueIndexes = ddlGenerator.generateUniqueIndexes(entity);
        if (!uniqueIndexes.isEmpty()) {
            ddl.append("\n\n").append("-- unique indexes").append("\n\n");
            for (DdlGenerator.ConstraintScript index : uniqueIndexes) {
                ddl.append(index.getCode()).append('\n');
            }
        }
    }

    @Override
    public boolean commit(Entity entity) {
        // The panel is read-only and writes nothing into the entity, so committing always
        // succeeds.
        return true;
    }

    @Override
    public void deactivate() {
    }

    @Override
    public void openingFocus() {
        // Focus is set only when the editor exists and is visible, and the cursor goes to the
        // first row and column so the preview opens at its top.
        if (aceEditor != null && aceEditor.isVisible()) {
            aceEditor.focus();
            aceEditor.setCursorRowCol(0, 0);
        }
    }
}
