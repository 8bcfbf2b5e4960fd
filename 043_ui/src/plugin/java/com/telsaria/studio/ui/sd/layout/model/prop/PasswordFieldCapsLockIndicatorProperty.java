/*
 * Offers values for the capsLockIndicator property of PasswordField components. The suggestions
 * are not strict, so the user may type other text. The list is an empty entry followed by the ids
 * of matching components found anywhere in the tree under the component's root window.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.impl.PasswordField;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioGuiComponent;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.telsaria.studio.ui.util.UiWrapper;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class PasswordFieldCapsLockIndicatorProperty extends StringComponentProperty {
    public PasswordFieldCapsLockIndicatorProperty() {
        super("capsLockIndicator", null, PasswordField.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.NON_STRICT;
    }

    @Override
    public Collection<?> getOptions(Component component, Screen screen) {
        // The LinkedHashSet keeps the empty entry first, then the ids in the order the walk finds
        // them, and adds a repeated id only once.
        Set<Object> result = new LinkedHashSet<>();
        result.add(StringUtils.EMPTY);
        // The walk starts at the root window from findRootWindowNN, so indicators elsewhere in the
        // window are found as well as siblings. It is run through UiWrapper.runComponent with this
        // component.
        UiWrapper.runComponent(component, () ->
            ModelHelper.acceptChildrenRecursively(ModelHelper.findRootWindowNN(component), c -> {
                if (c instanceof StudioGuiComponent) {
                    StudioGuiComponent sc = (StudioGuiComponent) c;
                    String id = sc.getComponentId();
                    // Blank ids are skipped. The match is on the exact qualified class name text,
                    // so subclasses of that class are not offered.
                    if (StringUtils.isNotBlank(id) && "com.telsaria.cuba.gui.components.CapsLockIndicator".equals(sc.getClassQualifiedName())) {
                        result.add(id);
                    }
                }
                return;
            }));
        return result;
    }
}
