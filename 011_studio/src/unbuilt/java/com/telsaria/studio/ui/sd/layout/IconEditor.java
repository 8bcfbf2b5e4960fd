/*
 * Builds a fixed-size dialog that lets the user pick an icon path for a form field from up to
 * three tabbed lists: image files found in the project's web theme folders, a fixed list of image
 * paths paired with FontAwesome glyphs, and the full FontAwesome set as "font-icon:" paths.
 * editIcons rebuilds the dialog content and pre-selects the field's current value, while each
 * tab's table writes the clicked icon's path into a shared read-only "Selected" text field. commit
 * copies that text back into the original field. Two flags on the dialog stop the tab-change
 * listener and the tables' value listeners from overwriting the selection while the code itself is
 * changing tabs or rows.
 */
package com.telsaria.studio.ui.sd.layout;

import com.telsaria.studio.backend.properties.WebAppPropertiesLoader;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.GuiModule;
import com.telsaria.studio.common.model.IconInfo;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ProjectModule;
import com.telsaria.studio.common.model.WebModule;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.EditorDialog;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.FieldEvents;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Resource;
import com.vaadin.server.Sizeable.Unit;
import com.vaadin.shared.MouseEventDetails;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Button.ClickListener;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.IOException;
import java.io.Serializable;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import lombok.SneakyThrows;
import org.apache.commons.lang.StringUtils;

public class IconEditor extends EditorDialog {

    private static final String ICON_NAME = "iconName";

    /**
     * Used to open preview windows from showIcon.
     */
    private App app;

    private Project project;

    /**
     * Supplies the theme name and the font-icon switch read each time the tabs are built.
     */
    private WebAppPropertiesLoader webAppPropertiesLoader;

    /**
     * Created in initContentLayout and cleared on every editIcons call, so editIcons must not run
     * before the dialog's content layout is initialised.
     */
    private VerticalLayout layout;

    /**
     * The form field being edited; commit writes the chosen path back into it.
     */
    private Field iconField;

    TabSheet tabSheet;

    /**
     * Holds the currently chosen icon path shared by all tabs; it is disabled so only table
     * selections change it.
     */
    TextField selectedIconField;

    /**
     * True while editIcons rebuilds the content, so the tab-change listener ignores tab switches
     * made during the rebuild.
     */
    boolean activating = false;
    /**
     * True while the code selects a table row itself, so the table's value listener does not copy
     * that row (or a cleared row) into selectedIconField.
     */
    boolean programSelectIcon = false;

    /**
     * The dialog is 500 by 600 pixels and cannot be resized.
     */
    public IconEditor(App app, Messages msg, Project project,
                      WebAppPropertiesLoader webAppPropertiesLoader) {
        super(app, msg.getMessage("IconEditor.title"));

        this.app = app;
        this.project = project;
        this.webAppPropertiesLoader = webAppPropertiesLoader;

        setWidth(500f, Unit.PIXELS);
        setHeight(600f, Unit.PIXELS);

        setResizable(false);
    }

    /**
     * Replaces any earlier content with a new "Selected" row and tab sheet for the given module
     * and field, and always returns true.
     */
    public boolean editIcons(ProjectModule module, Field iconField) {
        activating = true;
        try {
            this.iconField = iconField;

            layout.removeAllComponents();

            createSelectedIcon();
            createTabSheet(module, iconField);
        } finally {
            activating = false;
        }
        return true;
    }

    protected void createSelectedIcon() {
        Label selectedLabel = new Label();
        selectedLabel.setSizeUndefined();
        selectedLabel.setValue("Selected: ");

        selectedIconField = new TextField();
        selectedIconField.setEnabled(false);
        selectedIconField.setNullRepresentation("<none>");
        selectedIconField.setWidth(100, Unit.PERCENTAGE);

        HorizontalLayout selectedLayout = new HorizontalLayout(selectedLabel, selectedIconField);
        selectedLayout.setWidth(100, Unit.PERCENTAGE);
        selectedLayout.setSpacing(true);

        selectedLayout.setExpandRatio(selectedIconField, 1);

        selectedLayout.setComponentAlignment(selectedLabel, Alignment.MIDDLE_LEFT);

        layout.addComponent(selectedLayout);
    }

