/*
 * Exposes a height property to the designer, bound to one component class by its qualified name
 * and carrying an optional caption and a required flag.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta.props;

import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioPropertyHolder;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioPropertyType;
import com.telsaria.studio.ui.sd.layout.model.prop.HeightComponentProperty;
import com.intellij.psi.PsiClass;
import com.vaadin.ui.Component;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class StudioHeightComponentProperty extends HeightComponentProperty implements StudioProperty {
    /**
     * Taken from the PsiClass at construction; isValid compares each component against it.
     */
    private final String componentClassFqn;
    private final String caption;
    private final boolean required;

    public StudioHeightComponentProperty(String property, PsiClass componentClass, String caption, boolean required) {
        super(property);
        this.componentClassFqn = componentClass.getQualifiedName();
        this.caption = caption;
        this.required = required;
    }

    /**
     * A component qualifies only if it is a StudioPropertyHolder whose class qualified name equals
     * componentClassFqn. Objects.equals also lets two null names match.
     */
    @Override
    public boolean isValid(Component component) {
        return component instanceof StudioPropertyHolder &&
                Objects.equals(((StudioPropertyHolder) component).getClassQualifiedName(), componentClassFqn);
    }

    @Override
    public StudioPropertyType getPropertyType() {
        return StudioPropertyType.SIZE;
    }

    public boolean isRequired() {
        return required;
    }

    /**
     * A blank caption, such as null or "  ", falls back to the property name.
     */
    @Override
    public String getPropertyCaption() {
        return StringUtils.isNotBlank(caption) ? caption : getProperty();
    }

}
