/*
 * A PresentationModel that wraps each property's value model in a FormValueModel. Each wrapper is
 * created on first request and cached in request order, so validate and initialPropertyChange
 * cover every property the form has asked for.
 */
package com.telsaria.studio.intellij.ui.propertyform;

import com.intellij.openapi.ui.ValidationInfo;
import com.jgoodies.binding.PresentationModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class FormPresentationModel<B> extends PresentationModel<B> {

    protected Map<String, FormValueModel> formModels = new LinkedHashMap<>();

    public FormPresentationModel(B bean) {
        super(bean);
    }

    @Override
    public FormValueModel getModel(String propertyName) {
        FormValueModel formModel = formModels.get(propertyName);
        if (formModel == null) {
            formModel = createFormValueModel(propertyName);

            formModels.put(propertyName, formModel);
        }
        return formModel;
    }

    protected FormValueModel createFormValueModel(String propertyName) {
        // super.getModel supplies the underlying property model; calling this.getModel here would
        // loop back into createFormValueModel.
        return new FormValueModel(super.getModel(propertyName), propertyName);
    }

    @Override
    public Object getValue(String propertyName) {
        return getModel(propertyName).getValue();
    }

    public void setValue(String propertyName, Object value) {
        getModel(propertyName).setValue(value);
    }

    public List<ValidationInfo> validate() {
        return formModels.values().stream()
                .flatMap(m -> m.validate().stream())
                .collect(Collectors.toList());
    }

    public void initialPropertyChange() {
        // Iterates over a copy, so a listener that requests a new property model during these
        // events does not change the map while it is being walked.
        new ArrayList<>(formModels.values()).forEach(FormValueModel::initialPropertyChange);
    }
}
