package com.telsaria.studio.ui.entity.constraint;

import com.telsaria.studio.common.model.Index;
import com.telsaria.studio.ui.app.PlatformArtifacts;
import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.telsaria.studio.ui.ed.DataModelNavigatorContent;
import com.telsaria.studio.ui.ed.EntityDesignPage;
import com.telsaria.studio.ui.ed.unique.EntityIndexesPanel;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.Table;
import com.vaadin.ui.Tree;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telsaria.studio.ui.app.StudioSessionFixture.click;
import static com.telsaria.studio.ui.app.StudioSessionFixture.find;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The entity designer of a project entity, opened from the data model tree: on its indexes tab a
 * newly added index is selected, a column moved into its list becomes its attribute, and the delete
 * button takes it away again (one project opening for both: its own entity is what the licence check
 * refuses, so each opening races that check).
 */
class RemoveConstraintListenerTest {

    static final String PKG = "modules/global/src/com/company/sales/";

    @TempDir
    Path dir;

    @Test
    void deleteTakesTheSelectedIndexAway() throws Exception {
        try (StudioSessionFixture studio = PlatformArtifacts.openPlatformProject(dir, s -> {
            s.write(PKG + "entity/Order.java", "package com.company.sales.entity;\n\n"
                    + "import javax.persistence.Entity;\nimport javax.persistence.Table;\n"
                    + "import com.telsaria.cuba.core.entity.StandardEntity;\n\n"
                    + "@Table(name = \"SALES_ORDER\")\n@Entity(name = \"sales$Order\")\n"
                    + "public class Order extends StandardEntity {\n}\n");
            s.write(PKG + "persistence.xml", s.read(PKG + "persistence.xml").replace("</persistence-unit>",
                    "    <class>com.company.sales.entity.Order</class>\n    </persistence-unit>"));
        })) {
            DataModelNavigatorContent navigator = studio.ui(() -> studio.find(DataModelNavigatorContent.class, c -> true));
            Tree tree = studio.ui(() -> find(navigator, Tree.class, t -> true));
            studio.await(() -> tree.getItemIds().stream().anyMatch(i -> "Order".equals(String.valueOf(i))));
            studio.ui(() -> {
                Object order = tree.getItemIds().stream().filter(i -> "Order".equals(String.valueOf(i))).findFirst().get();
                navigator.openEntityDesigner(false, order);
                assertTrue(studio.page() instanceof EntityDesignPage, "the entity designer is open: " + studio.page());
                EntityIndexesPanel indexes = find(studio.page().getPageLayout(), EntityIndexesPanel.class, p -> true);
                find(studio.page().getPageLayout(), TabSheet.class, s -> s.getTab(indexes) != null).setSelectedTab(indexes);
                click(indexes, "EntityIndexesPanel.addIndex");
                assertEquals(1, indexes.indexesTable.size());
                assertTrue(indexes.deleteButton.isEnabled(), "the new index is selected");

                // a column moved into the new index's list becomes its attribute (IndexAttributesBuilder)
                Table available = find(indexes.nameAttributes, Table.class, t -> true);
                Object column = available.getItemIds().iterator().next();
                available.setValue(Collections.singleton(column));
                find(indexes.nameAttributes, Button.class, b -> b.getIcon() == FontAwesome.ARROW_RIGHT).click();
                Index index = (Index) indexes.indexesTable.getValue();
                assertEquals(Collections.singletonList(column), new ArrayList<>(index.getAttributes()));

                indexes.deleteButton.click();
                assertEquals(0, indexes.indexesTable.size(), "the index is gone");
                assertFalse(indexes.deleteButton.isEnabled());
            });
        }
    }
}
