/*
 * Exposes a size property to the designer for one component class, matched by qualified name. The
 * value is not stored here: it is read from and written to the component through
 * StudioPropertyHolder under the property name.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta.props;

import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioPropertyHolder;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioPropertyType;
import com.telsaria.studio.ui.sd.layout.model.prop.AbstractSizeComponentProperty;
import com.intellij.psi.PsiClass;
import com.vaadin.ui.Component;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class StudioSizeComponentProperty extends AbstractSizeComponentProperty implements StudioProperty {
    /**
     * Qualified name of the PsiClass given at construction, used only by isValid.
     */
    private final String componentClassFqn;
    private final String caption;
    private final boolean required;

    public StudioSizeComponentProperty(String property, String value, PsiClass componentClass, String caption, boolean required) {
        // The initial value string goes straight to the superclass.
        super(property, value);
        this.componentClassFqn = componentClass.getQualifiedName();
        this.caption = caption;
        this.required = required;
    }

    /**
     * Only a StudioPropertyHolder has a value; any other component yields null.
     */
    @Override
    public Object getValue(Component component) {
        if (component instanceof StudioPropertyHolder) {
            return ((StudioPropertyHolder) component).getPropertyValue(getProperty());
        }
        return null;
    }

    /**
     * Writes to components that are not holders are silently dropped.
     */
    @Override
    public void setValue(Component component, Object value) {
        if (component instanceof StudioPropertyHolder) {
            ((StudioPropertyHolder) component).setPropertyValue(getProperty(), value);
        }
    }

    /**
     * True only for a holder whose class qualified name equals componentClassFqn; Objects.equals
     * also treats two null names as a match.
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
     * A blank caption, such as null or an empty string, falls back to the property name.
     */
    @Override
    public String getPropertyCaption() {
        return StringUtils.isNotBlank(caption) ? caption : getProperty();
    }

}
