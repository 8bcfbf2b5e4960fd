/*
 * Combo box for choosing a preview size as "WIDTHxHEIGHT" text, with a default entry. The list
 * holds the default, then the screen's dialog size when both parts are whole numbers, then the
 * fixed presets. Typed entries are added only when they pass validateValue. The static helpers
 * convert between this text and a pair of SizeValue objects.
 */
package com.telsaria.studio.ui.sd.layout.components;

import com.google.common.primitives.Ints;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.backend.model.DialogOptions;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class PresetSizeField extends ComboBox {

    public static final String DEFAULT_VALUE = "DEFAULT (100% x 100%)";
    private static final List<String> PRESETS = Arrays.asList("1920x1080",
            "1680x1050", "1600x900", "1440x900", "1366x768", "1280x1024", "1280x800",
            "1024x768", "768x1024");

    public PresetSizeField(Screen screen) {
        setNullSelectionAllowed(false);
        setNewItemsAllowed(true);
        setImmediate(true);
        setPageLength(12);
        setNewItemHandler(new NewItemHandler() {
            @Override
            public void addNewItem(String newItem) {
                if (validateValue(newItem)) {
                    addItem(newItem);
                    setValue(newItem);
                } else {
                    CubaNotificationsManager.showNotification("Validation error",
                            "Incorrect size value. Expected value: {WIDTH}x{HEIGHT}");
                }
            }
        });

        addItem(DEFAULT_VALUE);
        //add dialog options
        DialogOptions dialogOptions = screen.getDialogOptions();
        // A dialog size of "600" by "400" adds "600x400", while a part that is not an integer,
        // such as "50%", skips the entry.
        if (dialogOptions != null && dialogOptions.getWidth() != null &&
                dialogOptions.getHeight() != null) {
            Integer width = Ints.tryParse(dialogOptions.getWidth());
            Integer height = Ints.tryParse(dialogOptions.getHeight());
            if (width != null && height != null) {
                addItem(width + "x" + height);
            }
        }
        addItems(PRESETS);
        setValue(DEFAULT_VALUE);
    }

    boolean validateValue(String newItem) {
        // Blank text and the default entry are accepted. Anything else must be digits, x, digits
        // with optional spaces, so "800 x 600" passes while "800X600" or "800x600px" fail.
        if (!StringUtils.isBlank(newItem) && !newItem.equals(DEFAULT_VALUE)) {
            return Pattern.compile("\\d+\\s*x\\s*\\d+").matcher(newItem).matches();
        }
        return true;
    }

    /**
     *
     * @return - Pair first is width, second is height
     */
    public static Pair<SizeValue, SizeValue> convertToSizeValue(String value) {
        final SizeValue width;
        final SizeValue height;
        // Blank or default text maps to SizeValue.SIZE_100 on both axes. Other text is split at
        // "x" and each trimmed part is read as pixels, so "800 x 600" gives 800px by 600px.
        if (StringUtils.isBlank(value) || value.equals(PresetSizeField.DEFAULT_VALUE)) {
            width = SizeValue.SIZE_100;
            height = SizeValue.SIZE_100;
        } else {
            String[] wh = value.split("[x]");

            width = new SizeValue(Ints.tryParse(wh[0].trim()), Sizeable.Unit.PIXELS);
            height = new SizeValue(Ints.tryParse(wh[1].trim()), Sizeable.Unit.PIXELS);
        }

        return new Pair<>(width, height);
    }

    public static String convertToStringValue(Component component) {
        return convertToStringValue(new SizeValue(component.getWidth(), component.getWidthUnits()),
                new SizeValue(component.getHeight(), component.getHeightUnits()));
    }

    public static String convertToStringValue(SizeValue width, SizeValue height) {
        // Only when both sizes are in pixels is the text "WxH", with fractions cut off: 800.6px by
        // 600px gives "800x600". Any other unit on either side gives the default entry.
        if (width.getSizeUnits() == Sizeable.Unit.PIXELS &&
                height.getSizeUnits() == Sizeable.Unit.PIXELS) {
            return ((int)width.getSize()) + "x" + ((int)height.getSize());
        } else {
            return PresetSizeField.DEFAULT_VALUE;
        }
    }
}