    /**
     * Tabs are added in order: project theme icons (only if any were found), the fixed list, then
     * FontAwesome (only for web or GUI modules with font icons on). The field's current value is
     * looked up in the tabs in that order, and a later tab is only searched when an earlier one
     * did not match, except that the fixed list is also searched when font icons are on.
     */
    protected void createTabSheet(ProjectModule module, Field iconField) {

        tabSheet = new TabSheet();
        tabSheet.setSizeFull();

        // The field's raw value is trimmed for display, but the untrimmed value is what the tabs
        // match against.
        String value = ((String) iconField.getValue());
        selectedIconField.setValue(StringUtils.trimToNull(value));

        boolean selectedAppIcon = false;
        List<IconInfo> appIcons = loadAppIcons();
        if (!appIcons.isEmpty()) {
            IconsContent appTab = new IconsContent(this, appIcons, false);
            selectedAppIcon = appTab.selectIcon(value);
            tabSheet.addTab(appTab, msg.getMessage("IconEditor.appIcons"));
        }

        List<IconInfo> cubaIcons = loadCubaIcons();
        IconsContent cubaTabContent = new IconsContent(this, cubaIcons, true);

        boolean selectedCubaIcon = false;
        String useFontIconsProp = webAppPropertiesLoader.getProperty("cuba.web.useFontIcons");
        // A missing or blank property counts as on; otherwise Boolean.parseBoolean decides, so
        // "TRUE" gives true and "no" gives false.
        boolean useFontIcons = StringUtils.isBlank(useFontIconsProp) || Boolean.parseBoolean(useFontIconsProp);
        if (!selectedAppIcon || useFontIcons) {
            selectedCubaIcon = cubaTabContent.selectIcon(value);
        }
        tabSheet.addTab(cubaTabContent, msg.getMessage("IconEditor.cubaIcons"));

        boolean selectedFontAwesome = false;

        IconsContent fontAwesomeContent = null;
        if ((module instanceof WebModule || module instanceof GuiModule) && useFontIcons) {
            List<IconInfo> fontAwesomeIcons = loadFontAwesomeIcons();

            if (!fontAwesomeIcons.isEmpty()) {
                fontAwesomeContent = new IconsContent(this, fontAwesomeIcons, true);
                if (!selectedAppIcon && !selectedCubaIcon) {
                    selectedFontAwesome = fontAwesomeContent.selectIcon(value);
                }
                tabSheet.addTab(fontAwesomeContent, msg.getMessage("IconEditor.fontAwesome"));
            }
        }

        // If neither the fixed list nor FontAwesome matched, the tab sheet keeps its default tab,
        // the first one added, which is the theme tab when it exists.
        if (selectedCubaIcon) {
            tabSheet.setSelectedTab(cubaTabContent);
        } else if (selectedFontAwesome) {
            tabSheet.setSelectedTab(fontAwesomeContent);
        }
        // Registered after the tabs are added and the initial tab is chosen, so those steps do not
        // reach this listener.
        tabSheet.addSelectedTabChangeListener(selectedTabChangeEvent -> {
            if (activating) {
                return;
            }
            // sync the newly shown tab with the current selection without touching the selected value
            Component selectedTab = tabSheet.getSelectedTab();
            if (selectedTab instanceof IconsContent) {
                // With this flag set, a tab whose list lacks the chosen path clears only its own
                // row and leaves selectedIconField as it was.
                programSelectIcon = true;
                try {
                    ((IconsContent) selectedTab).selectIcon(selectedIconField.getValue());
                } finally {
                    programSelectIcon = false;
                }
            }
        });

        layout.addComponent(tabSheet);
        layout.setExpandRatio(tabSheet, 1);

    }

    /**
     * Each entry's path is "font-icon:" plus the enum constant name, for example
     * "font-icon:CHECK".
     */
    private List<IconInfo> loadFontAwesomeIcons() {
        List<IconInfo> icons = new ArrayList<>();
        for (Object icon : FontAwesome.values()) {
            icons.add(new IconInfo(
                    (FontAwesome) icon, "font-icon:" + ((FontAwesome) icon).name()));
        }

        return icons;
    }

