/*
 * Combo box for choosing a width-by-height size as text such as "1280x800". It is seeded with a
 * default entry, then the owning screen's dialog size when both numbers parse, then fixed presets.
 * Typed entries are kept only when validateValue accepts them. The static converters turn that
 * text into a pair of SizeValue objects and back, treating blank or default text as full size and
 * mapping any non-pixel size to the default entry.
 */
package com.telsaria.studio.ui.sd.layout.components;

import com.google.common.primitives.Ints;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.model.DialogOptions;
import com.telsaria.studio.common.model.Screen;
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

    /**
     * Added first and selected on construction; validateValue and both converters treat it like
     * blank text.
     */
    public static final String DEFAULT_VALUE = "DEFAULT (100% x 100%)";

    private static final List<String> PRESETS = Arrays.asList("1920x1080", "1680x1050", "1600x900", "1440x900",
            "1366x768", "1280x1024", "1280x800", "1024x768", "768x1024");

    public PresetSizeField(Screen screen) {
        this.setNullSelectionAllowed(false);
        this.setNewItemsAllowed(true);
        this.setImmediate(true);
        this.setPageLength(12);

        this.setNewItemHandler(new NewItemHandler() {
            @Override
            public void addNewItem(String newItemCaption) {
                // Text that fails validation is dropped, so the previous selection stays; a valid
                // entry is added only once and then selected even if it already existed.
                if (validateValue(newItemCaption)) {
                    if (!getContainerDataSource().containsId(newItemCaption)) {
                        getContainerDataSource().addItem(newItemCaption);
                    }
                    setValue(newItemCaption);
                }
            }
        });

        addItem(DEFAULT_VALUE);

        DialogOptions options = screen.getDialogOptions();
        // Both dimensions must be present and parse as integers, so a width such as "80%" leaves
        // out the dialog-size entry.
        if (options != null && options.getWidth() != null && options.getHeight() != null) {
            Integer width = Ints.tryParse(options.getWidth());
            Integer height = Ints.tryParse(options.getHeight());
            if (width != null && height != null) {
                addItem(width + "x" + height);
            }
        }

        this.addItems(PRESETS);
        this.setValue(DEFAULT_VALUE);
    }

    final boolean validateValue(String value) {
        if (StringUtils.isBlank(value) || (value.equals(DEFAULT_VALUE))) {
            return true;
        }

        // matches() needs the whole string to fit, so "800 x 600" passes while "800x600px" and
        // "800X600" do not.
        Pattern pattern = Pattern.compile("\\d+\\s*x\\s*\\d+");
        Matcher matcher = pattern.matcher(value);
        return matcher.matches();
    }

    public static Pair<SizeValue, SizeValue> convertToSizeValue(String value) {
        if (!StringUtils.isBlank(value) && !value.equals(DEFAULT_VALUE)) {
            // Splitting on "x" and trimming turns "800 x 600" into 800 and 600 pixels; the text
            // should already have passed validateValue, since tryParse gives null for a
            // non-numeric part.
            String[] s = value.split("[x]");
            SizeValue w = new SizeValue(Ints.tryParse(s[0].trim()), Sizeable.Unit.PIXELS);
            SizeValue h = new SizeValue(Ints.tryParse(s[1].trim()), Sizeable.Unit.PIXELS);
            return new Pair<>(w, h);
        } else {
            return new Pair<>(SizeValue.SIZE_100, SizeValue.SIZE_100);
        }

    }

    public static String convertToStringValue(Component component) {
        return convertToStringValue(new SizeValue(component.getWidth(), component.getWidthUnits()),
                new SizeValue(component.getHeight(), component.getHeightUnits()));
    }

    public static String convertToStringValue(SizeValue width, SizeValue height) {
        // Both units must be pixels; for 50% by 300px the default entry is returned. Sizes are
        // cast to int, so 800.7px becomes "800".
        if (width.getSizeUnits() == Sizeable.Unit.PIXELS && height.getSizeUnits() == Sizeable.Unit.PIXELS) {
            return (int) width.getSize() + "x" + (int) height.getSize();
        } else {
            return PresetSizeField.DEFAULT_VALUE;
        }
    }
}
