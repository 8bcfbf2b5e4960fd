/*
 * Supplies the order used by GenerateModelFromDbPage.sortAttributes: a system attribute compares
 * after a non-system one, two non-system attributes compare equal, and nulls or two system
 * attributes fall back to ObjectUtils.compare, which puts null first.
 */
package com.telsaria.studio.ui.generatemodel;

import com.telsaria.studio.common.model.Attribute;

import java.util.Comparator;

import org.apache.commons.lang.ObjectUtils;

/** Orders attributes so that system attributes go after the others. */
class ModelComparator implements Comparator {

    final GenerateModelFromDbPage owner;

    ModelComparator(GenerateModelFromDbPage owner) {
        this.owner = owner;
    }

    public int compareModels(Attribute obj1, Attribute obj2) {
        if (obj1 == null || obj2 == null || (obj1.isSystem() && obj2.isSystem())) {
            return ObjectUtils.compare(obj1, obj2);

        } else if (obj1.isSystem() || obj2.isSystem()) {
            return obj1.isSystem() ? 1 : -1;

        } else {
            return 0;
        }
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareModels((Attribute) o1, (Attribute) o2);
    }
}