    /**
     * Walks two folders named after the configured theme, "havana" when none is set: for project
     * path /p these are /p/modules/web/themes/havana and /p/modules/web/web/VAADIN/themes/havana.
     * Both walks add to the same list, so a file with the same relative path in both folders
     * appears twice.
     */
    private List<IconInfo> loadAppIcons() {
        String themeName = webAppPropertiesLoader.getProperty("cuba.web.theme");

        if (StringUtils.isBlank(themeName)) {
            themeName = "havana";
        }

        Path themesPath = Paths.get(project.getPath(), "modules", "web", "themes", themeName);
        Path vaadinThemesPath = Paths.get(project.getPath(), "modules", "web",
                "web", "VAADIN", "themes", themeName);

        ArrayList<IconInfo> result = new ArrayList<>();
        // A folder that does not exist is skipped; if a walk fails with IOException, the icons
        // collected up to that point are still returned.
        try {
            if (Files.exists(themesPath))
                Files.walkFileTree(themesPath, new AppIconsFileVisitor(themesPath, result));

            if (Files.exists(vaadinThemesPath))
                Files.walkFileTree(vaadinThemesPath, new AppIconsFileVisitor(vaadinThemesPath, result));
        } catch (IOException e) {
            //ignore
            return result;
        }
        return result;
    }

    @Override
    protected void initContentLayout(VerticalLayout mainLayout, HorizontalLayout contentBox) {
        // This inner layout holds the "Selected" row and the tab sheet, and its expand ratio of 1
        // gives it all space above the parent's bottom layout.
        layout = new VerticalLayout();
        layout.setSizeFull();
        layout.setSpacing(true);

        mainLayout.setSizeFull();
        mainLayout.addComponent(layout);
        mainLayout.setExpandRatio(layout, 1);

        super.initContentLayout(mainLayout, contentBox);
    }

    @Override
    protected void initBottomLayout(HorizontalLayout bottomLayout) {
        // Inserts a preview button at index 0 so it sits left of the buttons the parent adds.
        super.initBottomLayout(bottomLayout);

        Button previewBtn = new StudioButton(msg.getMessage("IconEditor.showIcon"));
        previewBtn.addClickListener((ClickListener & Serializable) clickEvent -> {
            // Previews the row selected in the visible tab's table, which can differ from
            // selectedIconField after a tab switch that found no matching row; nothing happens
            // when no row is selected.
            Component selectedTab = tabSheet.getSelectedTab();
            if (!(selectedTab instanceof IconsContent))
                return;

            showIcon(((IconsContent) selectedTab).getSelectedIcon());
        });

        bottomLayout.addComponent(previewBtn, 0);
        bottomLayout.setComponentAlignment(previewBtn, Alignment.MIDDLE_LEFT);
    }

    /**
     * A null icon is ignored; otherwise a preview window for that icon is opened through the app.
     */
    final void showIcon(IconInfo icon) {
        if (icon != null) {
            IconPreviewWindow previewWindow = new IconPreviewWindow(msg, icon);
            app.showWindow(previewWindow);
        }
    }

    @Override
    protected void commit() {
        // Writes the text of the "Selected" field, which can be null when nothing is chosen, into
        // the edited field before closing.
        FormHelper.setPropertyValue(iconField, selectedIconField.getValue());

        close();
    }

