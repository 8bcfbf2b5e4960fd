package com.telsaria.studio.ui.md;

import com.telsaria.studio.backend.LocMessageLoader;
import com.telsaria.studio.common.model.LocMessage;
import com.telsaria.studio.common.model.MenuScreenItem;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.telsaria.studio.ui.sd.GenericUiNavigatorContent;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Field;
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Tree;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telsaria.studio.ui.app.StudioSessionFixture.click;
import static com.telsaria.studio.ui.app.StudioSessionFixture.find;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The web menu editor's new item window: a screen item shows "resizable" only for the DIALOG open
 * type, and Add puts a new menu into the menu tree and closes the window.
 */
class AddClickListenerTest {

    @TempDir
    Path dir;

    /** On 6.5+ a new screen for an item that has an id leaves the caption, keyed by that id, in place. */
    @Test
    void screenChangeKeepsTheCaptionOfAnItemWithAnId() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir)) {
            GenericUiNavigatorContent navigator = studio.ui(() -> studio.find(GenericUiNavigatorContent.class, c -> true));
            studio.ui(() -> click(navigator, "GenericUiNavigatorContent.openWebMenu"));
            MenuDesignPage page = (MenuDesignPage) studio.page();
            studio.ui(() -> click(page.getPageLayout(), "new"));
            CreateItemWindow window = studio.ui(() -> studio.find(CreateItemWindow.class, w -> true));
            studio.ui(() -> {
                MenuScreenItemPropertiesPanel screenItem = (MenuScreenItemPropertiesPanel) window.getPropertiesPanel();
                Module module = ((AbstractMenuItemLayout) screenItem).module;
                LocMessageLoader loader = studio.app.getBean(LocMessageLoader.class);
                String pack = loader.getMainMessagePack(module);
                ComboBox screen = (ComboBox) screenItem.props.getField("screen");
                String oldScreen = (String) screen.getItemIds().iterator().next();
                String newScreen = "sales$Order.browse";
                screen.addItem(newScreen);
                LocMessage caption = new LocMessage("menu-config." + oldScreen);
                caption.getValues().put("default", "Orders");
                loader.saveMessage(module, pack, caption);

                screenItem.props.getField("id").setValue(oldScreen);
                screen.setValue(oldScreen);
                screen.setValue(newScreen);
                assertEquals("Orders", loader.loadMessage(module, pack, "menu-config." + oldScreen)
                        .getValues().get("default"));
            });
        }
    }

    @Test
    void addPutsTheNewItemIntoTheMenu() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir)) {
            GenericUiNavigatorContent navigator = studio.ui(() -> studio.find(GenericUiNavigatorContent.class, c -> true));
            studio.ui(() -> click(navigator, "GenericUiNavigatorContent.openWebMenu"));
            MenuDesignPage page = (MenuDesignPage) studio.page();
            Tree tree = studio.ui(() -> find(page.getPageLayout(), Tree.class, t -> true));
            int before = studio.ui(() -> tree.getItemIds().size());

            // nothing selected: the new item goes to the top level of the menu
            studio.ui(() -> {
                tree.setValue(null);
                click(page.getPageLayout(), "new");
            });
            CreateItemWindow window = studio.ui(() -> studio.find(CreateItemWindow.class, w -> true));
            assertNotNull(window, "the new item window is open");
            studio.ui(() -> {
                MenuScreenItemPropertiesPanel screenItem = (MenuScreenItemPropertiesPanel) window.getPropertiesPanel();
                Field resizable = screenItem.props.getField("resizable");
                screenItem.props.getField("openType").setValue(MenuScreenItem.OpenType.DIALOG);
                assertTrue(resizable.isVisible(), "resizable is offered for a dialog");
                screenItem.props.getField("openType").setValue(MenuScreenItem.OpenType.NEW_TAB);
                assertFalse(resizable.isVisible(), "resizable is hidden for a tab");

                find(window, OptionGroup.class, g -> g.containsId(NewItemType.MENU)).setValue(NewItemType.MENU);
                find(window, TextField.class, f -> "Id".equals(f.getCaption())).setValue("sales-reports");
                click(window, "Add");
            });

            assertFalse(studio.ui(() -> studio.app.getWindows().contains(window)),
                    "the window closes: " + studio.ui(() -> studio.notifications()));
            assertEquals(before + 1, (int) studio.ui(() -> tree.getItemIds().size()));
            assertTrue(studio.ui(() -> tree.getItemIds().stream().map(String::valueOf).anyMatch("sales-reports"::equals)));
        }
    }
}
