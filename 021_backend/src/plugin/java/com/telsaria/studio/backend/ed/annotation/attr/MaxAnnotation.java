package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.model.EntityAttribute;

public class MaxAnnotation extends MinMaxAnnotation {
    public static final String NAME = "Max";
    public static final String FQN = "javax.validation.constraints." + NAME;

    @Override
    public String getFqn(EntityAttribute attribute) {
        return FQN;
    }
}
