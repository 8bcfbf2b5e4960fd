/*
 * Hands each added bean the next ValuesEditor.nextBeanId value (0, 1, 2, ...); the same bean
 * passed twice gets two different ids.
 */
package com.telsaria.studio.ui.enumd.prop;

import com.telsaria.studio.common.model.EnumValue;
import com.vaadin.data.util.AbstractBeanContainer.BeanIdResolver;

class ValueIdResolver implements BeanIdResolver<Integer, EnumValue> {
  final ValuesEditor valuesEditor;

  ValueIdResolver(ValuesEditor valuesEditor) {
    this.valuesEditor = valuesEditor;
  }

  public Integer allocateId(EnumValue enumValue) {
    return valuesEditor.nextBeanId++;
  }

  @Override
  public Integer getIdForBean(EnumValue bean) {
    return allocateId(bean);
  }
}
