package com.telsaria.studio.intellij.ui.entity;

import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.intellij.ui.StudioMigPanel;
import com.telsaria.studio.intellij.ui.propertyform.AbstractPropertyForm;
import com.intellij.openapi.util.Pair;
import com.intellij.ui.components.JBLabel;

import java.awt.LayoutManager;

import javax.annotation.Nullable;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

/**
 * Lays out entity fields in a MigLayout grid. Most fields are a label plus a component, checkboxes
 * carry their own caption, and interface checkboxes share one row panel.
 */
class EntityPropertiesPanel$EntityPropertiesForm extends AbstractPropertyForm<EntityBean> {
    private JPanel interfacesBox = new StudioMigPanel(new LC().insets("0px").gridGapX("rel:2px*unrel"));
    private JBLabel emptyLabel = new JBLabel();
    final EntityPropertiesPanel panel;

    public EntityPropertiesPanel$EntityPropertiesForm(EntityPropertiesPanel panel, LayoutManager layout) {
        super(layout, new EntityPropertiesPanel$EntityFormFieldFactory(panel));
        this.panel = panel;
    }

    /**
     * These two are added by attachField outside formFields, so they must be removed here or they
     * would stay after a rebuild.
     */
    @Override
    protected void removeAllFields() {
        super.removeAllFields();
        remove(interfacesBox);
        remove(emptyLabel);
    }

    private void addFieldWithLabel(String propertyName, JComponent component, String label, boolean span) {
        // This local caption label hides the emptyLabel field and becomes the first element of the
        // stored pair.
        JBLabel emptyLabel = new JBLabel(label);
        add(emptyLabel);
        CC cc = new CC().growX();
        if (span)
            cc.setSpanX(3);
        add(component, cc);
        formFields.put(propertyName, Pair.create(emptyLabel, component));
    }

    private void addCheckBoxField(String propertyName, JComponent checkBox, String caption,
                                  JPanel panel, @Nullable CC cc) {
        // A component that is not a checkbox is neither added nor registered.
        if (!(checkBox instanceof JCheckBox))
            return;

        ((JCheckBox) checkBox).setText(caption);
        panel.add(checkBox, cc);
        // No separate label is stored, because the checkbox shows its own caption.
        formFields.put(propertyName, Pair.create(null, checkBox));
    }


    @Override
    protected void attachField(String propertyName, JComponent field) {
        String fieldLabelCaption = getFieldName(propertyName);
        if ("packageName".equals(propertyName)) {
            addFieldWithLabel(propertyName, field, fieldLabelCaption, false);
        } else if ("className".equals(propertyName)) {
            addFieldWithLabel(propertyName, field, fieldLabelCaption, false);
        } else if ("name".equals(propertyName)) {
            addFieldWithLabel(propertyName, field, fieldLabelCaption, false);
        } else if ("namePattern".equals(propertyName)) {
            addFieldWithLabel(propertyName, field, fieldLabelCaption, false);
        } else if ("dataStore".equals(propertyName)) {
            addFieldWithLabel(propertyName, field, fieldLabelCaption, true);
        } else if ("table".equals(propertyName)) {
            addFieldWithLabel(propertyName, field, fieldLabelCaption, false);
        } else if ("dbView".equals(propertyName)) {
            addCheckBoxField(propertyName, field, fieldLabelCaption, this, null);
            add(panel.ddlSettingsLink);
        } else if ("parent".equals(propertyName)) {
            addFieldWithLabel(propertyName, field, fieldLabelCaption, true);
        } else if ("mappedSuperclass".equals(propertyName)) {
            // Skips the label column so the checkbox lines up with the input components.
            addCheckBoxField(propertyName, field, fieldLabelCaption, this, new CC().skip());
        } else if ("replaceParent".equals(propertyName)) {
            addCheckBoxField(propertyName, field, fieldLabelCaption, this, new CC());
            // The blank label fills the row and wrap starts a new one.
            add(emptyLabel, new CC().wrap());
        } else if ("creatable".equals(propertyName)) {
            // The interfaces row is placed when creatable attaches. The other interface checkboxes
            // only appear on the form if creatable was attached as well.
            add(interfacesBox, new CC().skip().span(3).growX().wrap());
            addCheckBoxField(propertyName, field, fieldLabelCaption, interfacesBox, null);
        } else if ("updatable".equals(propertyName)) {
            addCheckBoxField(propertyName, field, fieldLabelCaption, interfacesBox, null);
        } else  if ("softDelete".equals(propertyName)) {
            addCheckBoxField(propertyName, field, fieldLabelCaption, interfacesBox, null);
        } else  if ("versioned".equals(propertyName)) {
            addCheckBoxField(propertyName, field, fieldLabelCaption, interfacesBox, null);
        } else  if ("hasUuid".equals(propertyName)) {
            addCheckBoxField(propertyName, field, fieldLabelCaption, interfacesBox, null);
        } else if ("inheritanceType".equals(propertyName)) {
            addFieldWithLabel(propertyName, field, fieldLabelCaption, true);
        } else if ("discriminatorColumnName".equals(propertyName)) {
            addFieldWithLabel(propertyName, field, fieldLabelCaption, false);
        } else if ("discriminatorType".equals(propertyName)) {
            addFieldWithLabel(propertyName, field, fieldLabelCaption, true);
        } else if ("discriminator".equals(propertyName)) {
            addFieldWithLabel(propertyName, field, fieldLabelCaption, false);
        } else if ("discriminatorLength".equals(propertyName)) {
            addFieldWithLabel(propertyName, field, fieldLabelCaption, true);
        } else if ("primaryKeyJoinColumnName".equals(propertyName)) {
            addFieldWithLabel(propertyName, field, fieldLabelCaption, false);
        } else if ("primaryKeyReferencedColumnName".equals(propertyName)) {
            addFieldWithLabel(propertyName, field, fieldLabelCaption, false);
        }
    }

    @Override
    public String getFieldName(String propertyName) {
        // Looks up the caption by key, for example "EntityPropertiesPanel.table" for the table
        // property.
        return EntityResourceBundle.message(String.format("EntityPropertiesPanel.%s", propertyName));
    }

}
