/*
 * Wraps a Service as a navigator tree leaf, keeping a typed reference beside what the superclass
 * receives. Equality and hash code use both the bean and the inherited descriptor, so nodes
 * rebuilt for the same service under the same descriptor compare equal.
 */
package com.telsaria.studio.ui.rest;

import com.telsaria.studio.common.model.Service;
import com.telsaria.studio.common.model.ItemKey;
import com.telsaria.studio.ui.NavigatorItem;
import com.telsaria.studio.ui.tree.ItemKeyDescriptor;

class BeanNode extends NavigatorItem {
    private Service bean;

    BeanNode(Service bean, ItemKeyDescriptor<ItemKey> itemKeyDescriptor) {
        super(bean, itemKeyDescriptor);
        this.bean = bean;
    }

    public Service getBean() {
        return bean;
    }

    public void setBean(Service bean) {
        this.bean = bean;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BeanNode beanNode = (BeanNode) o;

        // Two null descriptors count as equal; a null on only one side does not.
        if (descriptor != null ? !descriptor.equals(beanNode.descriptor) : beanNode.descriptor != null) return false;
        if (bean != null ? !bean.equals(beanNode.bean) : beanNode.bean != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Computed as 31 * beanHash + descriptorHash, with 0 for a null part; e.g. hashes 2 and 5
        // give 67.
        int result = bean != null ? bean.hashCode() : 0;
        result = 31 * result + (descriptor != null ? descriptor.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return bean.getBeanClassName() != null ? bean.getBeanClassName().getShortName() : bean.getName();
    }
}
