package com.telsaria.studio.ui.listener.prop;

import com.telsaria.studio.ui.app.OptionsDialog;
import com.telsaria.studio.ui.app.PlatformArtifacts;
import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.telsaria.studio.ui.serviced.MiddlewareNavigatorContent;
import com.vaadin.ui.ComboBox;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telsaria.studio.ui.app.StudioSessionFixture.click;
import static com.telsaria.studio.ui.app.StudioSessionFixture.find;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The entity listener designer (Middleware navigator, New > entity listener): the platform's entity is
 * offered as type and taken without asking, and, being a base project's entity, is not added to the
 * entities the listener is used for. (A project entity, which the other branch needs, is refused by the
 * licence check without a subscription.)
 */
class EntityTypeChangeListenerTest {

    @TempDir
    Path dir;

    @Test
    void thePlatformEntityIsTakenAsTypeWithoutBeingUsedFor() throws Exception {
        try (StudioSessionFixture studio = PlatformArtifacts.openPlatformProject(dir, s -> { })) {
            ComboBox type = studio.ui(() -> {
                click(studio.find(MiddlewareNavigatorContent.class, c -> true), "new");
                studio.button("MiddlewareNavigatorContent.newEntityListener").click();
                return find(studio.page().getPageLayout(), ComboBox.class, c -> c.getItemIds().stream()
                        .anyMatch(i -> String.valueOf(i).contains("sec$User")));
            });
            assertNotNull(type, "the platform's entity is offered as type");
            EntityListenerPropertiesPanel panel = studio.ui(() ->
                    find(studio.page().getPageLayout(), EntityListenerPropertiesPanel.class, p -> true));
            Object user = studio.ui(() -> type.getItemIds().stream().filter(i -> String.valueOf(i).contains("sec$User")).findFirst().get());
            studio.ui(() -> type.setValue(user));
            assertNull(studio.ui(() -> studio.find(OptionsDialog.class, d -> true)), "the type is taken without asking");
            assertEquals(user, studio.ui(() -> panel.prevEntityType));
            assertEquals(0, studio.ui(() -> panel.beans.size()), "a base project's entity is not used for");
        }
    }
}
