/*
 * A combo box of screen sizes written as WIDTHxHEIGHT. The list starts with a default entry, then
 * the screen's dialog size when both parts parse as integers, then fixed presets. Users may type
 * new sizes, which are checked before being added and selected. Static helpers turn an entry into
 * a pair of pixel SizeValues, and turn a component's or a size pair's dimensions back into an
 * entry.
 */
package com.telsaria.studio.ui.sd.layout.components;

import com.google.common.primitives.Ints;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.model.DialogOptions;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class PresetSizeField extends ComboBox {
    public static final String DEFAULT_VALUE = "DEFAULT (100% x 100%)";

    private static final List<String> PRESETS = Arrays.asList("1920x1080", "1680x1050", "1600x900", "1440x900", "1366x768", "1280x1024", "1280x800", "1024x768", "768x1024");

    public PresetSizeField(Screen screen) {
        setNullSelectionAllowed(false);
        setNewItemsAllowed(true);

        setImmediate(true);
        setPageLength(12);

        setNewItemHandler(new NewItemHandler() {
            @Override
            public void addNewItem(String newItemCaption) {
                // Text that fails the check only shows a notification; no item is added and the
                // selection stays.
                if (!validateValue(newItemCaption)) {
                    App.showNotification("Validation error", "Incorrect size value. Expected value: {WIDTH}x{HEIGHT}");
                    return;
                }

                addItem(newItemCaption);
                setValue(newItemCaption);
            }
        });

        addItem(DEFAULT_VALUE);

        DialogOptions dialogOptions = screen.getDialogOptions();
        if (dialogOptions != null && dialogOptions.getWidth() != null && dialogOptions.getHeight() != null) {
            Integer width = Ints.tryParse(dialogOptions.getWidth());
            Integer height = Ints.tryParse(dialogOptions.getHeight());
            if (width != null && height != null) {
                addItem(width + "x" + height);
            }
        }

        addItems(PRESETS);

        setValue(DEFAULT_VALUE);
    }

    /**
     * Blank text and the default entry pass. Any other text must be digits, 'x', digits, with
     * optional spaces around the 'x', as in "800 x 600".
     */
    final boolean validateValue(String value) {
        if (StringUtils.isBlank(value) || value.equals(DEFAULT_VALUE)) {
            return true;
        }

        Pattern pattern = Pattern.compile("\\d+\\s*x\\s*\\d+");
        Matcher matcher = pattern.matcher(value);

        return matcher.matches();
    }

    /**
     * Blank text or the default entry gives the SIZE_100 pair. Otherwise the text is split at 'x'
     * and each part is trimmed, so "800 x 600" gives 800 and 600 pixels.
     */
    public static Pair<SizeValue, SizeValue> convertToSizeValue(String value) {
        if (StringUtils.isBlank(value) || value.equals(DEFAULT_VALUE)) {
            return new Pair<>(SizeValue.SIZE_100, SizeValue.SIZE_100);
        }

        String[] split = value.split("[x]");

        Integer w = Ints.tryParse(split[0].trim());
        SizeValue width = new SizeValue(w.intValue(), Sizeable.Unit.PIXELS);

        Integer h = Ints.tryParse(split[1].trim());
        SizeValue height = new SizeValue(h.intValue(), Sizeable.Unit.PIXELS);

        return new Pair<>(width, height);
    }

    public static String convertToStringValue(Component component) {
        return convertToStringValue(
                new SizeValue(component.getWidth(), component.getWidthUnits()),
                new SizeValue(component.getHeight(), component.getHeightUnits())
        );
    }

    /**
     * Only pixel sizes form an entry; any other unit on either side gives the default. Sizes are
     * cast to int, so 1280.6 px becomes 1280.
     */
    public static String convertToStringValue(SizeValue width, SizeValue height) {
        if (width.getSizeUnits() != Sizeable.Unit.PIXELS || height.getSizeUnits() != Sizeable.Unit.PIXELS) {
            return DEFAULT_VALUE;
        }

        return ((int) width.getSize()) + "x" + ((int) height.getSize());
    }
}
