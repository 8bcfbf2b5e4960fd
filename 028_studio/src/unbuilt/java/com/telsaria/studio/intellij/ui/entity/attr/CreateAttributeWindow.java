/*
 * Dialog for defining a new attribute of an entity, hosting an AttributePropertiesPanel that does
 * the editing and validation. The constructor marks the model persistent, wraps it in an
 * EntityAttributeBean and builds the panel before calling init(). Confirming runs the panel's
 * triggerCommit, then commit, then, unless disabled, the inverse and related-id checks. Cancelling
 * first offers to delete a related attribute if the remover reports one. Callers can hide fields,
 * make them read-only and set an add-to-edited-entity handler; each call goes straight to the
 * panel.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityAttributeModel;
import com.telsaria.studio.intellij.ui.StudioMigLayout;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.telsaria.studio.intellij.ui.entity.RelatedAttributeRemover;
import com.telsaria.studio.intellij.ui.menu.CacheHolder;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;

import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CreateAttributeWindow extends CubaDialogWrapper {

    private JPanel centerPanel;
    private Entity entity;
    private EntityAttribute attribute;

    AttributePropertiesPanel attributesPanel;
    /**
     * True by default; when false, doOKAction commits the panel but skips checkInverse and
     * checkPersistRelatedId.
     */
    private boolean checkInverseAttributeEnabled = true;

    public CreateAttributeWindow(Project project, Entity entity, EntityAttributeModel attribute, String title) {
        super(project);
        this.entity = entity;
        this.attribute = attribute;
        // Set before the bean wraps the model, so the panel starts from a persistent attribute.
        attribute.setPersistent(true);

        setTitle(title);
        setResizable(false);

        centerPanel = new JPanel(new StudioMigLayout(new LC().insets("0px")));

        EntityAttributeBean attributeBean = new EntityAttributeBean(attribute);

        attributesPanel = new AttributePropertiesPanel(project, entity.getModel(), attributeBean, new CacheHolder(), true, null);

        centerPanel.add(attributesPanel, new CC().minWidth("para*30px"));

        // Must come after centerPanel is built, because DialogWrapper.init asks createCenterPanel
        // for the content.
        init();
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        return centerPanel;
    }

    @Override
    public void doCancelAction() {
        RelatedAttributeRemover relatedAttributeRemover = RelatedAttributeRemover.getInstance(project);
        // Only when the remover finds a related attribute for this entity and attribute does the
        // user get its delete dialog; the window closes either way.
        if (relatedAttributeRemover.isRelatedAttributeExists(entity, attribute)) {
            relatedAttributeRemover.showDeleteRelatedAttributeDialog(entity, attribute);
        }
        super.doCancelAction();
    }

    @Override
    protected void doOKAction() {
        // Values are committed before the checks run, so the checks see the edited attribute; the
        // dialog closes only after them.
        attributesPanel.commit();
        if (checkInverseAttributeEnabled) {
            attributesPanel.checkInverse();
            attributesPanel.checkPersistRelatedId();
        }
        super.doOKAction();
    }

    @NotNull
    @Override
    protected List<ValidationInfo> doValidateAll() {
        // Validation belongs wholly to the panel; an empty list counts as valid in DialogWrapper.
        return attributesPanel.doValidateForm();
    }

    @Override
    protected void createDefaultActions() {
        super.createDefaultActions();

        // Replaces the default OK action so the panel's triggerCommit runs before the inherited OK
        // handling.
        myOKAction = new OkAction() {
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

    public void setVisibleField(String propertyName, boolean isVisible) {
        attributesPanel.setVisibleField(propertyName, isVisible);
    }

    public void setAddAttributeToEditedEntityHandler(AddAttributeToEditedEntityHandler handler) {
        attributesPanel.setAddAttributeToEditedEntityHandler(handler);
    }

    public void setReadOnly(String propertyName, boolean isReadOnly) {
        attributesPanel.setReadOnly(propertyName, isReadOnly);
    }

    /**
     * Applies the same flag to each name in turn; an empty collection changes nothing.
     */
    public void setReadOnly(Collection<String> propertyNames, boolean isReadOnly) {
        for (String propertyName : propertyNames) {
            attributesPanel.setReadOnly(propertyName, isReadOnly);
        }
    }

    public void setCheckInverseAttributeEnabled(boolean checkInverseAttributeEnabled) {
        this.checkInverseAttributeEnabled = checkInverseAttributeEnabled;
    }

    @Override
    @Nullable
    public JComponent getPreferredFocusedComponent() {
        // Initial focus goes to whichever component the panel picks.
        return attributesPanel.getPreferredFocusedComponent();
    }
}