    /**
     * Pairs each image path with a FontAwesome glyph used for the preview button. Several glyphs
     * repeat, for example TIMES for close, item-remove and remove, so entries are told apart by
     * path, not by glyph.
     */
    private List<IconInfo> loadCubaIcons() {
        List<IconInfo> result = new ArrayList<>();

        result.add(new IconInfo(FontAwesome.FILE_O, "icons/add.png"));
        result.add(new IconInfo(FontAwesome.TABLE, "icons/bulk-edit.png"));
        result.add(new IconInfo(FontAwesome.BAN, "icons/cancel.png"));
        result.add(new IconInfo(FontAwesome.TH_LIST, "icons/category.png"));
        result.add(new IconInfo(FontAwesome.CHAIN, "icons/chain.png"));
        result.add(new IconInfo(FontAwesome.KEY, "icons/change-pass.png"));
        result.add(new IconInfo(FontAwesome.KEY, "icons/change-pass-at-logon.png"));
        result.add(new IconInfo(FontAwesome.RECYCLE, "icons/clear.png"));
        result.add(new IconInfo(FontAwesome.TIMES, "icons/close.png"));
        result.add(new IconInfo(FontAwesome.COPY, "icons/copy.png"));
        result.add(new IconInfo(FontAwesome.FILE_O, "icons/create.png"));
        result.add(new IconInfo(FontAwesome.MINUS_CIRCLE, "icons/delete-from-set.png"));
        result.add(new IconInfo(FontAwesome.CARET_DOWN, "icons/down.png"));
        result.add(new IconInfo(FontAwesome.PENCIL, "icons/edit.png"));
        result.add(new IconInfo(FontAwesome.ERASER, "icons/erase.png"));
        result.add(new IconInfo(FontAwesome.FILE_EXCEL_O, "icons/excel.png"));
        result.add(new IconInfo(FontAwesome.GEAR, "icons/gear.png"));
        result.add(new IconInfo(FontAwesome.PLUS_CIRCLE, "icons/insert-to-set.png"));
        result.add(new IconInfo(FontAwesome.TIMES, "icons/item-remove.png"));
        result.add(new IconInfo(FontAwesome.BARS, "icons/join-to-set.png"));
        result.add(new IconInfo(FontAwesome.MINUS_SQUARE_O, "icons/minus.png"));
        result.add(new IconInfo(FontAwesome.ARROWS, "icons/move.png"));
        result.add(new IconInfo(FontAwesome.CHECK, "icons/ok.png"));
        result.add(new IconInfo(FontAwesome.PASTE, "icons/paste.png"));
        result.add(new IconInfo(FontAwesome.THUMB_TACK, "icons/pin.png"));
        result.add(new IconInfo(FontAwesome.PLUS_SQUARE_O, "icons/plus.png"));
        result.add(new IconInfo(FontAwesome.PLUS, "icons/plus-btn.png"));
        result.add(new IconInfo(FontAwesome.REFRESH, "icons/refresh.png"));
        result.add(new IconInfo(FontAwesome.TIMES, "icons/remove.png"));
        result.add(new IconInfo(FontAwesome.ANGLE_RIGHT, "icons/rows-count-next.png"));
        result.add(new IconInfo(FontAwesome.ANGLE_DOUBLE_RIGHT, "icons/rows-count-last.png"));
        result.add(new IconInfo(FontAwesome.ANGLE_LEFT, "icons/rows-count-prev.png"));
        result.add(new IconInfo(FontAwesome.ANGLE_DOUBLE_LEFT, "icons/rows-count-first.png"));
        result.add(new IconInfo(FontAwesome.CARET_DOWN, "icons/report-wizard-down-property.png"));
        result.add(new IconInfo(FontAwesome.ARROW_RIGHT, "icons/report-wizard-next.png"));
        result.add(new IconInfo(FontAwesome.ARROW_LEFT, "icons/report-wizard-previous.png"));
        result.add(new IconInfo(FontAwesome.ARROW_RIGHT, "icons/report-wizard-to-right-pane.png"));
        result.add(new IconInfo(FontAwesome.CARET_UP, "icons/report-wizard-up-property.png"));
        result.add(new IconInfo(FontAwesome.PRINT, "icons/reports-print.png"));
        result.add(new IconInfo(FontAwesome.TABLE, "icons/reports-print-all.png"));
        result.add(new IconInfo(FontAwesome.BARS, "icons/reports-print-row.png"));
        result.add(new IconInfo(FontAwesome.DOWNLOAD, "icons/reports-template-download.png"));
        result.add(new IconInfo(FontAwesome.UPLOAD, "icons/reports-template-upload.png"));
        result.add(new IconInfo(FontAwesome.SEARCH, "icons/reports-template-view.png"));
        result.add(new IconInfo(FontAwesome.ANGLE_DOUBLE_RIGHT, "icons/run.png"));
        result.add(new IconInfo(FontAwesome.FLOPPY_O, "icons/save.png"));
        result.add(new IconInfo(FontAwesome.SEARCH, "icons/search.png"));
        result.add(new IconInfo(FontAwesome.TAG, "icons/tag.png"));
        result.add(new IconInfo(FontAwesome.FLASH, "icons/test-connection.png"));
        result.add(new IconInfo(FontAwesome.CARET_UP, "icons/up.png"));
        result.add(new IconInfo(FontAwesome.USERS, "icons/user-group-ok.png"));
        result.add(new IconInfo(FontAwesome.GEAR, "icons/wf-design-compile.png"));
        result.add(new IconInfo(FontAwesome.MAGIC, "icons/wf-design-deploy.png"));
        result.add(new IconInfo(FontAwesome.DOWNLOAD, "icons/wf-design-export.png"));
        result.add(new IconInfo(FontAwesome.UPLOAD, "icons/wf-design-import.png"));
        result.add(new IconInfo(FontAwesome.GEARS, "icons/wf-design-scripts.png"));
        result.add(new IconInfo(FontAwesome.EXCHANGE, "icons/wf-exchange.png"));
        result.add(new IconInfo(FontAwesome.USERS, "icons/wf-user-group-button.png"));
        result.add(new IconInfo(FontAwesome.USERS, "icons/wf-user-group-small.png"));
        result.add(new IconInfo(FontAwesome.EYE_SLASH, "icons/eye-minus.png"));
        result.add(new IconInfo(FontAwesome.EYE, "icons/eye-plus.png"));
        result.add(new IconInfo(FontAwesome.UPLOAD, "icons/upload.png"));
        result.add(new IconInfo(FontAwesome.DOWNLOAD, "icons/download.png"));
        result.add(new IconInfo(FontAwesome.QUESTION_CIRCLE, "icons/question-white.png"));

        return result;
    }

