package com.telsaria.studio.intellij.ui.modelgeneration.selecttables;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telsaria.studio.backend.model.MappingEntity;

import java.util.List;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/**
 * The tables page of the model generation wizard: unticking a table unticks the tables it refers to and the tables
 * those refer to, also when some referred table is not offered on the page (mapped already, or filtered out);
 * ticking a table ticks the rows that list it, and the rows that list those in turn.
 */
@Tag("ide")
class MappingTablesModelTest {

    private static MappingEntityTableView row(String table, String... dependentTables) {
        MappingEntity entity = new MappingEntity();
        entity.setTable(table);
        entity.getDependentTables().addAll(List.of(dependentTables));
        MappingEntityTableView view = new MappingEntityTableView(entity);
        view.setSelected(true);
        return view;
    }

    @Test
    void untickingATableSkipsReferredTablesThatAreNotOffered() {
        MappingEntityTableView order = row("DEMO_ORDER", "DEMO_CUSTOMER");
        MappingEntityTableView customer = row("DEMO_CUSTOMER", "DEMO_REGION", "SYS_FILE");
        MappingEntityTableView region = row("DEMO_REGION");
        MappingEntityTableView invoice = row("DEMO_INVOICE", "SEC_USER");
        MappingTablesModel model = new MappingTablesModel();
        model.setData(List.of(order, customer, region, invoice));

        // the customer it refers to refers to a table that is not offered
        model.refreshDependencies(0, false);
        assertFalse(customer.isSelected());
        assertFalse(region.isSelected());

        // the invoice refers only to a table that is not offered
        assertDoesNotThrow(() -> model.refreshDependencies(3, false));
    }

    @Test
    void tickingATableTicksTheRowsThatListItInTurnButNotTheirSiblings() {
        MappingEntityTableView customer = row("DEMO_CUSTOMER", "DEMO_ORDER", "DEMO_INVOICE");
        MappingEntityTableView region = row("DEMO_REGION", "DEMO_CUSTOMER");
        MappingEntityTableView order = row("DEMO_ORDER");
        MappingEntityTableView currency = row("DEMO_CURRENCY", "DEMO_INVOICE");
        MappingTablesModel model = new MappingTablesModel();
        model.setData(List.of(customer, region, order, currency));
        model.setSelectedAll(false);

        // the customer lists the order, the region lists the customer; the currency only lists
        // the invoice, which the customer lists too
        model.refreshDependencies(2, true);
        assertTrue(customer.isSelected(), "the row that lists the ticked table");
        assertTrue(region.isSelected(), "the row that lists that row");
        assertFalse(currency.isSelected(), "a row that lists a table beside the ticked one");
    }
}
