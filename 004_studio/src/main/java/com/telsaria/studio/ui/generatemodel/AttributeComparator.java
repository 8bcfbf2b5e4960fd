/*
 * Orders entity attributes so that non-system attributes come before system ones, and treats two
 * non-system attributes as equal so a stable sort keeps their order; pairs of system attributes
 * and any null fall back to ObjectUtils.compare.
 */
package com.telsaria.studio.ui.generatemodel;

import com.telsaria.studio.ui.dbfirst.GenerateModelFromDbPage;
import com.telsaria.studio.common.model.EntityAttribute;

import java.util.Comparator;

import org.apache.commons.lang.ObjectUtils;

class AttributeComparator implements Comparator {

    final GenerateModelFromDbPage page;

    AttributeComparator(GenerateModelFromDbPage generateModelFromDbPage) {
        this.page = generateModelFromDbPage;
    }

    public int compareAttributes(EntityAttribute attrA, EntityAttribute attrB) {
        // Example: a non-system A against a system B returns -1; two system attributes use
        // EntityAttribute's natural order, and a null sorts before a non-null.
        if ((attrA != null) && (attrB != null) && (!attrA.isSystem() || !attrB.isSystem())) {
            if (attrA.isSystem() || attrB.isSystem())
                return attrA.isSystem() ? 1 : -1;
            else
                return 0;
        } else {
            return ObjectUtils.compare(attrA, attrB);
        }
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareAttributes((EntityAttribute) o1, (EntityAttribute) o2);
    }
}
