/*
 * Supplies the Size annotation's simple name and single import. When it is inserted and which
 * params it gets are left to AbstractSizeAnnotation.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.model.EntityAttribute;

import java.util.Collections;
import java.util.List;

public class SizeAnnotation extends AbstractSizeAnnotation {

    public static final String NAME = "Size";

    @Override
    public String getName(EntityAttribute attribute) {
        return NAME;
    }

    @Override
    public List<String> getImports(EntityAttribute attribute) {
        return Collections.singletonList("javax.validation.constraints.Size");
    }

}
