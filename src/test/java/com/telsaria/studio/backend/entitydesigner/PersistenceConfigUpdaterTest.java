/*
 * Opens an unchanged platform project and checks that it has no Order entity. It then writes an
 * Order entity class into the global module's sources and lists that class in persistence.xml. The
 * test waits for Order to join the project's entities. PKG is the package folder shared by both
 * files.
 */
package com.telsaria.studio.backend.entitydesigner;

import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.PlatformArtifacts;
import com.telsaria.studio.ui.app.StudioSessionFixture;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * The persistence file of a project on the platform changed outside the studio is read again: an
 * entity class listed there joins the project's entities.
 */
class PersistenceConfigUpdaterTest {

    static final String PKG = "modules/global/src/com/company/sales/";

    @TempDir
    Path dir;

    @Test
    void persistenceFileChangedOutsideIsRead() throws Exception {
        try (StudioSessionFixture studio = PlatformArtifacts.openPlatformProject(dir, s -> { })) {
            Project project = studio.ui(() -> studio.app.getBean(Project.class));
            assertFalse(studio.ui(() -> entity(project, "Order")));
            // The class file is written before persistence.xml names it, so the source exists when
            // the changed list is read.
            studio.write(PKG + "entity/Order.java", "package com.company.sales.entity;\n\n"
                    + "import javax.persistence.Entity;\nimport javax.persistence.Table;\n"
                    + "import com.telsaria.cuba.core.entity.StandardEntity;\n\n"
                    + "@Table(name = \"SALES_ORDER\")\n@Entity(name = \"sales$Order\")\n"
                    + "public class Order extends StandardEntity {\n}\n");
            // The class entry is inserted just before the closing persistence-unit tag of the
            // existing file.
            studio.write(PKG + "persistence.xml", studio.read(PKG + "persistence.xml").replace("</persistence-unit>",
                    "    <class>com.company.sales.entity.Order</class>\n    </persistence-unit>"));
            studio.await(() -> entity(project, "Order"));
        }
    }

    private static boolean entity(Project project, String className) {
        // Matches by simple class name only.
        return project.getEntities().stream().anyMatch(e -> className.equals(e.getClassName()));
    }
}
