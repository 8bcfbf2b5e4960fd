/*
 * ComboBox of id types that can narrow its offered items to UUID, STRING, LONG and INTEGER when
 * showAll is false.
 */
package com.telsaria.studio.ui.entitysettings;

import com.telsaria.studio.backend.entity.IdType;
import com.vaadin.ui.ComboBox;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

class IdTypeComboBox extends ComboBox {
    private boolean showAll = true;
    /**
     * The only types offered when showAll is false, for example to non-persistent entities.
     */
    private List<IdType> allowedTypes = Arrays.asList(IdType.UUID,
            IdType.STRING, IdType.LONG, IdType.INTEGER);
    final EntitySettingsWindow owner;

    public IdTypeComboBox(EntitySettingsWindow owner, String caption, Collection items) {
        super(caption, items);
        this.owner = owner;
    }

    // Unless all types are shown, only the allowed id types are offered
    @Override
    public Collection<?> getItemIds() {
        return showAll ? super.getItemIds() : super.getItemIds().stream()
                .filter(allowedTypes::contains)
                .collect(Collectors.toList());
    }

    /**
     * Takes effect on the next getItemIds call; EntityTypeListener sets it before checking whether
     * the current value is still offered.
     */
    public void setShowAll(boolean showAll) {
        this.showAll = showAll;
    }

}
