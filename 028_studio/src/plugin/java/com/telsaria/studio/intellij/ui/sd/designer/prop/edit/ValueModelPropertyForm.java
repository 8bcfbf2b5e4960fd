/*
 * Lays out a two-column label and editor form for a ValueModelBean. setBeanDataSource binds a new
 * ValueModelFormPresentationModel to the bean, removes the previous fields, adds one row per
 * requested field name in the order given, and then calls initialPropertyChange.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit;

import com.telsaria.studio.intellij.ui.StudioMigLayout;
import com.telsaria.studio.intellij.ui.propertyform.AbstractPropertyForm;
import com.telsaria.studio.intellij.ui.propertyform.FormFieldFactory;
import com.intellij.openapi.util.Pair;
import com.intellij.ui.components.JBLabel;

import java.util.Collection;

import javax.swing.JComponent;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

public class ValueModelPropertyForm<T extends ValueModelBean> extends AbstractPropertyForm<T> {

    public ValueModelPropertyForm(FormFieldFactory<T> fieldFactory) {
        // wrapAfter(2) puts each label and its component on one row; hideMode(3) lets invisible
        // components take no space, so the row of a hidden field collapses; the second column
        // grows.
        super(new StudioMigLayout(
                new LC()
                        .insets("0px")
                        .fillX()
                        .hideMode(3)
                        .wrapAfter(2),
                new AC()
                        .growPrio(200, 1),
                new AC()),
                fieldFactory);
    }

    @Override
    protected void attachField(String field, JComponent component) {
        JBLabel label = new JBLabel(getFieldName(field));
        // The label follows the component's visibility so a hidden editor does not leave a stray
        // label.
        label.setVisible(component.isVisible());

        add(label);
        add(component, new CC().growX());

        // The label and component are recorded together under the field name.
        formFields.put(field, new Pair<>(label, component));
    }

    @Override
    public void setBeanDataSource(T entity, Collection<String> fields) {
        presentationModel = new ValueModelFormPresentationModel<>(entity);

        removeAllFields();

        for (String field : fields) {
            addFormField(field);
        }

        presentationModel.initialPropertyChange();
    }
}
