/*
 * Supplies row ids for a Vaadin bean container of enum values by drawing sequential integers from
 * the editor's lastAttrsId counter.
 */
package com.telsaria.studio.ui.enumdesign.properties;

import com.telsaria.studio.ui.enumd.prop.ValuesEditor;
import com.telsaria.studio.common.model.Enum;
import com.vaadin.data.util.AbstractBeanContainer.BeanIdResolver;

public class ValueIdResolver implements BeanIdResolver<Integer, Enum.Value> {
    final ValuesEditor editor;

    public ValueIdResolver(ValuesEditor editor) {
        this.editor = editor;
    }

    /**
     * Returns the counter's current value and then increments it; the bean is ignored, so each
     * call gives a new id, even for the same bean.
     */
    public Integer generateId(Enum.Value bean) {
        return editor.lastAttrsId++;
    }

    @Override
    public Integer getIdForBean(Enum.Value bean) {
        return generateId(bean);
    }
}
