/*
 * Creates an enum through the Data model navigator's "New" popup and checks that saving writes its
 * Java source and adds it to the navigator tree. Setup opens a fixture project and waits until the
 * popup button is enabled before any test clicks it.
 */
package com.telsaria.studio.ui.ed;

import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.telsaria.studio.ui.enumd.EnumDesignPage;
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
 * Jobs of the Data model navigator's "New" popup and actions that start from the studio's templates
 * (modules/backend/templates): 26 new enum.
 */
class DataModelNewItemsTest {

    /**
     * A fresh temporary directory for each test's project.
     */
    @TempDir
    Path dir;
    StudioSessionFixture studio;
    DataModelNavigatorContent navigator;

    @BeforeEach
    void openProject() throws Exception {
        studio = new StudioSessionFixture(dir);
        navigator = studio.ui(() -> studio.find(DataModelNavigatorContent.class, c -> true));
        PopupButton newButton = studio.ui(() -> find(navigator, PopupButton.class, b -> "new".equals(b.getCaption())));
        // Tests click "new" at once, so setup waits until the button is enabled.
        studio.await(newButton::isEnabled);
    }

    @AfterEach
    void close() throws Exception {
        studio.close();
    }

    @Test
    void newEnumIsWrittenFromTheTemplate() throws Exception {
        studio.ui(() -> {
            click(navigator, "new");
            // The popup is opened first so that its newEnum button can be found.
            studio.button("DataModelNavigatorContent.newEnum").click();
        });
        assertTrue(studio.page() instanceof EnumDesignPage);
        studio.ui(() -> {
            // The name field is found by its default value NewEnum; renaming it to Status also
            // fixes the file name Status.java read below.
            find(studio.page().getPageLayout(), TextField.class, f -> "NewEnum".equals(f.getValue())).setValue("Status");
            click(studio.page().getPageLayout(), "Ctrl+Enter");
        });
        String source = studio.read("modules/global/src/com/company/sales/entity/Status.java");
        // These checks cover the package line, the enum declaration with its Integer id type, and
        // the fromId lookup.
        assertTrue(source.contains("package com.company.sales.entity;"), source);
        assertTrue(source.contains("public enum Status implements EnumClass<Integer>"), source);
        assertTrue(source.contains("public static Status fromId(Integer id)"), source);
        // The tree update is awaited rather than asserted at once, so the test polls until a
        // Status item appears.
        studio.await(() -> find(navigator, Tree.class, t -> true).getItemIds().stream()
                .anyMatch(i -> "Status".equals(String.valueOf(i))));
    }
}
