/*
 * Adapts a datasource query property to the designer for one component class, matched by qualified
 * name. Its value is not kept in this object: reads and writes go to the component itself, through
 * StudioPropertyHolder, under the property name.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta.props;

import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioPropertyHolder;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioPropertyType;
import com.telsaria.studio.ui.sd.layout.model.prop.DatasourceQueryComponentProperty;
import com.intellij.psi.PsiClass;
import com.vaadin.ui.Component;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class StudioQueryComponentProperty extends DatasourceQueryComponentProperty implements StudioProperty {
    /**
     * Qualified name of the component class this property applies to, fixed at construction.
     */
    private final String componentClassFqn;
    private final String caption;
    private final boolean required;

    public StudioQueryComponentProperty(String property, String datasource,
                                        PsiClass componentClass, String caption, boolean required) {
        // StudioPropertyHolder.class is handed to the superclass together with the property name
        // and datasource.
        super(property, datasource, StudioPropertyHolder.class);
        this.componentClassFqn = componentClass.getQualifiedName();
        this.caption = caption;
        this.required = required;
    }

    /**
     * Any component that is not a StudioPropertyHolder gives null; a holder returns whatever it
     * stores under the property name.
     */
    @Override
    public Object getValue(Component component) {
        if (component instanceof StudioPropertyHolder) {
            return ((StudioPropertyHolder) component).getPropertyValue(getProperty());
        }
        return null;
    }

    /**
     * Writes to components that are not holders are ignored.
     */
    @Override
    public void setValue(Component component, Object value) {
        if (component instanceof StudioPropertyHolder) {
            ((StudioPropertyHolder) component).setPropertyValue(getProperty(), value);
        }
    }

    /**
     * Valid only for a StudioPropertyHolder whose class qualified name equals componentClassFqn,
     * where two null names also match.
     */
    @Override
    public boolean isValid(Component component) {
        return component instanceof StudioPropertyHolder &&
                Objects.equals(((StudioPropertyHolder) component).getClassQualifiedName(), componentClassFqn);
    }

    /**
     * Reports no loader for any datasource id.
     */
    protected boolean hasLoader(String datasourceId) {
        return false;
    }

    @Override
    public StudioPropertyType getPropertyType() {
        return StudioPropertyType.JPA_QUERY;
    }

    /**
     * A blank caption falls back to the property name.
     */
    @Override
    public String getPropertyCaption() {
        return StringUtils.isNotBlank(caption) ? caption : getProperty();
    }

    public boolean isRequired() {
        return required;
    }

    /**
     * Fixed position index of 1000; the id property uses 10.
     */
    @Override
    public int getPositionIndex() {
        return 1000;
    }
}
