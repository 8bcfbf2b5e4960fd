/*
 * Strict string property childrenCaptionAlignment whose choices depend on the component. A
 * FormColumn may also pick the empty string, and any other component only LEFT or RIGHT. Default
 * and target types come from the caller.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.FormColumn;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.Arrays;
import java.util.Collection;

import javax.annotation.Nullable;

public class ChildrenCaptionAlignmentProperty extends StringComponentProperty {

    private static final Collection<String> FORM_OPTIONS = Arrays.asList("LEFT", "RIGHT");
    /**
     * Gives a column an empty choice ahead of LEFT and RIGHT.
     */
    private static final Collection<String> COLUMN_OPTIONS = Arrays.asList("", "LEFT", "RIGHT");

    public ChildrenCaptionAlignmentProperty(@Nullable Object defaultValue, Class<?>... types) {
        super("childrenCaptionAlignment", defaultValue, types);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Collection<?> getOptions(Component component, Screen screen) {
        // Both lists are shared fixed-size lists from Arrays.asList.
        return (component instanceof FormColumn) ? COLUMN_OPTIONS : FORM_OPTIONS;
    }
}
