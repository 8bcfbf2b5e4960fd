/*
 * Sends form field reads and writes through the bound ValueModelBean rather than through bean
 * reflection. Each field gets a MyFormValueModel whose getValue and setValue call the bean's
 * getPropertyValue and setPropertyValue, so the bean's defaults and Boolean handling apply to what
 * the form shows and stores.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit;

import com.telsaria.studio.intellij.ui.propertyform.FormPresentationModel;
import com.telsaria.studio.intellij.ui.propertyform.FormValueModel;

public class ValueModelFormPresentationModel<B extends ValueModelBean> extends FormPresentationModel<B> {


    public ValueModelFormPresentationModel(B bean) {
        super(bean);
    }

    @Override
    protected FormValueModel createFormValueModel(String field) {
        return new MyFormValueModel(field);
    }

    class MyFormValueModel extends FormValueModel {

        public MyFormValueModel(String field) {
            super(null, field);
        }

        @Override
        public Object getValue() {
            ValueModelBean bean = ValueModelFormPresentationModel.this.getBean();
            return bean == null ? null : bean.getPropertyValue(propertyName);
        }

        @Override
        public void setValue(Object newValue) {
            ValueModelBean bean = ValueModelFormPresentationModel.this.getBean();
            // With no bean bound the write is dropped and no change event fires.
            if (bean == null) {
                return;
            }

            // The old value is read before the write so the event carries both values; the check
            // is by identity, so an equal but distinct new object still fires an event.
            Object oldValue = getValue();
            bean.setPropertyValue(propertyName, newValue);

            if (oldValue != newValue) {
                firePropertyChange(propertyName, oldValue, newValue, false);
            }
        }

    }
}