    /**
     * Collects image files under one theme root into a shared list, storing each one with its path
     * relative to that root.
     */
    static class AppIconsFileVisitor extends SimpleFileVisitor<Path> {

        private Path themePath;
        private final List<IconInfo> result;

        public AppIconsFileVisitor(Path themePath, List<IconInfo> result) {
            this.themePath = themePath;
            this.result = result;
        }

        @SneakyThrows
        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
            super.visitFile(file, attrs);

            // A directory passed here is skipped; only regular entries are checked by extension.
            if (attrs.isDirectory())
                return FileVisitResult.CONTINUE;

            String fileName = file.getFileName().toString();

            // Extension matching is case-sensitive, so "logo.PNG" is not collected.
            if (fileName.endsWith(".png") ||
                    fileName.endsWith(".jpeg") ||
                    fileName.endsWith(".jpg") ||
                    fileName.endsWith(".gif") ||
                    fileName.endsWith(".svg")) {

                // Drops the root's name elements from the file path: with root /p/t/havana (3
                // names) and file /p/t/havana/icons/a.png (5 names), subpath(3, 5) gives
                // icons/a.png, converted to a string by FileUtils2.
                String iconPath = FileUtils2.toPathString(
                        file.subpath(themePath.getNameCount(), file.getNameCount()));

                result.add(new IconInfo(file, iconPath));
            }

