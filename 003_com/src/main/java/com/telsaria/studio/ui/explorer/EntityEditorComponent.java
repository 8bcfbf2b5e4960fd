/*
 * Contract for a UI component that loads an entity, checks whether it is valid, refreshes, and
 * saves.
 */
package com.telsaria.studio.ui.explorer;

import com.telsaria.studio.common.model.Entity;
import com.vaadin.ui.Component;

public interface EntityEditorComponent extends Component {

    void loadEntity(Entity entity);

    boolean isEntityValid(Entity entity);

    void refresh();

    void save();
}
