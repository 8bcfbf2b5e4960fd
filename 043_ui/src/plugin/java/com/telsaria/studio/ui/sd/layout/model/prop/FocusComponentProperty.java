/*
 * Lists the component ids offered for a root window's focusComponent attribute. getOptions walks
 * every descendant of the window's layout inside UiWrapper.runComponent and keeps each non-blank
 * id. Labels, progress bars, token lists and actions are left out. Storage and other string
 * handling come from StringComponentProperty.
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
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.telsaria.studio.ui.util.UiWrapper;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class FocusComponentProperty extends StringComponentProperty {


    public FocusComponentProperty() {
        super("focusComponent", null, RootWindow.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.NON_STRICT;
    }

    @Override
    public Collection<Object> getOptions(Component component, Screen context) {
        // Any component other than a RootWindow gets an empty set.
        if (!(component instanceof RootWindow)) {
            return Collections.emptySet();
        }
        Set<Object> ids = new LinkedHashSet<>();
        // The empty string goes in first; the LinkedHashSet keeps it at the head, then the ids in
        // traversal order with duplicates dropped.
        ids.add("");
        Layout root = ModelHelper.findRootWindowNN(component).getLayout();

        // Both the tree walk and the id collection run inside UiWrapper.runComponent, so ids is
        // complete before it is returned.
        UiWrapper.runComponent(component, () -> ModelHelper.acceptChildrenRecursively(root, c -> {
                    if (c instanceof Identifiable
                            && StringUtils.isNotBlank(((Identifiable) c).getComponentId())
                            && !(c instanceof Label) && !(c instanceof ProgressBar)
                            && !(c instanceof TokenList)
                            && !(c instanceof Action)) {
                        ids.add(((Identifiable) c).getComponentId());
                    }
                    return;
                })
        );

        return ids;
    }
}
