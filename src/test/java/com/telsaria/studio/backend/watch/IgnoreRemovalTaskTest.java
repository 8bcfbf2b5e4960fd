/*
 * Creates an enum called Status through the studio's UI, which writes its source to disk, then
 * edits that source outside the studio and waits until the project model shows the added constant.
 * The order matters: the model must hold the enum first, and a pause must pass so the outside edit
 * comes after the span in which the studio's own write is ignored.
 */
package com.telsaria.studio.backend.watch;

import com.telsaria.studio.common.model.Enum;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.telsaria.studio.ui.ed.DataModelNavigatorContent;
import com.telsaria.studio.ui.enumd.EnumDesignPage;
import com.vaadin.ui.TextField;
import org.vaadin.hene.popupbutton.PopupButton;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telsaria.studio.ui.app.StudioSessionFixture.click;
import static com.telsaria.studio.ui.app.StudioSessionFixture.find;
import static org.junit.jupiter.api.Assertions.*;

/**
 * A source the studio has just written (a new enum from the data model's New) is ignored by the
 * file watch only for a short while: a later change made outside the studio is read into the model.
 */
class IgnoreRemovalTaskTest {

    @TempDir
    Path dir;

    @Test
    void laterOutsideChangeOfAWrittenFileIsRead() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir)) {
            DataModelNavigatorContent navigator = studio.ui(() -> studio.find(DataModelNavigatorContent.class, c -> true));
            // Waits until the new popup button is enabled before any click is made on it.
            studio.await(() -> studio.ui(() -> find(navigator, PopupButton.class,
                    b -> "new".equals(b.getCaption())).isEnabled()));
            studio.ui(() -> {
                click(navigator, "new");
                studio.button("DataModelNavigatorContent.newEnum").click();
                assertTrue(studio.page() instanceof EnumDesignPage);
                // The design page fills the name field with NewEnum, and renaming it to Status
                // gives the class whose file is read below.
                find(studio.page().getPageLayout(), TextField.class, f -> "NewEnum".equals(f.getValue())).setValue("Status");
                click(studio.page().getPageLayout(), "Ctrl+Enter");
            });
            String file = "modules/global/src/com/company/sales/entity/Status.java";
            String source = studio.read(file);
            Project project = studio.ui(() -> studio.app.getBean(Project.class));
            studio.await(() -> project.getEnum("com.company.sales.entity.Status") != null);
            // Waits past the short span in which changes to a file the studio has just written are
            // ignored; otherwise the edit below could be dropped and the await would time out.
            Thread.sleep(1500);

            // Inserts CLOSED(30) as the first constant right after the enum's opening brace, where
            // $1 keeps the matched header and its whitespace.
            studio.write(file, source.replaceFirst("(public enum Status implements EnumClass<Integer> \\{\\s*)",
                    "$1\n    CLOSED(30),\n"));
            // The watcher reads the change asynchronously, so the model is polled rather than
            // checked once.
            studio.await(() -> {
                Enum status = project.getEnum("com.company.sales.entity.Status");
                return status != null && status.getValues().stream().anyMatch(v -> "CLOSED".equals(v.getName()));
            });
        }
    }
}
