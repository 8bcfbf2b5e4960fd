/*
 * Declares, through its annotation, a no-GUI model for the DataLoadCoordinator component named
 * dataLoadCoordinator, and inherits all of its behaviour.
 */
package com.telsaria.studio.ui.sd.layout.model.nogui;

import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.DataLoadCoordinator;
import com.telsaria.studio.ui.sd.layout.model.ForComponent;

@ForComponent(classes = DataLoadCoordinator.class, name = "dataLoadCoordinator")
public class DataLoadCoordinatorModel extends NoGuiComponentModel {

}
