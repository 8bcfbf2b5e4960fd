/*
 * Sets up a project whose global views file declares user-view for the platform User entity and
 * whose web module registers an extra, empty web-views.xml. It then opens that view in the
 * designer through the data model navigator's Edit. It switches the designer's views-file box to
 * the web file, expects a dialog, answers Cancel, and checks that the box shows the view's own
 * file again.
 */
package com.telsaria.studio.ui.viewdesign;

import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ViewConfig;
import com.telsaria.studio.ui.app.OptionsDialog;
import com.telsaria.studio.ui.app.PlatformArtifacts;
import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.telsaria.studio.ui.ed.DataModelNavigatorContent;
import com.telsaria.studio.ui.ed.view.ViewDesignPage;
import com.vaadin.ui.ComboBox;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telsaria.studio.ui.app.StudioSessionFixture.click;
import static com.telsaria.studio.ui.app.StudioSessionFixture.find;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The view designer of an existing view (Data model navigator, Edit): moving the view to the views
 * file of another module than global asks first, and Cancel puts the view's own file back.
 */
class ViewConfigChangeListenerTest {

    /**
     * Source folders of the global and web modules, relative to the project folder; file names are
     * appended to them below.
     */
    static final String GLOBAL = "modules/global/src/com/company/sales/";
    static final String WEB = "modules/web/src/com/company/sales/";

    @TempDir
    Path dir;

    @Test
    void movingTheViewToAnotherModuleAsksAndCancelRestores() throws Exception {
        try (StudioSessionFixture studio = PlatformArtifacts.openPlatformProject(dir, s -> {
            // Replaces the global views file, so that it holds only user-view, which extends
            // _local on the User entity.
            s.write(GLOBAL + "views.xml", "<views xmlns=\"http://schemas.telsaria.com/cuba/view.xsd\">\n"
                    + "    <view class=\"com.telsaria.cuba.security.entity.User\" extends=\"_local\" name=\"user-view\"/>\n</views>\n");
            // Appends to the web module's existing properties, keeping what the project already
            // has there; the added cuba.viewsConfig entry registers web-views.xml, which the test
            // then expects among the offered files.
            s.write(WEB + "web-app.properties", s.read(WEB + "web-app.properties")
                    + "cuba.viewsConfig = +com/company/sales/web-views.xml\n");
            // An empty views file, so that the file the web properties name exists.
            s.write(WEB + "web-views.xml", "<views xmlns=\"http://schemas.telsaria.com/cuba/view.xsd\">\n</views>\n");
        })) {
            DataModelNavigatorContent navigator = studio.ui(() -> studio.find(DataModelNavigatorContent.class, c -> true));
            Project project = studio.ui(() -> studio.app.getBean(Project.class));
            // Polls until the project's views include user-view; selecting it earlier would make
            // findFirst().get() throw.
            studio.await(() -> studio.ui(() -> project.getViews(true).stream().anyMatch(v -> "user-view".equals(v.getName()))));

            ComboBox configs = studio.ui(() -> {
                navigator.selectView(project.getViews(true).stream().filter(v -> "user-view".equals(v.getName())).findFirst().get());
                click(navigator, "edit");
                // The views-file box is told apart from the page's other combo boxes by having a
                // ViewConfig as its value.
                return find(studio.page().getPageLayout(), ComboBox.class, c -> c.getValue() instanceof ViewConfig);
            });
            assertTrue(studio.page() instanceof ViewDesignPage);
            // The box's value before the change, compared with its value after Cancel.
            Object own = studio.ui(() -> configs.getValue());
            // Items are matched by their text containing web-views; orElse(null) lets the next
            // assertion fail with the list of offered items rather than throw.
            Object web = studio.ui(() -> configs.getItemIds().stream()
                    .filter(i -> String.valueOf(i).contains("web-views")).findFirst().orElse(null));
            assertNotNull(web, "the web module's views file is offered: " + studio.ui(() -> configs.getItemIds()));

            // Changing the value is what raises the dialog; the box is read again only after the
            // dialog has been cancelled.
            studio.ui(() -> configs.setValue(web));
            OptionsDialog dialog = studio.ui(() -> studio.find(OptionsDialog.class, d -> true));
            assertNotNull(dialog, "moving the view to another module asks first");
            studio.ui(() -> click(dialog, "cancel"));
            assertEquals(own, studio.ui(() -> configs.getValue()), "Cancel puts the view's own file back");
        }
    }
}
