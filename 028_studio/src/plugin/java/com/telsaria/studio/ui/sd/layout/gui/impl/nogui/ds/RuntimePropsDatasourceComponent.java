/*
 * Black-box datasource component that adds a mainDs string; its required property list is the
 * parent's list plus DS_MAIN_DS.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds;

import com.telsaria.studio.ui.sd.layout.gui.BlackBox;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;

import java.util.ArrayList;
import java.util.List;

@DisplayName(value = "runtimePropsDatasource", useValueAsCaption = true)
public class RuntimePropsDatasourceComponent extends AbstractDatasourceComponent implements BlackBox {

    protected String mainDs;

    public String getMainDs() {
        return mainDs;
    }

    public void setMainDs(String mainDs) {
        this.mainDs = mainDs;
    }

    @Override
    public List<ComponentProperty> getRequiredProperties() {
        // The parent's list is copied into a new ArrayList, so adding DS_MAIN_DS never changes the
        // list the superclass returned.
        List<ComponentProperty> props = new ArrayList<>(super.getRequiredProperties());
        props.add(GuiComponentProperties.DS_MAIN_DS);
        return props;
    }
}
