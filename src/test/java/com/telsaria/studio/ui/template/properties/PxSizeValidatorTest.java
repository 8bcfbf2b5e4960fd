/*
 * The test writes a Sized screen template with width, entity and view properties into the project,
 * opens the template browser and steps to that template. It then works on the editors that
 * TemplatePropertiesLayout built for those properties, which field finds by property code. Three
 * texts are set on the width field, and isValid is read after each. A View is then added to the
 * view picker and selected, and the picker's editView button is checked.
 */
package com.telsaria.studio.ui.template.properties;

import com.telsaria.studio.common.model.TemplateProperty;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.telsaria.studio.ui.common.vaadin.picker.LookupPickerField;
import com.telsaria.studio.ui.sd.GenericUiNavigatorContent;
import com.telsaria.studio.ui.template.browse.PaletteTemplatesLayout;
import com.telsaria.studio.ui.template.browse.TemplatePropertiesLayout;
import com.vaadin.ui.Field;

import java.lang.reflect.Method;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telsaria.studio.ui.app.StudioSessionFixture.click;
import static com.telsaria.studio.ui.app.StudioSessionFixture.find;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The screen template browser (Generic UI navigator, New) on a project template with a px size, an
 * entity and a view property: the size field takes "120px" and "120" and refuses "12pt"; choosing a
 * named view in the view picker enables its edit button.
 */
class PxSizeValidatorTest {

    @TempDir
    Path dir;

    private static Field field(TemplatePropertiesLayout layout, String code) {
        return layout.fields.entrySet().stream().filter(e -> code.equals(e.getKey().getCode()))
                .map(java.util.Map.Entry::getValue).findFirst().orElseThrow();
    }

    @Test
    void templatePropertiesCheckSizesAndFollowTheChosenView() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir)) {
            // The width property's type is written from PropertyType.PX_SIZE's id, so the file
            // follows the enum rather than a literal type name.
            studio.write("studio-templates/screen/sized-screen/settings.xml", "<template name=\"Sized screen\">\n"
                    + "    <property code=\"width\" caption=\"Width\" propertyType=\"" + TemplateProperty.PropertyType.PX_SIZE.getId() + "\"/>\n"
                    + "    <property code=\"entity\" caption=\"Entity\" propertyType=\"ENTITY\"/>\n"
                    + "    <property code=\"view\" caption=\"View\" propertyType=\"VIEW\" relatedProperty=\"entity\"/>\n"
                    + "    <source name=\"descriptor\" fileExt=\"xml\" templateFileName=\"sized-screen\"/>\n"
                    + "</template>\n");
            studio.write("studio-templates/screen/sized-screen/descriptor.xml", "<window/>\n");
            studio.ui(() -> {
                click(studio.find(GenericUiNavigatorContent.class, c -> true), "new");
                PaletteTemplatesLayout browser = find(studio.page().getPageLayout(), PaletteTemplatesLayout.class, p -> true);
                browser.selectFirstTemplate();
                try {
                    // selectNextTemplate is private, and the reflective calls sit in a try because
                    // the lambda cannot throw their checked exceptions.
                    Method next = PaletteTemplatesLayout.class.getDeclaredMethod("selectNextTemplate");
                    next.setAccessible(true);
                    // At most five steps are taken, and the assertion after the loop fails the
                    // test if Sized screen was not reached.
                    for (int i = 0; i < 5 && !"Sized screen".equals(browser.getSelectedValue().getName()); i++) {
                        next.invoke(browser);
                    }
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
                assertEquals("Sized screen", browser.getSelectedValue().getName());
                TemplatePropertiesLayout layout = find(studio.page().getPageLayout(), TemplatePropertiesLayout.class, l -> true);

                Field width = field(layout, "width");
                // Values are set and validated in turn on the same field: 120px and a bare 120
                // pass, while 12pt, with another unit, fails.
                width.setValue("120px");
                assertTrue(width.isValid(), "120px");
                width.setValue("120");
                assertTrue(width.isValid(), "120");
                width.setValue("12pt");
                assertFalse(width.isValid(), "12pt");

                LookupPickerField view = (LookupPickerField) field(layout, "view");
                assertFalse(view.getActionButton("editView").isEnabled(), "no view chosen yet");
                // the project's own view, as the entity field's choice would list it
                View customerView = new View("customer-view", "_local");
                view.addItem(customerView);
                view.setValue(customerView);
                // The button's enabled state follows the chosen value, so editView turns on with
                // no further step.
                assertTrue(view.getActionButton("editView").isEnabled(), "a named view is chosen");
            });
        }
    }
}
