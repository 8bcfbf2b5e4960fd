/*
 * Builds a two-column label/field form for an entity attribute and runs registered actions when a
 * field's value changes. Each attached field gets a label and a change listener. The decimal/group
 * separator pair and the precision/scale pair share one row each, in nested panels. Actions are
 * kept in registration order and fired per property, or all at once through
 * `initPropertiesActions`. A counter lets callers tell whether a change came from inside a running
 * action.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.intellij.ui.StudioMigLayout;
import com.telsaria.studio.intellij.ui.propertyform.AbstractPropertyForm;
import com.intellij.openapi.util.Pair;
import com.intellij.ui.components.JBLabel;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

public class AttributeForm extends AbstractPropertyForm<EntityAttributeBean> {

    /**
     * Pairs of property id and action; a list rather than a map, so one property can have several
     * actions, fired in the order they were added.
     */
    private List<Pair<String, PropertyAction>> orderedPropertyActions = new ArrayList<>();
    private JPanel decimalGroupBox;
    private JPanel precisionScaleBox;
    // number of property actions currently being fired
    private AtomicInteger actionsInProgress = new AtomicInteger();

    public AttributeForm(AttributePropertiesPanel.AttributeFormFieldFactory fieldFactory) {
        // `wrapAfter(2)` gives each row one label cell and one field cell. `hideMode(3)` makes
        // hidden fields give up their space.
        super(new StudioMigLayout(new LC().insets("0px").fill().hideMode(3).wrapAfter(2),
                new AC().growPrio(200, 1), new AC()), fieldFactory);

        // Columns 1 and 3 hold the two fields of the shared row, so they get the grow priority.
        decimalGroupBox = new JPanel(new StudioMigLayout(new LC().insets("0px").fill().hideMode(3),
                new AC().growPrio(200, 1, 3), new AC()));

        precisionScaleBox = new JPanel(new StudioMigLayout(new LC().insets("0px").fill().hideMode(3),
                new AC().growPrio(200, 1, 3), new AC()));
    }

    @Override
    protected void attachField(String propertyId, JComponent component) {
        JLabel label = new JBLabel(getFieldName(propertyId));
        // The label starts with the same visibility as its field, so a field that is already
        // hidden leaves no orphan label.
        label.setVisible(component.isVisible());

        // Each of the four paired properties goes into a fixed cell of its shared panel: label in
        // 0 or 2, field in 1 or 3.
        if ("decimalSep".equals(propertyId)) {
            checkLayoutAdded(decimalGroupBox);

            decimalGroupBox.add(label, new CC().cell(0,0));
            decimalGroupBox.add(component, new CC().cell(1,0).growX());
        } else if ("groupSep".equals(propertyId)) {
            checkLayoutAdded(decimalGroupBox);

            decimalGroupBox.add(label, new CC().cell(2,0));
            decimalGroupBox.add(component, new CC().cell(3,0).growX());
        } else if ("precision".equals(propertyId)) {
            checkLayoutAdded(precisionScaleBox);

            precisionScaleBox.add(label, new CC().cell(0,0));
            precisionScaleBox.add(component, new CC().cell(1,0).growX());
        } else if ("scale".equals(propertyId)) {
            checkLayoutAdded(precisionScaleBox);

            precisionScaleBox.add(label, new CC().cell(2,0));
            precisionScaleBox.add(component, new CC().cell(3,0).growX());
        } else {
            add(label);
            // Check boxes keep their natural size, nested panels grow both ways, and other fields
            // grow horizontally only.
            add(component,
                    component instanceof JCheckBox ? null :
                            component instanceof JPanel ? new CC().grow() : new CC().growX());
        }

        formFields.put(propertyId, new Pair<>(label, component));

        PropertyChangeListener changeListener = event -> {
            // Actions are looked up when the event fires, so actions added after this field was
            // attached still run.
            Collection<PropertyAction> allAction = getAllAction(propertyId);
            String fieldName = event.getPropertyName();
            // The decrement sits in `finally`, so an action that throws still leaves the counter
            // balanced.
            actionsInProgress.incrementAndGet();
            try {
                for (PropertyAction propertyAction : allAction) {
                    propertyAction.fire(fieldName);
                }
            } finally {
                actionsInProgress.decrementAndGet();
            }
        };
        presentationModel.getModel(propertyId).addPropertyChangeListener(propertyId, changeListener);
    }

    private void checkLayoutAdded(JPanel jPanel) {
        // Whichever field of a pair is attached first adds the panel. `skip()` moves it past the
        // label column, so it fills the field column.
        if (!Arrays.stream(getComponents()).anyMatch(c -> c == jPanel)) {
            add(jPanel, new CC().skip().growX());
        }
    }

    @Override
    public void setVisibleField(String propertyId, boolean visible) {
        super.setVisibleField(propertyId, visible);

        // Either field of a pair shows or hides the whole shared panel, so the last call for that
        // pair wins.
        if ("decimalSep".equals(propertyId) || "groupSep".equals(propertyId)) {
            decimalGroupBox.setVisible(visible);
        } else if ("precision".equals(propertyId) || "scale".equals(propertyId)) {
            precisionScaleBox.setVisible(visible);
        }
    }

    @Override
    protected void removeAllFields() {
        super.removeAllFields();
        // Removing the shared panels lets `checkLayoutAdded` add them again when fields are next
        // attached.
        remove(decimalGroupBox);
        remove(precisionScaleBox);
    }

    public void addAction(String propertyId, PropertyAction action) {
        orderedPropertyActions.add(new Pair<>(propertyId, action));
    }

    private List<PropertyAction> getAllAction(Object propertyId) {
        List<PropertyAction> propertyActions = new ArrayList<>();

        for (Pair<String, PropertyAction> p : orderedPropertyActions) {
            if (p.getFirst().equals(propertyId))
                propertyActions.add(p.getSecond());
        }
        return propertyActions;
    }

    public void initPropertiesActions() {
        // Fires every action with its own property id, in registration order. Entries with a null
        // action are skipped.
        for (Pair<String, PropertyAction> p : orderedPropertyActions) {
            if (p.getSecond() != null)
                p.getSecond().fire(p.getFirst());
        }
    }

    @Override
    public String getFieldName(String propertyId) {
        return EntityResourceBundle.message("AttributePropertiesPanel." + propertyId);
    }

    public boolean isActionsInProgress() {
        return actionsInProgress.get() != 0;
    }
}
