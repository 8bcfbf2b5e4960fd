/*
 * Supplies the selectable values for RootWindow's "focusComponent" string property. getOptions
 * walks every descendant of the window's layout and collects the ids of components that have one,
 * leaving out labels, progress bars, token lists and actions. The options type is NON_STRICT.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.gui.impl.Label;
import com.telsaria.studio.ui.sd.layout.gui.impl.ProgressBar;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.TokenList;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Action;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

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
    public Map<Object, String> getOptions(Component component, Screen screen) {
        // Any component other than a RootWindow gets an empty option map.
        if (!(component instanceof RootWindow)) {
            return Collections.emptyMap();
        }

        Map<Object, String> options = new LinkedHashMap<>();
        // The LinkedHashMap keeps insertion order, so the blank entry is listed first and the ids
        // follow in traversal order.
        options.put("", "");
        // The component is already known to be a RootWindow here; the walk covers all descendants
        // of its layout.
        ModelHelper.acceptChildrenRecursively(ModelHelper.findRootWindowNN(component).getLayout(), c -> {
            // Blank or whitespace-only ids are skipped. Because each id is both key and label,
            // duplicate ids collapse into one entry.
            if (c instanceof Identifiable && StringUtils.isNotBlank(((Identifiable) c).getComponentId())
                    && !(c instanceof Label) && !(c instanceof ProgressBar) && !(c instanceof TokenList) && !(c instanceof Action)){
                options.put(((Identifiable) c).getComponentId(), ((Identifiable) c).getComponentId());
            }
        });

        return options;
    }
}
