/*
 * Lists the component ids that a root window can name as its focus component. The options are
 * non-strict. They are gathered by walking every component under the root window's layout and
 * keeping those with an id, apart from a few kinds.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.gui.impl.Label;
import com.telsaria.studio.ui.sd.layout.gui.impl.Layout;
import com.telsaria.studio.ui.sd.layout.gui.impl.ProgressBar;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.TokenList;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Action;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.telsaria.studio.ui.util.UiWrapper;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class FocusComponentProperty extends StringComponentProperty {

    public FocusComponentProperty() {
        super("focusComponent", null, RootWindow.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.NON_STRICT;
    }

    @Override
    public Collection<Object> getOptions(Component component, Screen screen) {
        if (!(component instanceof RootWindow)) {
            // Any component other than a RootWindow gets no options.
            return Collections.emptySet();
        }
        Set<Object> options = new LinkedHashSet<>();
        // The empty string comes first as the choice for no focus component; the set keeps
        // insertion order.
        options.add("");
        Layout layout = ModelHelper.findRootWindowNN(component).getLayout();
        // The recursive walk runs through UiWrapper.runComponent for the component, and the set is
        // filled from inside that callback.
        UiWrapper.runComponent(component, () -> ModelHelper.acceptChildrenRecursively(layout, c -> {
            // Kept are identifiable components with a non-blank id that are not labels, progress
            // bars, token lists or actions. Repeated ids collapse into one entry because the
            // options are a set.
            if (c instanceof Identifiable && StringUtils.isNotBlank(((Identifiable) c).getComponentId()) &&
                    !(c instanceof Label) && !(c instanceof ProgressBar) && !(c instanceof TokenList) &&
                    !(c instanceof Action)) {
                options.add(((Identifiable) c).getComponentId());
            }
        }));
        return options;
    }
}
