/*
 * Tests of the screen designer. Most tests open customer-browse.xml in a fresh session through
 * openCustomerBrowse, then build layouts by passing the session's DragAndDropService the variables
 * a browser drop sends, and check the hierarchy, the grid cells, the split panel or the saved XML.
 * The last few tests build designer classes such as PopupView, GridLayout, RootComponent and
 * SizeUnitField without a session and check each one alone. Session tests open the fixture with
 * try-with-resources, so it is closed even when an assertion fails.
 */
package com.telsaria.studio.ui.sd;

import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.ui.app.OptionsDialog;
import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.telsaria.studio.ui.sd.layout.ComponentHierarchy;
import com.telsaria.studio.ui.sd.layout.ComponentModelMapper;
import com.telsaria.studio.ui.sd.layout.ComponentPaletteContent;
import com.telsaria.studio.ui.sd.layout.RootComponent;
import com.telsaria.studio.ui.sd.layout.ScreenLayoutDesigner;
import com.telsaria.studio.ui.sd.layout.TabularPropertiesEditor;
import com.telsaria.studio.ui.sd.layout.components.ComponentIcon;
import com.telsaria.studio.ui.sd.layout.components.LayoutPlaceHolder;
import com.telsaria.studio.ui.sd.layout.components.SizeUnitField;
import com.telsaria.studio.ui.sd.layout.dd.criterions.ItemSourceIsWysiwyg;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridLayout;
import com.telsaria.studio.ui.sd.layout.gui.impl.Label;
import com.telsaria.studio.ui.sd.layout.gui.impl.PopupView;
import com.telsaria.studio.ui.sd.layout.gui.impl.Table;
import com.telsaria.studio.ui.sd.layout.gui.impl.VerticalSplitPanel;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.resources.IconImageResource;
import com.vaadin.event.TransferableImpl;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.server.DragAndDropService;
import com.vaadin.shared.ui.dd.DragEventType;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Tree;

import java.nio.file.Path;
import java.util.Map;

import fi.jasoft.dragdroplayouts.DDVerticalLayout;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

import static com.telsaria.studio.ui.app.StudioSessionFixture.click;
import static com.telsaria.studio.ui.app.StudioSessionFixture.find;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Jobs 36 and 37: an existing screen opened from the Generic UI navigator (tree item, Edit); its
 * Layout tab shows the screen's components, and a changed property is written back by OK.
 */
class ScreenDesignerTest {

    /**
     * Each test gets its own temporary directory for the fixture's project.
     */
    @TempDir
    Path dir;

    @Test
    void existingScreenShowsItsLayoutAndSavesChangedCaption() throws Exception {
        // try-with-resources closes the session whether the assertions pass or fail.
        try (StudioSessionFixture studio = new StudioSessionFixture(dir)) {
            openCustomerBrowse(studio);
            studio.ui(() -> {
                ComponentHierarchy hierarchy = find(studio.page().getPageLayout(), ComponentHierarchy.class, h -> true);
                // The hierarchy items are the designer's component objects, so the screen's table
                // shows up as an instance of the designer's Table class.
                assertTrue(hierarchy.getItemIds().stream().anyMatch(c -> c instanceof Table),
                        "the layout shows the screen's table: " + hierarchy.getItemIds());

                // The caption field is found by its current value; setting literal text replaces
                // the message reference.
                find(studio.page().getPageLayout(), TextField.class, f -> "msg://browseCaption".equals(f.getValue()))
                        .setValue("All customers");
                click(studio.page().getPageLayout(), "Ctrl+Enter");
            });
            String xml = studio.read("modules/web/src/com/company/sales/web/customer/customer-browse.xml");
            assertTrue(xml.contains("caption=\"All customers\""), xml);
            // Besides the new caption, the rewritten file must still hold the table and its id.
            assertTrue(xml.contains("<table") && xml.contains("id=\"customersTable\""), xml);
        }
    }

