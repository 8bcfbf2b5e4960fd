/*
 * Checks which entities DomainModelBuilder.produce returns, keyed by entity name, for a project
 * with one own base project and one entity loaded from source. The base project holds four
 * entities: one with a null store, one with an empty store, one in the store "reports" and one
 * with no name. The assertions show that the loaded project entity replaces the base entity of the
 * same name.
 */
package com.telsaria.studio.ui.common.autocomplete.jpql;

import com.telsaria.studio.backend.StudioTestProject;
import com.telsaria.studio.backend.ed.EntityLoaderTest;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.base.BaseEntity;
import com.telsaria.studio.common.model.base.BaseProject;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** The entities a query may name: those of the base projects in the project's stores, then the project's own. */
class DomainModelBuilderTest {

    /**
     * Builds a base entity of the "cuba" base project; the test passes both null and "" as the
     * store, and both entities are kept.
     */
    private static BaseEntity baseEntity(String name, String dataStore) {
        BaseEntity entity = new BaseEntity("cuba", "cuba");
        entity.setName(name);
        entity.setDataStoreName(dataStore);
        return entity;
    }

    @Test
    void projectEntitiesReplaceBaseOnesAndOtherStoresAreLeftOut(@TempDir Path dir) throws Exception {
        StudioTestProject p = new StudioTestProject(dir);
        BaseProject cuba = BaseProject.newBuilder().setName("cuba").setArtifactGroup("com.telsaria.cuba").build();
        cuba.getAllEntities().add(baseEntity("sec$User", null));
        cuba.getAllEntities().add(baseEntity("demo$Customer", ""));
        cuba.getAllEntities().add(baseEntity("rep$Report", "reports"));
        cuba.getAllEntities().add(baseEntity(null, null));
        p.project.addOwnBaseProject(cuba);
        Entity customer = EntityLoaderTest.load(p, EntityLoaderTest.CUSTOMER);

        Map<String, Entity> model = new DomainModelBuilder(p.project).produce();

        // a store other than the project's is left out, and so is an unnamed entity
        assertEquals(Set.of("sec$User", "demo$Customer"), model.keySet());
        // assertSame proves the value for demo$Customer is the loaded project entity, not the base
        // entity that has the same name.
        assertSame(customer, model.get("demo$Customer"));
        assertInstanceOf(BaseEntity.class, model.get("sec$User"));
    }
}
