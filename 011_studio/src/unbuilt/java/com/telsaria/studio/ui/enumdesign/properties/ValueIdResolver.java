package com.telsaria.studio.ui.enumdesign.properties;

import com.telsaria.studio.ui.enumd.prop.ValuesEditor;
import com.telsaria.studio.common.model.EnumValue;
import com.vaadin.data.util.AbstractBeanContainer.BeanIdResolver;

/**
 * Ids come from the editor's counter and not from the bean. Every call, including getIdForBean,
 * takes the next number.
 */
class ValueIdResolver implements BeanIdResolver<Integer, EnumValue> {
    final ValuesEditor editor;

    ValueIdResolver(ValuesEditor editor) {
        this.editor = editor;
    }

    public Integer generateId(EnumValue bean) {
        return editor.nextId++;
    }

    @Override
    public Integer getIdForBean(EnumValue bean) {
        return generateId(bean);
    }
}
