/*
 * A bean container that builds its items through BeanItemCreator when the bean is an
 * EntityAttribute, so those items carry the nested join-table properties; other beans get the
 * default item.
 */
package com.telsaria.studio.ui.ed;

import com.telsaria.studio.backend.model.EntityAttribute;
import com.vaadin.data.util.BeanContainer;
import com.vaadin.data.util.BeanItem;

public class CustomBeanContainer<IDTYPE, BEANTYPE> extends BeanContainer<IDTYPE, BEANTYPE> {

    public CustomBeanContainer(Class<? super BEANTYPE> type) {
        super(type);
    }

    @Override
    protected BeanItem<BEANTYPE> createBeanItem(BEANTYPE bean) {
        if(bean instanceof EntityAttribute) {
            return (BeanItem<BEANTYPE>) BeanItemCreator.create((EntityAttribute) bean);
        }
        return super.createBeanItem(bean);
    }
}
