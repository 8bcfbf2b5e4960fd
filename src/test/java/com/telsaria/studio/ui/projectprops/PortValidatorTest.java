package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.telsaria.studio.ui.pm.ProjectNavigatorContent;
import com.telsaria.studio.ui.pm.ProjectPropertiesPage;
import com.vaadin.ui.TextField;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telsaria.studio.ui.app.StudioSessionFixture.click;
import static com.telsaria.studio.ui.app.StudioSessionFixture.find;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The project properties' Tomcat port (Project properties navigator, Edit): a port from 1 to 65533
 * is taken, others and non-numbers are refused with the invalid-port message.
 */
class PortValidatorTest {

    @TempDir
    Path dir;

    @Test
    void tomcatPortOutOfRangeIsRefused() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir)) {
            ProjectNavigatorContent navigator = studio.ui(() -> studio.find(ProjectNavigatorContent.class, c -> true));
            studio.await(() -> {
                click(navigator, "edit");
                return studio.page() instanceof ProjectPropertiesPage;
            });
            TextField port = studio.ui(() -> find(studio.page().getPageLayout(), TextField.class,
                    f -> "AdvancedProjectPropertiesPanel.tomcatPort".equals(f.getCaption())));
            assertNotNull(port);
            studio.ui(() -> port.setValue("8080"));
            assertTrue(studio.ui(() -> port.isValid()));
            studio.ui(() -> port.setValue("65534"));
            assertFalse(studio.ui(() -> port.isValid()));
            studio.ui(() -> port.setValue("http"));
            assertFalse(studio.ui(() -> port.isValid()));
            String message = studio.ui(() -> {
                try {
                    port.validate();
                    return null;
                } catch (com.vaadin.data.Validator.InvalidValueException e) {
                    return e.getMessage();
                }
            });
            assertEquals("AdvancedProjectPropertiesPanel.invalidPort", message);
        }
    }
}
