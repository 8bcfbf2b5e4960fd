/*
 * Entity editor panel contract: activate with an entity, commit edits into it, deactivate, take
 * opening focus.
 */
package com.telsaria.studio.ui.ed;

import com.telsaria.studio.common.model.Entity;
import com.vaadin.ui.Component;

public interface EntityDesignPanel extends Component {
    void activate(Entity entity);
    boolean commit(Entity entity);
    void deactivate();
    void openingFocus();
}