    /**
     * A Label dragged from the palette and dropped below the hierarchy's nodes. The widgetset holds the
     * palette's client half, and the drop reaches the server as the browser sends it.
     */
    @Test
    void labelDroppedFromPaletteOnHierarchyIsSaved() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir)) {
            // Unless the compiled widgetset maps DDVerticalLayout, a browser could not send the
            // palette's drags; the test checks this before it simulates one.
            assertTrue(StudioSessionFixture.compiledWidgetset(studio.server).contains(DDVerticalLayout.class.getName()),
                    "the widgetset maps the palette's DDVerticalLayout to its connector");

            openCustomerBrowse(studio);
            studio.ui(() -> {
                click(studio.page().getPageLayout(), "ComponentPalette.components"); // unfolds the group
                ComponentHierarchy hierarchy = find(studio.page().getPageLayout(), ComponentHierarchy.class, h -> true);
                ComponentIcon label = find(studio.page().getPageLayout(), ComponentIcon.class,
                        i -> i.getComponentClass() == Label.class);
                // the palette's client half names its layout as the drag source and the dragged icon as "component"
                studio.app.getSession().getDragAndDropService().changeVariables(null, Map.of(
                        "dhowner", hierarchy, "component", (ComponentPaletteContent) label.getParent(),
                        "visitId", 1, "type", DragEventType.DROP.ordinal(),
                        "evt", Map.of("detail", "MIDDLE"), "tra", Map.of("component", label)));
                // The drop must be applied at once: the hierarchy already lists a Label before the
                // save.
                assertTrue(hierarchy.getItemIds().stream().anyMatch(c -> c instanceof Label), "" + hierarchy.getItemIds());
                // Ctrl+Enter saves, so the label reaches the XML checked below.
                click(studio.page().getPageLayout(), "Ctrl+Enter");
            });
            String xml = studio.read("modules/web/src/com/company/sales/web/customer/customer-browse.xml");
            assertTrue(xml.contains("<label"), xml);
        }
    }

    /** A component dropped on the centre of an occupied grid cell is refused, and stays in its own layout. */
    @Test
    void componentDroppedOnOccupiedGridCellStaysInItsLayout() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir)) {
            openCustomerBrowse(studio);
            studio.ui(() -> {
                // Both palette groups are unfolded so that the GridLayout and the Label icons can
                // be found.
                click(studio.page().getPageLayout(), "ComponentPalette.containers"); // unfolds the groups
                click(studio.page().getPageLayout(), "ComponentPalette.components");
                ComponentHierarchy hierarchy = find(studio.page().getPageLayout(), ComponentHierarchy.class, h -> true);
                ComponentIcon gridIcon = find(studio.page().getPageLayout(), ComponentIcon.class,
                        i -> i.getComponentClass() == GridLayout.class);
                ComponentIcon labelIcon = find(studio.page().getPageLayout(), ComponentIcon.class,
                        i -> i.getComponentClass() == Label.class);
                // Every drop below goes through this service, and each gets its own visitId: 1, 2
                // and 3.
                DragAndDropService dnd = studio.app.getSession().getDragAndDropService();
                // The grid icon is dropped on the hierarchy with detail MIDDLE; its owner is the
                // hierarchy and its source is the palette layout holding the icon.
                dnd.changeVariables(null, Map.of("dhowner", hierarchy, "component", gridIcon.getParent(), "visitId", 1,
                        "type", DragEventType.DROP.ordinal(), "evt", Map.of("detail", "MIDDLE"), "tra", Map.of("component", gridIcon)));
                // The new grid is taken from the hierarchy items, since the drop creates it.
                GridLayout grid = (GridLayout) hierarchy.getItemIds().stream().filter(GridLayout.class::isInstance).findFirst().get();
                // Details of the centre of cell column 0, row 0, over a filled cell; the same map
                // serves the label drop and the table move.
                Map<String, Object> firstCellCentre = Map.of("row", 0, "column", 0, "verticalLocation", "MIDDLE",
                        "horizontalLocation", "CENTER", "overEmpty", false);
                // Here the grid itself owns the drop, so the details name a cell instead of a
                // hierarchy position.
                dnd.changeVariables(null, Map.of("dhowner", grid, "component", labelIcon.getParent(), "visitId", 2,
                        "type", DragEventType.DROP.ordinal(), "evt", firstCellCentre, "tra", Map.of("component", labelIcon)));
                assertTrue(grid.getComponent(0, 0) instanceof Label, "the label fills the first cell");

                // The screen's own table, with its parent captured before the move so it can be
                // compared afterwards.
                Table table = (Table) hierarchy.getItemIds().stream().filter(Table.class::isInstance).findFirst().get();
                HasComponents layout = table.getParent();
                // The table is moved onto the same cell centre, now taken by the label; its source
                // is its current layout.
                dnd.changeVariables(null, Map.of("dhowner", grid, "component", layout, "visitId", 3,
                        "type", DragEventType.DROP.ordinal(), "evt", firstCellCentre, "tra", Map.of("component", table)));
                // assertSame requires the very same parent object, so even a remove followed by a
                // re-add elsewhere would fail.
                assertSame(layout, table.getParent(), "the refused table stays in its layout");
            });
        }
    }

    /** A label widened to two cells of a grid and deleted in the hierarchy leaves a placeholder in both cells. */
    @Test
    void deletedSpanningComponentLeavesPlaceholdersInAllItsCells() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir)) {
            openCustomerBrowse(studio);
            studio.ui(() -> {
                click(studio.page().getPageLayout(), "ComponentPalette.containers"); // unfolds the groups
                click(studio.page().getPageLayout(), "ComponentPalette.components");
                ComponentHierarchy hierarchy = find(studio.page().getPageLayout(), ComponentHierarchy.class, h -> true);
                ComponentIcon gridIcon = find(studio.page().getPageLayout(), ComponentIcon.class,
                        i -> i.getComponentClass() == GridLayout.class);
                ComponentIcon labelIcon = find(studio.page().getPageLayout(), ComponentIcon.class,
                        i -> i.getComponentClass() == Label.class);
                DragAndDropService dnd = studio.app.getSession().getDragAndDropService();
                // The grid is dropped first, and the label goes into its cell (0, 0) next.
                dnd.changeVariables(null, Map.of("dhowner", hierarchy, "component", gridIcon.getParent(), "visitId", 1,
                        "type", DragEventType.DROP.ordinal(), "evt", Map.of("detail", "MIDDLE"), "tra", Map.of("component", gridIcon)));
                GridLayout grid = (GridLayout) hierarchy.getItemIds().stream().filter(GridLayout.class::isInstance).findFirst().get();
                dnd.changeVariables(null, Map.of("dhowner", grid, "component", labelIcon.getParent(), "visitId", 2,
                        "type", DragEventType.DROP.ordinal(), "evt", Map.of("row", 0, "column", 0, "verticalLocation", "MIDDLE",
                                "horizontalLocation", "CENTER", "overEmpty", false), "tra", Map.of("component", labelIcon)));
                // getComponent takes the column first, then the row; the label sits in the
                // top-left cell.
                Label label = (Label) grid.getComponent(0, 0);
                // Selecting the label makes the properties editor show its fields, including the
                // grid span.
                hierarchy.setValue(Set.of(label));
                // Setting the colspan field to "2" widens the label from column 0 across column 1.
                find(studio.page().getPageLayout(), TabularPropertiesEditor.class, e -> true)
                        .getField(GuiComponentProperties.GRID_COLSPAN).setValue("2");
                // Column 1, row 0 must now return the same label object as column 0.
                assertSame(label, grid.getComponent(1, 0), "the label spans both cells of the first row");

                // The component is deleted through the hierarchy, as the designer's delete action
                // would do.
                hierarchy.deleteComponent(label);
                // The message shows what each of the two cells holds if either one is not a
                // placeholder.
                assertTrue(grid.getComponent(0, 0) instanceof LayoutPlaceHolder && grid.getComponent(1, 0) instanceof LayoutPlaceHolder,
                        grid.getComponent(0, 0) + ", " + grid.getComponent(1, 0));
            });
        }
    }

    /** Deleting the layout's last child selects its previous sibling, the grid, not the grid's last row. */
    @Test
    void deletingTheLastChildSelectsItsPreviousSibling() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir)) {
            openCustomerBrowse(studio);
            studio.ui(() -> {
                click(studio.page().getPageLayout(), "ComponentPalette.containers"); // unfolds the groups
                click(studio.page().getPageLayout(), "ComponentPalette.components");
                ComponentHierarchy hierarchy = find(studio.page().getPageLayout(), ComponentHierarchy.class, h -> true);
                DragAndDropService dnd = studio.app.getSession().getDragAndDropService();
                // Dropping the grid and then the label, both with MIDDLE on the hierarchy, leaves
                // the label as the layout's last child, directly after the grid.
                for (Class<?> type : List.of(GridLayout.class, Label.class)) {
                    ComponentIcon icon = find(studio.page().getPageLayout(), ComponentIcon.class, i -> i.getComponentClass() == type);
                    dnd.changeVariables(null, Map.of("dhowner", hierarchy, "component", icon.getParent(), "visitId", type.hashCode(),
                            "type", DragEventType.DROP.ordinal(), "evt", Map.of("detail", "MIDDLE"), "tra", Map.of("component", icon)));
                }
                // The grid is looked up only for the equality check below; its rows are items of
                // the hierarchy too.
                GridLayout grid = (GridLayout) hierarchy.getItemIds().stream().filter(GridLayout.class::isInstance).findFirst().get();
                Label label = (Label) hierarchy.getItemIds().stream().filter(Label.class::isInstance).findFirst().get();
                hierarchy.deleteComponent(label);
                // The selection must be exactly the grid, not one of its rows.
                assertEquals(Set.of(grid), hierarchy.getValue());
            });
        }
    }

    /** An inherited label without an id beside another inherited label is view-only, its width field too. */
    @Test
    void viewOnlyComponentKeepsItsWidthFieldReadOnly() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir)) {
            openCustomerBrowse(studio);
            studio.ui(() -> {
                click(studio.page().getPageLayout(), "ComponentPalette.components"); // unfolds the group
                ComponentHierarchy hierarchy = find(studio.page().getPageLayout(), ComponentHierarchy.class, h -> true);
                ComponentIcon labelIcon = find(studio.page().getPageLayout(), ComponentIcon.class,
                        i -> i.getComponentClass() == Label.class);
                DragAndDropService dnd = studio.app.getSession().getDragAndDropService();
                // The same icon is dropped twice, with visitId 1 and then 2, giving two labels.
                for (int visit = 1; visit <= 2; visit++) {
                    dnd.changeVariables(null, Map.of("dhowner", hierarchy, "component", labelIcon.getParent(), "visitId", visit,
                            "type", DragEventType.DROP.ordinal(), "evt", Map.of("detail", "MIDDLE"), "tra", Map.of("component", labelIcon)));
                }
                // Both labels are collected after the drops, in hierarchy order.
                List<Label> labels = hierarchy.getItemIds().stream().filter(Label.class::isInstance).map(Label.class::cast).toList();
                for (Label label : labels) {
                    // Both labels get the same change, giving two inherited labels with no id,
                    // side by side.
                    label.setComponentId(null);
                    label.addStyleName("inherited");
                }
                // Clearing the selection first makes the next setValue a real change of value, so
                // listeners that rebuild the properties editor run.
                hierarchy.setValue(Set.of());
                hierarchy.setValue(Set.of(labels.get(0)));
                TabularPropertiesEditor editor = find(studio.page().getPageLayout(), TabularPropertiesEditor.class, e -> true);
                // The editor is looked up after the selection, and its width field must reject
                // edits.
                assertTrue(editor.getField(GuiComponentProperties.WIDTH).isReadOnly());
            });
        }
    }

    /** A label dropped into a grid row left of the row's other label comes first under that row in the hierarchy. */
    @Test
    void gridComponentsAreListedInTheirRowsOrder() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir)) {
            openCustomerBrowse(studio);
            studio.ui(() -> {
                click(studio.page().getPageLayout(), "ComponentPalette.containers"); // unfolds the groups
                click(studio.page().getPageLayout(), "ComponentPalette.components");
                ComponentHierarchy hierarchy = find(studio.page().getPageLayout(), ComponentHierarchy.class, h -> true);
                ComponentIcon gridIcon = find(studio.page().getPageLayout(), ComponentIcon.class,
                        i -> i.getComponentClass() == GridLayout.class);
                ComponentIcon labelIcon = find(studio.page().getPageLayout(), ComponentIcon.class,
                        i -> i.getComponentClass() == Label.class);
                DragAndDropService dnd = studio.app.getSession().getDragAndDropService();
                dnd.changeVariables(null, Map.of("dhowner", hierarchy, "component", gridIcon.getParent(), "visitId", 1,
                        "type", DragEventType.DROP.ordinal(), "evt", Map.of("detail", "MIDDLE"), "tra", Map.of("component", gridIcon)));
                GridLayout grid = (GridLayout) hierarchy.getItemIds().stream().filter(GridLayout.class::isInstance).findFirst().get();
                // Each label's visitId is 2 plus its column, so the right cell's drop uses 3 and
                // the left cell's uses 2.
                for (int column : new int[]{1, 0}) { // the second row's right cell, then its left one
                    dnd.changeVariables(null, Map.of("dhowner", grid, "component", labelIcon.getParent(), "visitId", 2 + column,
                            "type", DragEventType.DROP.ordinal(), "evt", Map.of("row", 1, "column", column, "verticalLocation",
                                    "MIDDLE", "horizontalLocation", "CENTER", "overEmpty", false), "tra", Map.of("component", labelIcon)));
                }
                // getComponent(0, 1) and getComponent(1, 1) are columns 0 and 1 of row 1; the
                // children of the grid's second row must list them in that order, even though
                // column 1 was filled first.
                assertEquals(List.of(grid.getComponent(0, 1), grid.getComponent(1, 1)),
                        List.copyOf(hierarchy.getChildren(grid.getGridRows().get(1))));
            });
        }
    }

    /** A grid row's cell after a cell spanning two columns is read into the third column, beside the span. */
    @Test
    void gridCellAfterASpanningCellIsReadPastTheSpan() throws Exception {
        // This test reads a row of XML straight into the model, so it passes false and opens no
        // screen.
        try (StudioSessionFixture studio = new StudioSessionFixture(dir, config -> { }, false)) {
            // Row with a first label spanning two columns, followed by a second label.
            Element row = StudioXml.parse("<row><label colspan=\"2\"/><label/></row>").getDocumentElement();
            // The mapper builds the row's model, and child index 1 is the second label.
            ComponentModel next = studio.ui(() -> new ComponentModelMapper(studio.app).createModel(row)).getChildComponents().get(1);
            // A span of 2 starting at column 0 covers columns 0 and 1, so the next cell gets
            // column "2", as a string property.
            assertEquals("2", next.getStringProperty(GuiComponentProperties.GRID_COLUMN));
        }
    }

    /** A component moved onto the middle of a split panel whose lower cell is taken is refused; both stay put. */
    @Test
    void componentMovedOntoMiddleOfFullSplitPanelStaysInItsLayout() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir)) {
            openCustomerBrowse(studio);
            studio.ui(() -> {
                click(studio.page().getPageLayout(), "ComponentPalette.containers"); // unfolds the groups
                click(studio.page().getPageLayout(), "ComponentPalette.components");
                ComponentHierarchy hierarchy = find(studio.page().getPageLayout(), ComponentHierarchy.class, h -> true);
                ComponentIcon splitIcon = find(studio.page().getPageLayout(), ComponentIcon.class,
                        i -> i.getComponentClass() == VerticalSplitPanel.class);
                ComponentIcon labelIcon = find(studio.page().getPageLayout(), ComponentIcon.class,
                        i -> i.getComponentClass() == Label.class);
                DragAndDropService dnd = studio.app.getSession().getDragAndDropService();
                // The split panel is dropped on the hierarchy the same way as the grid above.
                dnd.changeVariables(null, Map.of("dhowner", hierarchy, "component", splitIcon.getParent(), "visitId", 1,
                        "type", DragEventType.DROP.ordinal(), "evt", Map.of("detail", "MIDDLE"), "tra", Map.of("component", splitIcon)));
                VerticalSplitPanel split = (VerticalSplitPanel) hierarchy.getItemIds().stream()
                        .filter(VerticalSplitPanel.class::isInstance).findFirst().get();
                // The label is dropped with only verticalLocation BOTTOM, which puts it in the
                // panel's second, lower component.
                dnd.changeVariables(null, Map.of("dhowner", split, "component", labelIcon.getParent(), "visitId", 2,
                        "type", DragEventType.DROP.ordinal(), "evt", Map.of("verticalLocation", "BOTTOM"), "tra", Map.of("component", labelIcon)));
                assertTrue(split.getSecondComponent() instanceof Label, "the label fills the lower cell");

                // The label is captured so that its place in the lower cell can be checked after
                // the refused move.
                Label label = (Label) split.getSecondComponent();
                Table table = (Table) hierarchy.getItemIds().stream().filter(Table.class::isInstance).findFirst().get();
                HasComponents layout = table.getParent();
                // The move carries isMove true and verticalLocation MIDDLE, with the table's
                // current layout as its source.
                dnd.changeVariables(null, Map.of("dhowner", split, "component", layout, "visitId", 3,
                        "type", DragEventType.DROP.ordinal(), "evt", Map.of("verticalLocation", "MIDDLE", "isMove", true),
                        "tra", Map.of("component", table)));
                // Neither the label nor the table may change place after the refused drop.
                assertSame(label, split.getSecondComponent(), "the lower cell keeps its label");
                assertSame(layout, table.getParent(), "the refused table stays in its layout");
            });
        }
    }

    /** A screen closed and opened again builds a second designer; the session keeps one icon handler. */
    @Test
    void reopenedScreenRegistersTheIconHandlerOnce() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir)) {
            openCustomerBrowse(studio);
            studio.ui(() -> {
                // Close may ask whether to save changes; the dialog is looked up, and may be null
                // if nothing asks.
                click(studio.page().getPageLayout(), "Close");
                OptionsDialog dialog = studio.find(OptionsDialog.class, d -> true);
                if (dialog != null) {
                    // "dont_save" closes the designer without writing the screen.
                    click(dialog, "dont_save");
                }
            });
            // A second open builds a new designer in the same session.
            openCustomerBrowse(studio);
            // Request handlers are counted across the whole session, not per designer.
            long handlers = studio.ui(() -> studio.app.getSession().getRequestHandlers().stream()
                    .filter(IconImageResource.class::isInstance).count());
            assertEquals(1, handlers);
        }
    }

    /** Content added to a popup view at index 0 goes after the popup's button, which stays its first child. */
    @Test
    void popupViewContentAddedFirstStaysAfterItsButton() {
        // The designer's PopupView is built on its own, without a session.
        PopupView popup = new PopupView();
        com.vaadin.ui.Label content = new com.vaadin.ui.Label();
        // Index 0 is requested, but the popup's button keeps that slot.
        popup.addComponent(content, 0);
        // The content lands at index 1, behind the button.
        assertSame(content, popup.getComponent(1));
    }

    /** A component inside a top-level RootComponent counts as dragged from the canvas. */
    @Test
    void componentUnderTopLevelRootComponentIsWysiwygSource() {
        com.vaadin.ui.VerticalLayout root = new com.vaadin.ui.VerticalLayout();
        // The RootComponent is not stored anywhere; the test relies only on building it over root.
        new RootComponent("screen", root);
        com.vaadin.ui.Label label = new com.vaadin.ui.Label();
        root.addComponent(label);
        // The event has a plain transferable with the label as source and no target details; the
        // criterion must accept it from the source alone.
        assertTrue(ItemSourceIsWysiwyg.get().accept(new DragAndDropEvent(new TransferableImpl(label, Map.of()), null)));
    }

    /** A label spanning columns 0..1 of a designer grid shifted to 1..2 leaves a placeholder in column 0. */
    @Test
    void shiftedComponentLeavesPlaceholderInTheCellItFreed() {
        // The designer's GridLayout is built on its own, with three columns so that a span of 1..2
        // fits.
        GridLayout grid = new GridLayout();
        grid.setColumns(3);
        com.vaadin.ui.Label label = new com.vaadin.ui.Label();
        // The label is placed over columns 0..1 of row 0; the arguments are column1, row1,
        // column2, row2.
        grid.addComponent(label, 0, 0, 1, 0);
        // Adding the same label again over columns 1..2 moves it, which frees column 0.
        grid.addComponent(label, 1, 0, 2, 0);
        assertTrue(grid.getComponent(0, 0) instanceof LayoutPlaceHolder, String.valueOf(grid.getComponent(0, 0)));
    }

    /** "auto" or a number without a unit in a size field, stepped with the up or down key, stays as typed. */
    @Test
    void sizeFieldStepLeavesTextWithoutAUnitAsTyped() {
        // The field is built on its own; changeVariables stands in for the client's up and down
        // key events.
        SizeUnitField field = new SizeUnitField();
        for (String text : List.of("auto", "10")) {
            field.setValue(text);
            // One step up, then one step down; text without a unit must come through both
            // unchanged.
            field.changeVariables(field, Map.of(SizeUnitField.VAR_UP, true));
            field.changeVariables(field, Map.of(SizeUnitField.VAR_DOWN, true));
            // "auto" has no number, and "10" has no unit; each must come back exactly as typed.
            assertEquals(text, field.getValue());
        }
    }

    /** Opens customer-browse.xml from the Generic UI navigator (tree item, Edit) on its Layout tab. */
    private static void openCustomerBrowse(StudioSessionFixture studio) throws InterruptedException {
        // The navigator is taken from the session's UI; the tree is looked up inside it.
        GenericUiNavigatorContent navigator = studio.ui(() -> studio.find(GenericUiNavigatorContent.class, c -> true));
        Tree tree = studio.ui(() -> find(navigator, Tree.class, t -> true));
        // the navigator may list the screens a moment after the project opens
        studio.await(() -> tree.getItemIds().stream().anyMatch(i -> String.valueOf(i).startsWith("customer-browse.xml")));
        studio.ui(() -> {
            tree.setValue(tree.getItemIds().stream()
                    .filter(i -> String.valueOf(i).startsWith("customer-browse.xml")).findFirst().get());
            // The screen is selected before Edit is clicked, because Edit opens the selected item.
            click(navigator, "edit");
        });
        // If Edit did not open the screen designer, this fails before the tab lookup.
        assertTrue(studio.page() instanceof ScreenDesignPage);
        studio.ui(() -> {
            // The designer opens with a tab sheet, and selecting the ScreenLayoutDesigner tab
            // brings up the palette, hierarchy and properties editor used by the tests.
            TabSheet tabs = find(studio.page().getPageLayout(), TabSheet.class, t -> true);
            tabs.setSelectedTab(find(tabs, ScreenLayoutDesigner.class, l -> true));
        });
    }
}
