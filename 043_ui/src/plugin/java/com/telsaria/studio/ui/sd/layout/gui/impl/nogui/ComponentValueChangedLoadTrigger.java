/*
 * Data load coordinator trigger for component value changes. It holds the onComponentValueChanged
 * source, param and likeClause as plain strings set by their setters.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.nogui;

import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.model.NoGuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;

import java.util.Arrays;
import java.util.List;

@DisplayName("onComponentValueChanged")
public class ComponentValueChangedLoadTrigger extends DataLoadCoordinatorTrigger {

    private String onComponentValueChanged;
    private String param;
    /**
     * Kept as free text; nothing here checks it against the base class's LikeClause values.
     */
    private String likeClause;

    public String getOnComponentValueChanged() {
        return onComponentValueChanged;
    }

    public void setOnComponentValueChanged(String onComponentValueChanged) {
        this.onComponentValueChanged = onComponentValueChanged;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public String getLikeClause() {
        return likeClause;
    }

    public void setLikeClause(String likeClause) {
        this.likeClause = likeClause;
    }

    @Override
    public List<ComponentProperty> getRequiredProperties() {
        // Requires the shared trigger loader property and the component value-changed trigger
        // property. Arrays.asList returns a fixed-size list, so callers cannot add or remove
        // entries.
        return Arrays.asList(NoGuiComponentProperties.DLC_TRIGGER_LOADER,
                NoGuiComponentProperties.COMPONENT_VALUE_CHANGED_TRIGGER);
    }
}
