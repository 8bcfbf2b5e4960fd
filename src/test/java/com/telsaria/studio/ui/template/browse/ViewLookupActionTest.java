/*
 * createViewFromPicker writes a View screen template into the project's studio-templates folder,
 * opens the template browser, steps to that template, picks sec$User in its entity field, clicks
 * the view picker's createView button and returns the picker. One test confirms the opened view
 * designer with Ctrl+Enter and checks the picker's value and items. The other renames the view,
 * opens Studio settings from the menu, declines saving in the dialog that appears, and expects the
 * settings page to open.
 */
package com.telsaria.studio.ui.template.browse;

import com.telsaria.studio.common.model.View;
import com.telsaria.studio.ui.app.OptionsDialog;
import com.telsaria.studio.ui.app.PlatformArtifacts;
import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.telsaria.studio.ui.common.vaadin.picker.LookupPickerField;
import com.telsaria.studio.ui.ed.view.ViewDesignPage;
import com.telsaria.studio.ui.sd.GenericUiNavigatorContent;
import com.telsaria.studio.ui.settings.StudioSettingsPage;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Field;
import com.vaadin.ui.TextField;

import java.lang.reflect.Method;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telsaria.studio.ui.app.StudioSessionFixture.click;
import static com.telsaria.studio.ui.app.StudioSessionFixture.find;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The screen template browser (Generic UI navigator, New) on a template with an entity and a view
 * property, in a project opened on the platform: the view picker's "create view" opens the view
 * designer on the chosen entity, and the view applied there becomes the picker's choice.
 */
class ViewLookupActionTest {

    @TempDir
    Path dir;

    /**
     * Looks up the editor that the layout built for the template property with this code;
     * orElseThrow fails when the selected template has no such property.
     */
    private static Field field(TemplatePropertiesLayout layout, String code) {
        return layout.fields.entrySet().stream().filter(e -> code.equals(e.getKey().getCode()))
                .map(java.util.Map.Entry::getValue).findFirst().orElseThrow();
    }

    /**
     * A template with an entity and a view property written into the project and chosen in the browser
     * (Generic UI navigator, New), the platform's entity sec$User taken, then the view picker's "create view"
     * clicked: returns the picker.
     */
    @SuppressWarnings("unchecked")
    private static LookupPickerField createViewFromPicker(StudioSessionFixture studio) {
        // The view property names entity as its relatedProperty, which ties the picker's create
        // view to the entity chosen in the other field.
        studio.write("studio-templates/screen/view-screen/settings.xml", "<template name=\"View screen\">\n"
                + "    <property code=\"entity\" caption=\"Entity\" propertyType=\"ENTITY\"/>\n"
                + "    <property code=\"view\" caption=\"View\" propertyType=\"VIEW\" relatedProperty=\"entity\"/>\n"
                + "    <source name=\"descriptor\" fileExt=\"xml\" templateFileName=\"view-screen\"/>\n"
                + "</template>\n");
        studio.write("studio-templates/screen/view-screen/descriptor.xml", "<window/>\n");
        return studio.ui(() -> {
            click(studio.find(GenericUiNavigatorContent.class, c -> true), "new");
            PaletteTemplatesLayout browser = find(studio.page().getPageLayout(), PaletteTemplatesLayout.class, p -> true);
            browser.selectFirstTemplate();
            // selectNextTemplate is private, so it is called reflectively. The loop stops at View
            // screen or after five steps, and the field lookups below fail if the template left
            // selected lacks these properties.
            Method next = PaletteTemplatesLayout.class.getDeclaredMethod("selectNextTemplate");
            next.setAccessible(true);
            for (int i = 0; i < 5 && !"View screen".equals(browser.getSelectedValue().getName()); i++) {
                next.invoke(browser);
            }
            TemplatePropertiesLayout layout = find(studio.page().getPageLayout(), TemplatePropertiesLayout.class, l -> true);
            Field<Object> entity = field(layout, "entity");
            // The entity field is cast to AbstractSelect to read its item ids, and the first whose
            // text contains sec$User is chosen; the platform project supplies that entity.
            entity.setValue(((AbstractSelect) entity).getItemIds().stream()
                    .filter(i -> String.valueOf(i).contains("sec$User")).findFirst().orElseThrow());
            LookupPickerField picker = (LookupPickerField) field(layout, "view");
            // The click happens inside the same studio.ui call, so when the picker is returned the
            // view designer is already open over the browser.
            picker.getActionButton("createView").click();
            return picker;
        });
    }

    @Test
    void aViewCreatedFromThePickerIsChosen() throws Exception {
        try (StudioSessionFixture studio = PlatformArtifacts.openPlatformProject(dir, s -> { })) {
            LookupPickerField view = createViewFromPicker(studio);
            assertTrue(studio.page() instanceof ViewDesignPage, "the view designer opens");
            studio.ui(() -> click(studio.page().getPageLayout(), "Ctrl+Enter"));
            // The picker is read after Ctrl+Enter applied the view, so its value is the View the
            // designer produced.
            Object chosen = studio.ui(() -> view.getValue());
            assertTrue(chosen instanceof View, "the applied view is chosen: " + chosen);
            // The chosen view must also be one of the picker's items, not only its value.
            assertTrue(studio.ui(() -> view.getItemIds().contains(chosen)));
        }
    }

    @Test
    void aPageOpenedWhileTheViewDesignerHasUnsavedChangesOpensOnceTheyAreNotSaved() throws Exception {
        try (StudioSessionFixture studio = PlatformArtifacts.openPlatformProject(dir, s -> { })) {
            createViewFromPicker(studio);
            assertTrue(studio.page() instanceof ViewDesignPage, "the view designer opens over the template browser");
            studio.ui(() -> {
                // The name field is found by its current text, the view's own name, and changed to
                // user-view so the designer has unsaved changes.
                String name = ((ViewDesignPage) studio.page()).getView().getName();
                find(studio.page().getPageLayout(), TextField.class, f -> name.equals(f.getValue())).setValue("user-view");
                // Opening another page from the menu while the designer is modified is what brings
                // up the dialog found below.
                studio.menu("ToolsPanel.help", "ToolsPanel.studioSettings");
            });
            OptionsDialog dialog = studio.ui(() -> studio.find(OptionsDialog.class, d -> true));
            assertNotNull(dialog, "the modified view designer asks before closing");
            // dont_save discards the designer's changes, and the settings page then opens in its
            // place.
            studio.ui(() -> click(dialog, "dont_save"));
            assertTrue(studio.page() instanceof StudioSettingsPage, "the chosen page opens: " + studio.page());
        }
    }
}