            return FileVisitResult.CONTINUE;
        }
    }

    /**
     * One tab's content: a filter row above a single-select table of icons, wired to the owning
     * editor's shared selection field and flags.
     */
    static class IconsContent extends VerticalLayout {

        private final Table iconsTable;
        private List<IconInfo> iconsInfo;
        private boolean showIcon;
        final IconEditor editor;

        public IconsContent(IconEditor editor, List iconsInfo, boolean showIcon) {
            this.editor = editor;
            this.iconsInfo = iconsInfo;
            this.showIcon = showIcon;

            // Sorts the caller's list in place before the table is filled, so the table rows and
            // the indexOf used in selectIcon follow the same order.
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
            Table iconsTable = new Table();
            iconsTable.setColumnHeaderMode(Table.ColumnHeaderMode.HIDDEN);
            iconsTable.setSizeFull();
            iconsTable.setImmediate(true);
            iconsTable.setSortEnabled(false);
            iconsTable.setSelectable(true);
            iconsTable.setMultiSelect(false);

            // Every icon is added to the container as its own item id, so the table value and item
            // ids are IconInfo objects.
            BeanItemContainer itemContainer = new BeanItemContainer(IconInfo.class);
            for (IconInfo icon : iconsInfo) {
                itemContainer.addItem(icon);
            }
            iconsTable.setContainerDataSource(itemContainer);

            // Only tabs built with showIcon get a second column with a clickable preview button
            // per row.
            if (showIcon) {
                iconsTable.addGeneratedColumn("icon", new Table.ColumnGenerator() {
                    @Override
                    public Object generateCell(Table table, Object o, Object o1) {

                        if (!(o instanceof IconInfo))
                            return null;

                        // Rows whose icon has no resource get an empty cell instead of a button.
                        Resource icon = ((IconInfo) o).getResource();
                        if (icon == null) {
                            return null;
                        }
                        Button button = new Button();
                        button.setStyleName("borderless");
                        button.setIcon(icon);
                        button.addClickListener((Button.ClickListener & Serializable) clickEvent -> editor.showIcon(((IconInfo) o)));

                        return button;
                    }
                });

                iconsTable.setVisibleColumns(new Object[]{"iconPreview", "icon"});
            } else {
                iconsTable.setVisibleColumns(new Object[]{"iconPreview"});
            }
            // Copies the picked row's path into the shared selection field, or null when the row
            // is deselected, unless the editor is selecting rows itself.
            iconsTable.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {

                if (editor.programSelectIcon)
                    return;

                IconInfo icon = (IconInfo) valueChangeEvent.getProperty().getValue();

                editor.selectedIconField.setValue(icon == null ? null : icon.getIconPath());
            });
            iconsTable.addItemClickListener(new ItemClickEvent.ItemClickListener() {
                @Override
                public void itemClick(ItemClickEvent itemClickEvent) {
                    // A left double-click on a row opens the preview for that icon.
                    if (itemClickEvent.getButton() == MouseEventDetails.MouseButton.LEFT && itemClickEvent.isDoubleClick()) {
                        Object itemId = itemClickEvent.getItemId();
                        if (itemId instanceof IconInfo) {
                            editor.showIcon((IconInfo) itemId);
                        }
                    }
                }
            });

            return iconsTable;
        }

        private HorizontalLayout createCaptionLayout(Table table) {
            final HorizontalLayout captionLayout = new HorizontalLayout();
            captionLayout.setWidth(100, Unit.PERCENTAGE);
            captionLayout.setSpacing(true);
            captionLayout.setMargin(new MarginInfo(false, true, false, true));

            Label filterLabel = new Label(editor.msg.getMessage("IconEditor.filter"));
            filterLabel.setSizeUndefined();
            captionLayout.addComponent(filterLabel);
            captionLayout.setComponentAlignment(filterLabel, Alignment.MIDDLE_LEFT);
            final TextField filterField = new TextField();
            filterField.setWidth(100, Unit.PERCENTAGE);
            // Each text change removes the previous filter before adding one, so at most one
            // filter is active; blank text shows all rows. The filter ignores case and matches
            // anywhere in the iconPreview property.
            filterField.addTextChangeListener((FieldEvents.TextChangeListener & Serializable) textChangeEvent -> {

                String filterIconName = textChangeEvent.getText();
                BeanItemContainer containerDataSource = (BeanItemContainer) table.getContainerDataSource();

                containerDataSource.removeAllContainerFilters();
                if (StringUtils.isNotBlank(filterIconName))
                    containerDataSource.addContainerFilter("iconPreview", filterIconName, true, false);
            });
            captionLayout.addComponent(filterField);
            captionLayout.setExpandRatio(filterField, 1);
            return captionLayout;
        }

        /**
         * Blank input clears the table selection and returns false. Otherwise the first icon whose
         * path equals the input exactly is selected and true is returned; with no match the
         * selection is cleared and false is returned.
         */
        public boolean selectIcon(@Nullable String iconPath) {
            if (StringUtils.isBlank(iconPath)) {
                iconsTable.setValue(null);
                return false;
            }

            IconInfo icon = iconsInfo.stream()
                    .filter(i -> Objects.equals(iconPath, i.getIconPath()))
                    .findFirst().orElse(null);

            if (icon != null) {
                int index = iconsInfo.indexOf(icon);
                // Scrolls so a match in the middle shows four rows above it: with 63 icons and
                // index 20, the first visible row is 16. Matches with index 5 or less, or within
                // the last five positions (for example index 60 of 63), are scrolled to the top of
                // the view directly.
                if (index > 5 && index < iconsInfo.size() - 5) {
                    iconsTable.setCurrentPageFirstItemIndex(index - 4);
                } else {
                    iconsTable.setCurrentPageFirstItemIndex(index);
                }
                iconsTable.setValue(icon);
                return true;
            } else {
                iconsTable.setValue(null);
                return false;
            }
        }
    }
}
