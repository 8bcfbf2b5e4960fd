/*
 * Lays out an entity attribute's editable fields in a two-column label/field grid and runs
 * registered property actions when a field's value changes. Fields arrive through attachField: the
 * decimal and group separators, and precision and scale, are packed in pairs into two nested row
 * panels that sit in the field column, while every other field gets its own grid row. Actions live
 * in one list of property/action pairs in registration order. A change listener on each field's
 * model fires the actions for that property, initPropertiesActions fires all of them once, and a
 * counter shows whether any is still running.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.intellij.ui.StudioMigLayout;
import com.telsaria.studio.intellij.ui.StudioMigPanel;
import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.fieldfactory.AttributeFormFieldFactory;
import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.fieldfactory.OnDeleteField;
import com.telsaria.studio.intellij.ui.propertyform.AbstractPropertyForm;
import com.intellij.openapi.util.Pair;
import com.intellij.ui.components.JBLabel;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

public class AttributeForm extends AbstractPropertyForm<EntityAttributeBean> {

    /**
     * Keeps registration order, so actions for one property fire in the order they were added; an
     * unknown property yields an empty list.
     */
    private List<PropertyAction> getAllAction(Object value) {
        List<PropertyAction> actions = orderedPropertyActions.stream()
                .filter(action -> action.first.equals(value))
                .map(action -> action.second)
                .collect(Collectors.toList());

        return actions;

    }

    /**
     * A list rather than a map, so one property can hold several actions and the global firing
     * order is preserved.
     */
    private List<Pair<String, PropertyAction>> orderedPropertyActions = new ArrayList<>();
    private JPanel decimalGroupBox;
    private JPanel precisionScaleBox;

    // Counts property actions that are currently being fired
    private AtomicInteger actionsInProgress = new AtomicInteger();

    /**
     * wrapAfter(2) makes every label/field pair one row, growPrio favours column 1 (fields) over
     * labels, and hideMode(3) lets invisible components take no space.
     */
    public AttributeForm(AttributeFormFieldFactory formFieldFactory) {
        super(new StudioMigLayout(
                        new LC().insets("0px").fill().hideMode(3).wrapAfter(2),
                        new AC().growPrio(200, 1),
                        new AC()),
                formFieldFactory);

        // Four columns per row: label, field, label, field, with the two field columns (1 and 3)
        // taking the extra width.
        decimalGroupBox = new StudioMigPanel(
                new LC().insets("0px").fill().hideMode(3),
                new AC().growPrio(200, 1, 3),
                new AC());


        precisionScaleBox = new StudioMigPanel(
                new LC().insets("0px").fill().hideMode(3),
                new AC().growPrio(200, 1, 3),
                new AC());
    }


    /**
     * Grouped fields keep their labels inside the group panel, while other fields add a label then
     * the field to the main grid; every field is then recorded and gets a change listener.
     */
    @Override
    protected void attachField(String fieldName, JComponent field) {
        JBLabel label = new JBLabel(getFieldName(fieldName));
        // The label starts with the same visibility as its field, so a hidden field leaves no
        // orphan label.
        label.setVisible(field.isVisible());
        if ("decimalSep".equals(fieldName)) {
            checkLayoutAdded(decimalGroupBox);
            decimalGroupBox.add(label, new CC().cell(0, 0));
            decimalGroupBox.add(field, new CC().cell(1, 0).growX());
        } else if ("groupSep".equals(fieldName)) {
            checkLayoutAdded(decimalGroupBox);
            decimalGroupBox.add(label, new CC().cell(2, 0));
            decimalGroupBox.add(field, new CC().cell(3, 0).growX());
        } else if ("precision".equals(fieldName)) {
            checkLayoutAdded(precisionScaleBox);
            precisionScaleBox.add(label, new CC().cell(0, 0));
            precisionScaleBox.add(field, new CC().cell(1, 0).growX());
        } else if ("scale".equals(fieldName)) {
            checkLayoutAdded(precisionScaleBox);
            precisionScaleBox.add(label, new CC().cell(2, 0));
            precisionScaleBox.add(field, new CC().cell(3, 0).growX());
        } else {
            CC labelConstraint = null;
            if ("cardinality".equals(fieldName)) {
                labelConstraint = new CC().alignY("top");
            } else if ("onDelete".equals(fieldName) || "onDeleteInverse".equals(fieldName)) {
                // Pins the label to the combo box row: for example, a preferred height of 27.6
                // rounds to 28, giving a "28px" top-aligned label instead of one centred on the
                // whole delete panel.
                long comboBoxHeight = Math.round(((OnDeleteField) field).getComboBox().getPreferredSize().getHeight());
                String comboBoxHeightPx = String.format("%dpx", comboBoxHeight);
                labelConstraint = new CC().height(comboBoxHeightPx).alignY("top");
            }
            add(label, labelConstraint);

            // Check boxes keep their natural size, panels grow in both directions, and every other
            // field stretches only horizontally.
            CC constraint;
            if (field instanceof JCheckBox) {
                constraint = null;
            } else if (field instanceof JPanel) {
                constraint = new CC().grow();
            } else {
                constraint = new CC().growX();
            }
            add(field, constraint);
        }

        formFields.put(fieldName, new Pair<>(label, field));

        // The counter is raised for the whole loop and lowered in finally, so isActionsInProgress
        // reports true while any action runs, even if one throws.
        presentationModel.getModel(fieldName).addPropertyChangeListener(fieldName, e -> {
            Collection<PropertyAction> actions = getAllAction(fieldName);
            String propertyName = e.getPropertyName();
            actionsInProgress.incrementAndGet();
            try {
                for (PropertyAction a : actions) {
                    a.fire(propertyName);
                }
            } finally {
                actionsInProgress.decrementAndGet();
            }
        });
    }

    /**
     * Adds the group panel only on its first use; skip() leaves the label column empty so the
     * panel lands in the field column.
     */
    private void checkLayoutAdded(JPanel layout) {
        Component fieldGroupBox = Arrays.stream(getComponents())
                .filter(c -> c == layout)
                .findAny()
                .orElse(null);
        if (fieldGroupBox == null) {
            add(layout, new CC().skip().growX());
        }
    }

    /**
     * Either field of a pair toggles its whole group panel, so hiding "scale" hides "precision" as
     * well.
     */
    @Override
    public void setVisibleField(String fieldName, boolean visible) {
        super.setVisibleField(fieldName, visible);
        if ("decimalSep".equals(fieldName) || "groupSep".equals(fieldName)) {
            decimalGroupBox.setVisible(visible);
        } else if ("precision".equals(fieldName) || "scale".equals(fieldName)) {
            precisionScaleBox.setVisible(visible);
        }
    }

    @Override
    protected void removeAllFields() {
        super.removeAllFields();
        // Detaches the group panels as well, so the next attachField calls add them again through
        // checkLayoutAdded.
        remove(decimalGroupBox);
        remove(precisionScaleBox);
    }

    public void addAction(String property, PropertyAction action) {
        orderedPropertyActions.add(new Pair<>(property, action));
    }

    /**
     * Fires each registered action once with its own property name, in registration order,
     * skipping entries whose action is null.
     */
    public void initPropertiesActions() {
        for (Pair<String, PropertyAction> actionEntry : orderedPropertyActions) {
            if (actionEntry.second != null) {
                actionEntry.second.fire(actionEntry.first);
            }
        }
    }

    /**
     * Looks up the label text under the key "AttributePropertiesPanel." plus the field key, e.g.
     * "AttributePropertiesPanel.precision".
     */
    @Override
    public String getFieldName(String fieldKey) {
        return EntityResourceBundle.message("AttributePropertiesPanel." + fieldKey);
    }

    public boolean isActionsInProgress() {
        return actionsInProgress.get() != 0;
    }

}
