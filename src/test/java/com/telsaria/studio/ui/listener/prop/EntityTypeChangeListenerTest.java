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
 * The entity listener designer (Middleware navigator, New > entity listener): the project's entity
 * chosen as type is listed for the listener; changing the type then asks first, and Cancel puts the
 * chosen type back.
 */
class EntityTypeChangeListenerTest {

    static final String PKG = "modules/global/src/com/company/sales/";

    @TempDir
    Path dir;

    @Test
    void changingTheTypeOfAListenerWithEntitiesAsksAndCancelRestores() throws Exception {
        try (StudioSessionFixture studio = PlatformArtifacts.openPlatformProject(dir, s -> {
            s.write(PKG + "entity/Order.java", "package com.company.sales.entity;\n\n"
                    + "import javax.persistence.Entity;\nimport javax.persistence.Table;\n"
                    + "import com.telsaria.cuba.core.entity.StandardEntity;\n\n"
                    + "@Table(name = \"SALES_ORDER\")\n@Entity(name = \"sales$Order\")\n"
                    + "public class Order extends StandardEntity {\n}\n");
            s.write(PKG + "persistence.xml", s.read(PKG + "persistence.xml").replace("</persistence-unit>",
                    "    <class>com.company.sales.entity.Order</class>\n    </persistence-unit>"));
        })) {
            ComboBox type = studio.ui(() -> {
                click(studio.find(MiddlewareNavigatorContent.class, c -> true), "new");
                studio.button("MiddlewareNavigatorContent.newEntityListener").click();
                return find(studio.page().getPageLayout(), ComboBox.class, c -> c.getItemIds().stream()
                        .anyMatch(i -> String.valueOf(i).contains("sales$Order")));
            });
            assertNotNull(type, "the project's entity is offered as type");
            Object order = studio.ui(() -> type.getItemIds().stream().filter(i -> String.valueOf(i).contains("sales$Order")).findFirst().get());
            Object user = studio.ui(() -> type.getItemIds().stream().filter(i -> String.valueOf(i).contains("sec$User")).findFirst().get());
            studio.ui(() -> type.setValue(order));
            assertNull(studio.ui(() -> studio.find(OptionsDialog.class, d -> true)), "the first type is taken without asking");

            studio.ui(() -> type.setValue(user));
            OptionsDialog dialog = studio.ui(() -> studio.find(OptionsDialog.class, d -> true));
            assertNotNull(dialog, "changing the type of a listener with entities asks first");
            studio.ui(() -> click(dialog, "cancel"));
            assertEquals(order, studio.ui(() -> type.getValue()), "Cancel puts the chosen type back");
        }
    }
}
