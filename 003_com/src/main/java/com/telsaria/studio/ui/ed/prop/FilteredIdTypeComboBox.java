/*
 * Combo box of id types with a switch, set through setFilterEnabled, that chooses between the full
 * option list and one cut down to four allowed types.
 */
package com.telsaria.studio.ui.ed.prop;

import com.telsaria.studio.backend.ed.IdTypeHelper.IdType;
import com.vaadin.ui.ComboBox;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

class FilteredIdTypeComboBox extends ComboBox {

    private boolean filterEnabled = true;
    /**
     * The filtering branch of getItemIds keeps only options contained in this list, in their
     * original order.
     */
    private List<IdType> allowedIdTypes = Arrays.asList(IdType.UUID, IdType.STRING, IdType.INTEGER, IdType.LONG);

    final EntitySettingsWindow settingsWindow;

    public FilteredIdTypeComboBox(EntitySettingsWindow window, String caption, Collection<?> options) {
        super(caption, options);
        settingsWindow = window;
    }

    @Override
    public Collection<?> getItemIds() {
        return filterEnabled ? super.getItemIds() : super.getItemIds() .stream()
                .filter(allowedIdTypes::contains)
                .collect(Collectors.toList());
    }

    public void setFilterEnabled(boolean filterEnabled) {
        this.filterEnabled = filterEnabled;
    }
}
