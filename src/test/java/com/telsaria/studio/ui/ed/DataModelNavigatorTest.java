package com.telsaria.studio.ui.ed;

import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.telsaria.studio.ui.common.TextDiffWindow;
import com.telsaria.studio.ui.enumd.EnumDesignPage;
import com.telsaria.studio.ui.license.InvalidLicenseWindow;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Tree;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.vaadin.hene.popupbutton.PopupButton;

import static com.telsaria.studio.ui.app.StudioSessionFixture.click;
import static com.telsaria.studio.ui.app.StudioSessionFixture.find;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Jobs 24, 26 and 57 from the Data model navigator of the open project: its "New" popup and its tree
 * with the Edit button.
 */
class DataModelNavigatorTest {

    @TempDir
    Path dir;
    StudioSessionFixture studio;
    DataModelNavigatorContent navigator;

    @BeforeEach
    void openProject() throws Exception {
        studio = new StudioSessionFixture(dir);
        navigator = studio.ui(() -> studio.find(DataModelNavigatorContent.class, c -> true));
        PopupButton newButton = studio.ui(() -> find(navigator, PopupButton.class, b -> "new".equals(b.getCaption())));
        studio.await(newButton::isEnabled);
    }

    @AfterEach
    void close() throws Exception {
        studio.close();
    }

    @Test
    void newEntityIsRefusedWithoutSubscription() {
        studio.ui(() -> {
            click(navigator, "new");
            studio.button("DataModelNavigatorContent.newEntity").click();
        });
        assertNotNull(studio.ui(() -> studio.find(InvalidLicenseWindow.class, w -> true)),
                "no entity may be added without a subscription (free limit 0)");
        assertNull(studio.page());
    }

    @Test
    void enumDesignerWritesRenamedValueToSource() {
        studio.ui(() -> {
            Tree tree = find(navigator, Tree.class, t -> true);
            tree.setValue(tree.getItemIds().stream().filter(i -> "Grade".equals(String.valueOf(i))).findFirst().get());
            click(navigator, "edit");
        });
        assertTrue(studio.page() instanceof EnumDesignPage);
        studio.ui(() -> {
            find(studio.page().getPageLayout(), TextField.class, f -> "GOLD".equals(f.getValue())).setValue("PLATINUM");
            click(studio.page().getPageLayout(), "Ctrl+Enter");
        });
        String source = studio.read("modules/global/src/com/company/sales/entity/Grade.java");
        assertTrue(source.contains("PLATINUM(10)"), source);
        assertFalse(source.contains("GOLD"), source);
        assertNull(studio.page(), "OK closes the page");
    }

    @Test
    void enumDesignerShowsTheUnsavedChangeAsDiff() {
        studio.ui(() -> {
            Tree tree = find(navigator, Tree.class, t -> true);
            tree.setValue(tree.getItemIds().stream().filter(i -> "Grade".equals(String.valueOf(i))).findFirst().get());
            click(navigator, "edit");
            find(studio.page().getPageLayout(), TextField.class, f -> "SILVER".equals(f.getValue())).setValue("BRONZE");
            click(studio.page().getPageLayout(), "showDiff");
        });
        assertNotNull(studio.ui(() -> studio.find(TextDiffWindow.class, w -> true)));
        assertTrue(studio.read("modules/global/src/com/company/sales/entity/Grade.java").contains("SILVER"),
                "the diff writes nothing");
    }
}
