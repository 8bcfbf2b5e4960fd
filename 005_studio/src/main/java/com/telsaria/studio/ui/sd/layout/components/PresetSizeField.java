/*
 * A combo box for picking a preview size as "{WIDTH}x{HEIGHT}" text. It offers a default entry
 * meaning 100% by 100%, the screen's dialog size when both parts parse as whole numbers, and fixed
 * presets. Typed entries are added only when they match the size pattern. The static converters
 * turn the chosen text into a pair of pixel SizeValues, and turn a component's or a pair's size
 * back into text. Any size not in pixels on both axes maps to the default entry.
 */
package com.telsaria.studio.ui.sd.layout.components;

import com.google.common.primitives.Ints;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.model.DialogOptions;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class PresetSizeField extends ComboBox {
    public static final String DEFAULT_VALUE = "DEFAULT (100% x 100%)";

    private static final List<String> PRESETS = Arrays.asList("1920x1080", "1680x1050", "1600x900", "1440x900",
            "1366x768", "1280x1024", "1280x800", "1024x768", "768x1024");

    public PresetSizeField(Screen screen) {
        // With null selection off and the default selected at the end, the box always holds a
        // value.
        setNullSelectionAllowed(false);
        setNewItemsAllowed(true);
        setImmediate(true);
        setPageLength(12);

        setNewItemHandler(new AbstractSelect.NewItemHandler() {
            @Override
            public void addNewItem(String newItemCaption) {
                // Invalid text only shows a notification; it is neither added nor selected.
                if (!validateValue(newItemCaption)) {
                    App.tryShowNotification("Validation error", "Incorrect size value. Expected value: {WIDTH}x{HEIGHT}");
                    return;
                }
                addItem(newItemCaption);
                setValue(newItemCaption);
            }
        });

        addItem(DEFAULT_VALUE);

        DialogOptions dialogOptions = screen.getDialogOptions();
        // Both dimensions must be present and parse as integers. For example, "800" and "600" add
        // "800x600", while "50%" makes tryParse return null and nothing is added.
        if (dialogOptions != null && dialogOptions.getWidth() != null && dialogOptions.getHeight() != null) {
            Integer dialogWidth = Ints.tryParse(dialogOptions.getWidth());
            Integer dialogHeight = Ints.tryParse(dialogOptions.getHeight());
            if (dialogWidth != null && dialogHeight != null) {
                addItem(dialogWidth + "x" + dialogHeight);
            }
        }

        addItems(PRESETS);

        // The default entry is selected even when a dialog size was added.
        setValue(DEFAULT_VALUE);
    }

    private boolean validateValue(String value) {
        // Blank text and the default entry pass without the pattern check.
        if (StringUtils.isBlank(value) || value.equals(DEFAULT_VALUE)) {
            return true;
        }
        // Spaces are allowed around the x. For example, "1024 x 768" matches, while "1024x" or
        // "1024X768" does not.
        Pattern pattern = Pattern.compile("\\d+\\s*x\\s*\\d+");
        Matcher matcher = pattern.matcher(value);
        return matcher.matches();
    }

    public static Pair<SizeValue, SizeValue> convertToSizeValue(String value) {
        if (StringUtils.isBlank(value) || value.equals(DEFAULT_VALUE)) {
            return new Pair<SizeValue, SizeValue>(SizeValue.SIZE_100, SizeValue.SIZE_100);
        }

        // The split is on lowercase x only, and trim removes the spaces the pattern allowed. For
        // example, "1024 x 768" becomes 1024 px by 768 px.
        String[] size = value.split("[x]");
        SizeValue width = new SizeValue(Ints.tryParse(size[0].trim()).intValue(), Sizeable.Unit.PIXELS);
        SizeValue height = new SizeValue(Ints.tryParse(size[1].trim()).intValue(), Sizeable.Unit.PIXELS);

        return new Pair(width, height);
    }

    public static String convertToStringValue(Component component) {
        // Reads the component's current size and units so the result matches what the component
        // shows.
        SizeValue width = new SizeValue(component.getWidth(), component.getWidthUnits());
        SizeValue height = new SizeValue(component.getHeight(), component.getHeightUnits());
        return convertToStringValue(width, height);
    }

    public static String convertToStringValue(SizeValue width, SizeValue height) {
        if (width.getSizeUnits() == Sizeable.Unit.PIXELS && height.getSizeUnits() == Sizeable.Unit.PIXELS) {
            // The casts drop fractions. For example, 1024.7 by 768 pixels gives "1024x768".
            return (int) width.getSize() + "x" + (int) height.getSize();
        }

        return DEFAULT_VALUE;
    }
}
