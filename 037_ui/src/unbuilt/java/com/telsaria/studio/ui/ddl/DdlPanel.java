/*
 * Shows a read-only preview of an entity's generated DDL in an Ace editor. setEntity picks one
 * outcome in a fixed order. An entity outside the main data store gets a message. A descendant of
 * a single-table root gets the root's script. Embeddables and mapped superclasses get messages,
 * and every other entity gets its own script. appendSchema builds that script from the generator's
 * create-table script, constraints, indexes and unique indexes. The editor is writable only while
 * setEntity replaces its text.
 */
package com.telsaria.studio.ui.ddl;

import com.telsaria.studio.backend.entity.ddl.DdlGenerator;
import com.telsaria.studio.backend.entity.ddl.DdlStatement;
import com.telsaria.studio.backend.entity.ddl.DdlService;
import com.telsaria.studio.backend.entity.EntityUtils;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.InheritanceType;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.attribute.EntityPanel;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.util.Collection;
import java.util.List;

import org.vaadin.aceeditor.AceEditor;
import org.vaadin.aceeditor.AceMode;

public class DdlPanel extends Panel implements EntityPanel {

    private Messages messages;
    private DdlService service;

    private AceEditor editor;

    public DdlPanel(Messages messages, DdlService service) {
        this.messages = messages;
        this.service = service;

        VerticalLayout l = new VerticalLayout();
        l.setHeight("100%");
        setContent(l);

        setSizeFull();
        setStyleName("light-bg");

        editor = new CodeEditor();
        editor.setMode(AceMode.sql);
        editor.setShowGutter(true);
        editor.setSizeFull();
        editor.setReadOnly(true);

        l.addComponent(editor);
        l.setExpandRatio(editor, 1f);
    }

    @Override
    public void setEntity(Entity config) {
        // Mode and gutter are reset to SQL on every call because appendMessage switches them away
        // for the previous entity.
        editor.setReadOnly(false);
        editor.setMode(AceMode.sql);
        editor.setShowGutter(true);

        // A subclass of a single-table root shares the root's table, so the root's script is
        // shown; the root itself fails the ancestor != config test and falls through to the later
        // checks.
        Entity ancestor = EntityUtils.getInheritanceRoot(config);

        StringBuilder sb = new StringBuilder("");
        if (!EntityUtils.isMainDataStore(config))
            appendMessage(sb, messages.getMessage("EntityDdlPanel.notMainDataStore"));
        else if (ancestor != config && ancestor != null && ancestor.getInheritanceType() == InheritanceType.SINGLE_TABLE)
            appendSchema(ancestor, sb);
        else if (config.isEmbeddable())
            appendMessage(sb, messages.getMessage("EntityDdlPanel.embeddableDdl"));
        else if (config.isMappedSuperclass())
            appendMessage(sb, messages.getMessage("EntityDdlPanel.mappedSuperclassDdl"));
        else
            appendSchema(config, sb);

        editor.setValue(sb.toString());

        editor.setReadOnly(true);
    }

    private void appendMessage(StringBuilder sb, String message) {
        editor.setShowGutter(false);
        // Message text is shown in tex mode without a gutter so that it is not highlighted as SQL.
        editor.setMode(AceMode.tex);
        sb.append(message);
    }

    private void appendSchema(Entity config, StringBuilder sb) {
        DdlGenerator generator = service.getGenerator();
        sb.append(generator.getCreateTableScript(config));

        List<DdlStatement> fkConstraints = generator.getConstraints(config, false);
        if (!fkConstraints.isEmpty()) {
            sb.append("\n\n").append("-- constraints").append("\n\n");
            for (DdlStatement constraint : fkConstraints) {
                sb.append(constraint.getSql()).append('\n');
            }
        }

        // Indexes arrive as plain SQL strings, while constraints and unique indexes are
        // DdlStatement objects read through getSql; each heading is written only when its list is
        // non-empty.
        Collection<String> indices = generator.getIndexes(config);
        if (!indices.isEmpty()) {
            sb.append("\n\n").append("-- indexes").append("\n\n");
            for (String index : indices) {
                sb.append(index).append('\n');
            }
        }

        List<DdlStatement> uniqueIndices = generator.getUniqueIndexes(config);
        if (!uniqueIndices.isEmpty()) {
            sb.append("\n\n").append("-- unique indexes").append("\n\n");
            for (DdlStatement constraint : uniqueIndices) {
                sb.append(constraint.getSql()).append('\n');
            }
        }
    }

    @Override
    public boolean applyChanges(Entity config) {
        // The panel only displays DDL, so there is nothing to apply and it always reports success.
        return true;
    }

    @Override
    public void deactivate() {
    }

    @Override
    public void activate() {
        if (editor != null && editor.isVisible()) {
            editor.focus();
            // Moves the cursor to row 0, column 0 so that the script is viewed from its start.
            editor.setCursorRowCol(0, 0);
        }
    }
}
