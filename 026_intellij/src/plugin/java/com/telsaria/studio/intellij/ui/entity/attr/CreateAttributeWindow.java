/*
 * A modal dialog for creating one entity attribute. It marks the attribute persistent, wraps it in
 * an EntityAttributeBean and shows it through an AttributePropertiesPanel. On OK the replaced OK
 * action triggers a commit and then hands over to the standard OK handling. That handling
 * validates through doValidateAll before doOKAction commits and optionally runs the inverse and
 * related-id checks. Cancelling first offers to delete a related attribute when one exists.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityAttributeModel;
import com.telsaria.studio.backend.util.CacheHolder;
import com.telsaria.studio.intellij.ui.StudioMigPanel;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.telsaria.studio.intellij.ui.entity.RelatedAttributeRemover;
import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.AttributePropertiesPanel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;

import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.layout.CC;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CreateAttributeWindow extends CubaDialogWrapper {

    private JPanel centerPanel;
    private Entity entity;
    private EntityAttribute attribute;
    AttributePropertiesPanel attributesPanel;
    private boolean checkInverseAttributeEnabled = true;

    public CreateAttributeWindow(Project project, Entity entity, EntityAttributeModel attribute, String title) {
        super(project);
        this.entity = entity;
        this.attribute = attribute;
        attribute.setPersistent(true);

        setTitle(title);

        centerPanel = new StudioMigPanel();
        EntityAttributeBean attributeBean = new EntityAttributeBean(attribute);
        // The panel edits the bean, not the model directly, and the same model instance is later
        // returned by getAttribute.
        attributesPanel = new AttributePropertiesPanel(project, entity.getModel(), attributeBean, new CacheHolder(), true, null);
        centerPanel.add(attributesPanel, new CC().minWidth("para*30px"));

        // Repacks the dialog whenever the panel changes size, so the window follows fields being
        // shown or hidden.
        attributesPanel.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                pack();
            }
        });

        // Must stay last: DialogWrapper.init calls createCenterPanel, which needs centerPanel
        // already built.
        init();
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        return centerPanel;
    }

    @Override
    public void doCancelAction() {
        // Runs before the dialog closes, so the user can decide about a related attribute while
        // this one is still known.
        RelatedAttributeRemover attributeRemover = RelatedAttributeRemover.getInstance(project);
        if (attributeRemover.isRelatedAttributeExists(entity, attribute)) {
            attributeRemover.showDeleteRelatedAttributeDialog(entity, attribute);
        }
        super.doCancelAction();
    }

    @Override
    protected void doOKAction() {
        // The checks run only after the panel's values are committed;
        // setCheckInverseAttributeEnabled(false) skips both of them.
        attributesPanel.commit();
        if (checkInverseAttributeEnabled) {
            attributesPanel.checkInverse();
            attributesPanel.checkPersistRelatedId();
        }
        super.doOKAction();
    }

    @Override
    @NotNull
    protected List<ValidationInfo> doValidateAll() {
        // An empty list means the form is valid and OK may proceed.
        return attributesPanel.doValidateForm();
    }

    @Override
    protected void createDefaultActions() {
        super.createDefaultActions();
        // Replaces the default OK action so triggerCommit runs before the standard OK handling,
        // which validates and then calls doOKAction.
        myOKAction = new DialogWrapper.OkAction() {
            @Override
            protected void doAction(ActionEvent e) {
                attributesPanel.triggerCommit();
                super.doAction(e);
            }
        };
    }

    public EntityAttribute getAttribute() {
        return attribute;
    }

    public void setVisibleField(String field, boolean visible) {
        attributesPanel.setVisibleField(field, visible);
    }

    public void setAddAttributeToEditedEntityHandler(AddAttributeToEditedEntityHandler handler) {
        attributesPanel.setAddAttributeToEditedEntityHandler(handler);
    }

    public void setReadOnly(String field, boolean readOnly) {
        attributesPanel.setReadOnly(field, readOnly);
    }

    /**
     * Applies the same flag to each named field; an empty collection changes nothing.
     */
    public void setReadOnly(Collection<String> attributes, boolean readOnly) {
        for (String property : attributes) {
            attributesPanel.setReadOnly(property, readOnly);
        }
    }

    public void setCheckInverseAttributeEnabled(boolean checkInverseAttributeEnabled) {
        this.checkInverseAttributeEnabled = checkInverseAttributeEnabled;
    }

    @Nullable
    @Override
    public JComponent getPreferredFocusedComponent() {
        return attributesPanel.getPreferredFocusedComponent();
    }
}
