/*
 * One tab of the icon editor: a filter box above a single-select table that lists the given icons
 * in sorted order. Selecting a row copies its icon path into the editor's selectedIconField,
 * unless the editor has set programSelectIcon. A left double-click on a row commits the editor.
 * selectIcon lets the editor highlight a given path and scroll near it, and getSelectedIcon feeds
 * the preview button. When showIcon is true, each row also gets a borderless button that opens a
 * preview of that icon.
 */
package com.telsaria.studio.ui.sd.layout;

import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.telsaria.studio.ui.sd.layout.model.IconInfo;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.FieldEvents;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.server.Resource;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.MouseEventDetails;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

class IconsContent extends VerticalLayout {

    private final Table iconsTable;
    private List<IconInfo> iconsInfo;
    private boolean showIcon;
    final IconEditor editor;

    public IconsContent(IconEditor editor, List<IconInfo> iconsInfo, boolean showIcon) {
        super();
        this.editor = editor;
        this.iconsInfo = iconsInfo;
        this.showIcon = showIcon;

        // Sorts the caller's list in place, so the indexes used by selectIcon follow the table's
        // row order.
        Collections.sort(iconsInfo);

        setStyleName("icon-layout");
        setSizeFull();

        setSpacing(true);
        setMargin(new MarginInfo(true, false, false, false));

        iconsTable = createIconsTable();

        HorizontalLayout captionLayout = createCaptionLayout(iconsTable);

        addComponents(captionLayout, iconsTable);
        setExpandRatio(iconsTable, 1);
    }

    public IconInfo getSelectedIcon() {
        return (IconInfo) iconsTable.getValue();
    }

    private Table createIconsTable() {
        Table table = new Table();
        table.setColumnHeaderMode(Table.ColumnHeaderMode.HIDDEN);

        table.setSizeFull();

        // Immediate mode sends each selection to the server at once. Column sorting is off so the
        // rows keep the sorted order.
        table.setImmediate(true);
        table.setSortEnabled(false);

        table.setSelectable(true);
        table.setMultiSelect(false);

        // The IconInfo beans themselves are the item ids, so the table value is an IconInfo, as
        // getSelectedIcon and selectIcon expect.
        BeanItemContainer<IconInfo> container = new BeanItemContainer<>(IconInfo.class);
        for (IconInfo iconInfo : iconsInfo) {
            container.addItem(iconInfo);
        }
        table.setContainerDataSource(container);

        if (showIcon) {
            // Rows whose IconInfo has no resource get an empty cell instead of a button.
            table.addGeneratedColumn("icon", new Table.ColumnGenerator() {
                @Override
                public Object generateCell(Table source, Object itemId, Object columnId) {
                    if (!(itemId instanceof IconInfo)) {
                        return null;
                    }

                    Resource iconResource = ((IconInfo) itemId).getResource();
                    if (iconResource == null) {
                        return null;
                    }

                    Button iconPreviewButton = new Button();
                    iconPreviewButton.setStyleName("borderless");
                    iconPreviewButton.setIcon(iconResource);

                    iconPreviewButton.addClickListener((Button.ClickListener & Serializable)
                            event ->
                                    editor.showIcon((IconInfo) itemId));

                    return iconPreviewButton;
                }
            });

            // "iconPreview" is the IconInfo property shown as text; the filter box also matches
            // against it.
            table.setVisibleColumns("iconPreview", "icon");
        } else {
            table.setVisibleColumns("iconPreview");
        }

        // A null value, such as after selectIcon finds no match, sets the editor's path to null.
        table.addValueChangeListener((Property.ValueChangeListener & Serializable)
                event -> {
                    if (editor.programSelectIcon) {
                        return;
                    }
                    IconInfo value = (IconInfo) event.getProperty().getValue();
                    editor.selectedIconField.setValue(value == null ? null : value.getIconPath());
                });

        // Commits the editor with whatever path selectedIconField currently holds. Clicks that do
        // not land on an IconInfo row are ignored.
        table.addItemClickListener(new ItemClickEvent.ItemClickListener() {
            @Override
            public void itemClick(ItemClickEvent event) {
                if (event.getButton() == MouseEventDetails.MouseButton.LEFT
                        && event.isDoubleClick()) {
                    if (event.getItemId() instanceof IconInfo) {
                        editor.commit();
                    }
                }
            }
        });

        return table;
    }

    private HorizontalLayout createCaptionLayout(final Table iconsTable) {
        HorizontalLayout layout = new HorizontalLayout();
        layout.setWidth(100f, Sizeable.Unit.PERCENTAGE);

        layout.setSpacing(true);
        layout.setMargin(new MarginInfo(false, true, false, true));

        Label captionLabel = new Label(MainResourceBundle.message("IconEditor.filter"));
        captionLabel.setSizeUndefined();
        layout.addComponent(captionLabel);
        layout.setComponentAlignment(captionLabel, Alignment.MIDDLE_LEFT);

        TextField filterTextField = new TextField();
        filterTextField.setWidth(100, Sizeable.Unit.PERCENTAGE);

        // Each text change replaces the filter. Blank text shows all rows; otherwise a row is
        // shown when its iconPreview contains the text, ignoring case and not only as a prefix.
        filterTextField.addTextChangeListener((FieldEvents.TextChangeListener & Serializable)
                event -> {
                    String textValue = event.getText();

                    BeanItemContainer dataSource = (BeanItemContainer) iconsTable.getContainerDataSource();
                    dataSource.removeAllContainerFilters();
                    if (StringUtils.isNotBlank(textValue)) {
                        dataSource.addContainerFilter("iconPreview", textValue, true, false);
                    }
                });

        layout.addComponent(filterTextField);
        layout.setExpandRatio(filterTextField, 1);

        return layout;
    }

    /**
     * Select icon for icons list
     *
     * @param iconPath icon value
     * @return true if icon selected, false otherwise
     */
    public boolean selectIcon(@Nullable String iconPath) {
        // A blank path clears the selection and reports no match.
        if (StringUtils.isBlank(iconPath)) {
            iconsTable.setValue(null);
            return false;
        }

        // Matches on the exact iconPath. If paths repeat, the first one in sorted order wins.
        IconInfo selectedIcon = iconsInfo.stream()
                .filter(iconInfo -> Objects.equals(iconPath, iconInfo.getIconPath()))
                .findFirst()
                .orElse(null);

        if (selectedIcon != null) {
            int selectedIndex = iconsInfo.indexOf(selectedIcon);
            // For an index above 5 and below size - 5, the page starts 4 rows earlier so the row
            // is not pinned to the top. For example, index 20 of 100 puts row 16 first. Near
            // either end, the page starts at the row itself.
            if (selectedIndex > 5 && selectedIndex < iconsInfo.size() - 5) {
                iconsTable.setCurrentPageFirstItemIndex(selectedIndex - 4);
            } else {
                iconsTable.setCurrentPageFirstItemIndex(selectedIndex);
            }
            iconsTable.setValue(selectedIcon);
            return true;
        } else {
            iconsTable.setValue(null);
            return false;
        }
    }
}
