/*
 * A window for choosing an icon value for a given form field. editIcons rebuilds the content: a
 * read-only "Selected" field holding the current value, then a tab sheet with one filterable table
 * per icon source. The sources are icon-set enum constants parsed from configured Java classes,
 * image files under the web theme folders, a fixed list of built-in icon paths, and every
 * FontAwesome constant. Picking a row copies its icon path into the Selected field, switching tabs
 * re-selects that path in the new tab, and commit writes it back to the original field and closes.
 * The activating and programSelectIcon flags stop listeners from reacting to selections the code
 * makes itself.
 */
package com.telsaria.studio.ui.sd.layout;

import com.telsaria.studio.backend.appprops.DesktopAppPropertiesLoader;
import com.telsaria.studio.backend.appprops.WebAppPropertiesLoader;
import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.PreOrderTraversal;
import com.telsaria.studio.backend.ast.Visitor;
import com.telsaria.studio.backend.ast.VisitorAdapter;
import com.telsaria.studio.backend.ast.java.JavaParserHelper;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.backend.pm.ThemeManager;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.model.IconInfo;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.SourceType;
import com.telsaria.studio.common.model.base.BaseModule;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.CubaProject;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AbstractEditor;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.FieldEvents;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.FontIcon;
import com.vaadin.server.Resource;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.MouseEventDetails;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import groovyjarjarantlr.collections.AST;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class IconEditor extends AbstractEditor {
    private static final String ICON_NAME = "iconName";

    private App app;
    private Project project;
    private WebAppPropertiesLoader webAppPropertiesLoader;
    private DesktopAppPropertiesLoader desktopAppPropertiesLoader;

    private VerticalLayout layout;
    private Field iconField;
    private TabSheet tabSheet;
    private TextField selectedIconField;

    /**
     * True only while editIcons rebuilds the content, so the tab-change listener ignores events
     * that the rebuild itself fires.
     */
    private boolean activating = false;
    /**
     * Set around the selectIcon call in the tab-change listener so the table's value-change
     * listener does not copy that programmatic result into selectedIconField. Example:
     * "icons/ok.png" is selected and the user opens a tab without that path; selectIcon clears
     * that table, but the Selected field keeps "icons/ok.png" instead of turning to null.
     */
    private boolean programSelectIcon = false;

    private final AstGenerator astGenerator;

    public IconEditor(
            App app, Messages msg, Project project, WebAppPropertiesLoader webAppPropertiesLoader,
            DesktopAppPropertiesLoader desktopAppPropertiesLoader, AstGenerator astGenerator
    ) {
        super(app, msg.get("IconEditor.title"));
        this.app = app;
        this.project = project;
        this.webAppPropertiesLoader = webAppPropertiesLoader;
        this.desktopAppPropertiesLoader = desktopAppPropertiesLoader;
        this.astGenerator = astGenerator;

        setWidth(500.0f, Sizeable.Unit.PIXELS);
        setHeight(600.0f, Sizeable.Unit.PIXELS);
        setResizable(false);
    }

    /**
     * Relies on layout having been built by initContentLayout. It always returns true, and it can
     * be called again for another field because the content is cleared and rebuilt each time.
     */
    public boolean editIcons(Module module, Field iconField) {
        activating = true;
        try {
            this.iconField = iconField;

            // Without this, a second call would stack a new Selected row and tab sheet under the
            // old ones.
            layout.removeAllComponents();
            createSelectedIcon();
            createTabSheet(module, iconField);
        } finally {
            activating = false;
        }

        return true;
    }

    /**
     * Must run before createTabSheet, which writes the field's current value into
     * selectedIconField.
     */
    protected void createSelectedIcon() {
        com.vaadin.ui.Label selectedIconCaptionLab = new com.vaadin.ui.Label();
        selectedIconCaptionLab.setSizeUndefined();
        selectedIconCaptionLab.setValue("Selected: ");

        selectedIconField = new TextField();
        // Disabled so the value can only change through table selection.
        selectedIconField.setEnabled(false);
        selectedIconField.setNullRepresentation("<none>");
        selectedIconField.setWidth(100f, Sizeable.Unit.PERCENTAGE);

        HorizontalLayout selectedBox = new HorizontalLayout(selectedIconCaptionLab, selectedIconField);
        selectedBox.setWidth(100f, Sizeable.Unit.PERCENTAGE);
        selectedBox.setSpacing(true);
        selectedBox.setExpandRatio(selectedIconField, 1.0f);
        selectedBox.setComponentAlignment(selectedIconCaptionLab, Alignment.MIDDLE_LEFT);
        layout.addComponent(selectedBox);
    }

    /**
     * Tab order is icon set, app icons, built-in icons, FontAwesome. The current value is matched
     * in the earlier groups first, and those results decide whether later tabs try to match and
     * which tab opens first.
     */
    protected void createTabSheet(Module module, Field iconField) {
        tabSheet = new TabSheet();
        tabSheet.setSizeFull();

        // Record which group matched the field's current value; an icon-set match is counted as an
        // app match.
        boolean appSelectedIcon = false;
        boolean cubaSelectedIcon = false;
        boolean fontAwesomeSelectedIcon = false;

        String currIconValue = (String) iconField.getValue();
        selectedIconField.setValue(StringUtils.trimToNull(currIconValue));

        List<IconInfo> icons;

        // The icon-set tab exists only for projects passing the platform_6_8_plus check, and it is
        // left out when no icon-set constants are found.
        if (BaseProjectVersions.platform_6_8_plus(project.getBaseProjectsGroup())) {
            icons = loadIconSet(module);

            if (!icons.isEmpty()) {
                IconsContent iconSetContent = new IconsContent(icons, true);

                appSelectedIcon = iconSetContent.selectIcon(currIconValue);
                tabSheet.addTab(iconSetContent, msg.get("IconEditor.iconSet"));
            }
        }

        // The app-icons tab is built without the preview column (second argument false) and is
        // left out when the theme folders hold no images.
        icons = loadAppIcons();
        if (!icons.isEmpty()) {
            IconsContent appIconsContent = new IconsContent(icons, false);

            appSelectedIcon |= appIconsContent.selectIcon(currIconValue);
            tabSheet.addTab(appIconsContent, msg.get("IconEditor.appIcons"));
        }

        // The built-in tab is always added; its list is fixed and never empty.
        icons = loadCubaIcons();
        IconsContent cubaIconsContent = new IconsContent(icons, true);

        String useFontIconsValue = webAppPropertiesLoader.getProperty("cuba.web.useFontIcons");
        // Font icons count as on when the property is blank or parses as true, ignoring case. So
        // "TRUE" turns them on, and "no" or "false" turns them off.
        boolean useFontIcons = StringUtils.isBlank(useFontIconsValue) || Boolean.parseBoolean(useFontIconsValue);
        // With font icons off and the value already matched in the app or icon-set tabs, the
        // built-in tab is not asked, so it starts with no selection.
        if (!appSelectedIcon || useFontIcons) {
            cubaSelectedIcon = cubaIconsContent.selectIcon(currIconValue);
        }
        tabSheet.addTab(cubaIconsContent, msg.get("IconEditor.cubaIcons"));

        IconsContent fontAwesomeIconsContent = null;
        // The FontAwesome tab is offered only for Gui and Web modules with font icons on, and it
        // tries the current value only when no earlier group matched it.
        if ((module instanceof Module.Gui || module instanceof Module.Web) && useFontIcons) {
            icons = loadFontAwesomeIcons();
            if (!icons.isEmpty()) {
                fontAwesomeIconsContent = new IconsContent(icons, true);

                if (!appSelectedIcon && !cubaSelectedIcon) {
                    fontAwesomeSelectedIcon = fontAwesomeIconsContent.selectIcon(currIconValue);
                }
                tabSheet.addTab(fontAwesomeIconsContent, msg.get("IconEditor.fontAwesome"));
            }
        }

        // If only an app or icon-set match occurred, or none, the sheet keeps its default
        // selection, the first tab added.
        if (cubaSelectedIcon) {
            tabSheet.setSelectedTab(cubaIconsContent);
        } else if (fontAwesomeSelectedIcon) {
            tabSheet.setSelectedTab(fontAwesomeIconsContent);
        }

        // Carries the chosen path across tabs: the newly shown table highlights the same path if
        // it holds it, or clears its own selection.
        tabSheet.addSelectedTabChangeListener(new TabSheet.SelectedTabChangeListener() {
            @Override
            public void selectedTabChange(TabSheet.SelectedTabChangeEvent event) {
                if (activating) {
                    return;
                }

                Component selectedTab = tabSheet.getSelectedTab();
                if (selectedTab instanceof IconsContent) {
                    // Reads the Selected field rather than the old tab's table, because the field
                    // is the single source of the current choice.
                    String selectedIcon = selectedIconField.getValue();
                    programSelectIcon = true;

                    try {
                        ((IconsContent) selectedTab).selectIcon(selectedIcon);
                    } finally {
                        programSelectIcon = false;
                    }
                }
            }
        });

        layout.addComponent(tabSheet);
        // Gives the tab sheet all height left below the Selected row.
        layout.setExpandRatio(tabSheet, 1.0f);
    }

    /**
     * Resolves the Java source paths of icon-set classes named by the iconsConfig property, parses
     * each one, and collects enum constant names with their string values. For a Gui module the
     * single value comes from the base project's WEB scope. For Web or Desktop modules every
     * configured class is resolved with loadIconPath, and those that cannot be found are skipped.
     * Other module types yield an empty list.
     */
    private List<IconInfo> loadIconSet(Module module) {
        // A LinkedHashSet keeps configuration order and drops a class path named twice.
        Set<Path> configPaths = new LinkedHashSet<>();
        if (module instanceof Module.Gui) {
            CubaProject cubaProject = project.getBaseProject(CubaProject.class, true);
            String iconConfig = cubaProject.getProperty(BaseProject.PropertyScope.WEB, "cuba.iconsConfig");
            if (StringUtils.isNotBlank(iconConfig)) {
                BaseModule.Gui cubaGuiModule = cubaProject.getModule(BaseModule.Gui.class);
                if (cubaGuiModule != null) {
                    Path iconConfigPath = cubaGuiModule.getClassPath(iconConfig);
                    configPaths.add(iconConfigPath);
                }
            }
        } else if (module instanceof Module.Web || module instanceof Module.Desktop) {
            List<String> iconConfigs = module instanceof Module.Web
                    ? webAppPropertiesLoader.getProperties("cuba.iconsConfig")
                    : desktopAppPropertiesLoader.getProperties("cuba.iconsConfig");

            for (String iconConfig : iconConfigs) {
                Path iconPath = loadIconPath(iconConfig, module,
                        module instanceof Module.Web ? BaseModule.Web.class : BaseModule.Desktop.class);
                if (iconPath != null) {
                    configPaths.add(iconPath);
                }
            }
        }

        // Merging in file order means a constant name met again in a later file replaces the
        // earlier value but keeps its first position, as LinkedHashMap does on re-insertion.
        Map<String, String> foundIcons = new LinkedHashMap<>();
        for (Path configPath : configPaths) {
            String configSource = StudioFiles.readString(configPath);

            AST ast = astGenerator.generate(new StringReader(configSource), "", SourceType.JAVA);
            AstNode root = astGenerator.wrap(ast, null);

            IconSetVisitor loadVisitor = new IconSetVisitor();
            PreOrderTraversal traversal = new PreOrderTraversal(loadVisitor);
            traversal.process(root);

            foundIcons.putAll(loadVisitor.getValues());
        }

        List<IconInfo> result = new ArrayList<>();
        for (Map.Entry<String, String> iconEntry : foundIcons.entrySet()) {
            // Only values of the form "font-icon:NAME" get a preview glyph; any other value gives
            // a null icon.
            FontIcon foundIcon = findIconBySource(iconEntry.getValue());

            // The constant name goes in the second slot, the same one that holds paths such as
            // "icons/ok.png" in the other tabs, so the constant name is what gets matched and
            // written back.
            IconInfo iconInfo = new IconInfo(foundIcon, iconEntry.getKey());

            result.add(iconInfo);
        }
        return result;
    }

    @Nullable
    private FontIcon findIconBySource(String iconPath) {
        if (!StringUtils.startsWith(iconPath, "font-icon:")) {
            return null;
        }

        String previewIconName = StringUtils.substring(iconPath, "font-icon:".length());

        try {
            return FontAwesome.valueOf(previewIconName);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Nullable
    private Path loadIconPath(String className, Module projectModule, Class<? extends BaseModule> baseModuleClass) {
        Path classPath = projectModule.getClassPath(className, SourceType.JAVA.getExt());
        if (Files.exists(classPath)) {
            return classPath;
        }

        Module guiModule = project.getModuleOrNull(Module.Gui.class);
        if (guiModule != null) {
            classPath = guiModule.getClassPath(className, SourceType.JAVA.getExt());
            if (Files.exists(classPath)) {
                return classPath;
            }
        }

        for (BaseProject baseProject : project.allBaseProjects()) {
            BaseModule baseModule = baseProject.getModule(baseModuleClass);
            if (baseModule != null) {
                classPath = baseModule.getClassPath(className);
                if (Files.exists(classPath)) {
                    return classPath;
                }
            }

            BaseModule.Gui guiBaseModule = baseProject.getModule(BaseModule.Gui.class);
            if (guiBaseModule != null) {
                classPath = guiBaseModule.getClassPath(className);
                if (Files.exists(classPath)) {
                    return classPath;
                }
            }
        }

        return null;
    }

    /**
     * Each constant's value has the form "font-icon:NAME", the same form that findIconBySource
     * parses back.
     */
    private List<IconInfo> loadFontAwesomeIcons() {
        List<IconInfo> result = new ArrayList<>();
        for (FontAwesome fontAwesome : FontAwesome.values()) {
            result.add(new IconInfo(fontAwesome, "font-icon:" + fontAwesome.name()));
        }
        return result;
    }

    /**
     * Uses the theme named by the web theme property, or the project's default theme when the
     * property is blank. It walks two possible theme folders and keeps only those that exist.
     * Paths are made relative to each root, so the same file in both folders appears twice with
     * the same path.
     */
    private List<IconInfo> loadAppIcons() {
        String themeName = webAppPropertiesLoader.getProperty("cuba.web.theme");
        if (StringUtils.isBlank(themeName)) {
            themeName = ThemeManager.getDefaultTheme(project);
        }

        // Example: with theme "mytheme", the file
        // <project>/modules/web/themes/mytheme/icons/logo.png becomes "icons/logo.png".
        Path themeIconPath = Paths.get(project.getPath(), "modules", "web", "themes", themeName);
        Path appStaticThemResource = Paths.get(project.getPath(), "modules", "web", "web", "VAADIN", "themes", themeName);

        List<IconInfo> result = new ArrayList<>();
        try {
            if (Files.exists(themeIconPath)) {
                Files.walkFileTree(themeIconPath, new AppIconsFileVisitor(themeIconPath, result));
            }
            if (Files.exists(appStaticThemResource)) {
                Files.walkFileTree(appStaticThemResource, new AppIconsFileVisitor(appStaticThemResource, result));
            }
            return result;
        } catch (IOException e) {
            return result;
        }
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout bottomLayout) {
        layout = new VerticalLayout();
        layout.setSizeFull();
        layout.setSpacing(true);

        contentLayout.setSizeFull();
        contentLayout.addComponent(layout);
        contentLayout.setExpandRatio(layout, 1.0f);

        super.initContentLayout(contentLayout, bottomLayout);
    }

    @Override
    protected void initBottomLayout(HorizontalLayout bottomLayout) {
        super.initBottomLayout(bottomLayout);

        Button showIconBtn = new StudioButton(msg.get("IconEditor.showIcon"));
        showIconBtn.addClickListener((Button.ClickListener & Serializable) event -> {
            Component selectedTab = tabSheet.getSelectedTab();
            if (!(selectedTab instanceof IconsContent))
                return;

            IconInfo selectedValue = ((IconsContent) selectedTab).getSelectedIcon();

            showIcon(selectedValue);
        });

        bottomLayout.addComponent(showIconBtn, 0);
        bottomLayout.setComponentAlignment(showIconBtn, Alignment.MIDDLE_LEFT);
    }

    /**
     * A null selection opens nothing.
     */
    private void showIcon(IconInfo selectedValue) {
        if (selectedValue != null) {
            IconPreviewWindow iconPreviewWindow = new IconPreviewWindow(msg, selectedValue);
            app.showWindow(iconPreviewWindow);
        }
    }

    @Override
    protected void commit() {
        FormHelper.setPropertyValue(iconField, selectedIconField.getValue());

        close();
    }

    /**
     * A fixed list of built-in icon paths, each paired with a FontAwesome glyph shown as its
     * preview. The paths differ, but a glyph may repeat, for example TIMES for close, item-remove
     * and remove.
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
     * Collects every file ending in .png, .jpeg, .jpg, .gif or .svg under a theme root. The match
     * is case-sensitive, so "LOGO.PNG" is skipped.
     */
    private static class AppIconsFileVisitor extends SimpleFileVisitor<Path> {

        private Path themePath;
        private final List<IconInfo> result;

        public AppIconsFileVisitor(Path themePath, List<IconInfo> result) {
            this.themePath = themePath;
            this.result = result;
        }

        @Override
        public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) throws IOException {
            super.visitFile(path, attrs);
            if (!attrs.isDirectory()) {
                String fileName = path.getFileName().toString();
                if (fileName.endsWith(".png")
                        || fileName.endsWith(".jpeg")
                        || fileName.endsWith(".jpg")
                        || fileName.endsWith(".gif")
                        || fileName.endsWith(".svg")) {

                    // Drops the root's name elements and uses forward slashes. Root
                    // .../themes/mytheme with file .../themes/mytheme/img/a.png gives "img/a.png".
                    String iconPath = StudioFiles.toUnix(
                            path.subpath(themePath.getNameCount(), path.getNameCount()));
                    result.add(new IconInfo(path, iconPath));
                }
            }
            return FileVisitResult.CONTINUE;
        }
    }

    /**
     * One tab: a filter row above a single-select table of IconInfo beans. The bean objects serve
     * as the table's item ids.
     */
    private class IconsContent extends VerticalLayout {

        private final Table iconsTable;
        private List<IconInfo> iconsInfo;
        private boolean showIcon;

        public IconsContent(List<IconInfo> iconsInfo, boolean showIcon) {
            this.iconsInfo = iconsInfo;
            this.showIcon = showIcon;

            // Sorts the caller's list in place, by IconInfo's natural order, before the table is
            // filled, so table rows and the indexOf positions used in selectIcon follow the same
            // order.
            Collections.sort(iconsInfo);

            setStyleName("icon-layout");
            setSizeFull();
            setSpacing(true);
            setMargin(new MarginInfo(true, false, false, false));

            iconsTable = createIconsTable();

            HorizontalLayout captionLayout = createCaptionLayout(iconsTable);

            addComponents(captionLayout, iconsTable);
            setExpandRatio(iconsTable, 1.0f);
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

            BeanItemContainer<IconInfo> iconsBean = new BeanItemContainer<>(IconInfo.class);
            for (IconInfo iconInfo : iconsInfo) {
                iconsBean.addItem(iconInfo);
            }
            iconsTable.setContainerDataSource(iconsBean);

            // The preview column shows each row's resource on a borderless button that opens the
            // preview window. Rows without a resource get an empty cell.
            if (showIcon) {
                iconsTable.addGeneratedColumn("icon",
                        new Table.ColumnGenerator() {
                            @Override
                            public Object generateCell(Table source, Object itemId, Object columnId) {
                                if (!(itemId instanceof IconInfo))
                                    return null;

                                Resource resource = ((IconInfo) itemId).getResource();
                                if (resource == null)
                                    return null;

                                Button resourceBtn = new Button();
                                resourceBtn.setStyleName("borderless");
                                resourceBtn.setIcon(resource);
                                resourceBtn.addClickListener((Button.ClickListener & Serializable) event -> showIcon((IconInfo) itemId));
                                return resourceBtn;
                            }
                        });
                iconsTable.setVisibleColumns("iconPreview", "icon");
            } else {
                iconsTable.setVisibleColumns("iconPreview");
            }

            // Copies a user's selection into the Selected field, and writes null when the
            // selection is cleared.
            iconsTable.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
                if (programSelectIcon) {
                    return;
                }

                IconInfo selectedIcon = (IconInfo) event.getProperty().getValue();
                selectedIconField.setValue(selectedIcon == null ? null : selectedIcon.getIconPath());
            });

            iconsTable.addItemClickListener(new ItemClickEvent.ItemClickListener() {
                @Override
                public void itemClick(ItemClickEvent event) {
                    // A left double-click on a real item commits whatever the Selected field
                    // holds.
                    if (event.getButton() == MouseEventDetails.MouseButton.LEFT && event.isDoubleClick()) {
                        Object itemId = event.getItemId();
                        if (itemId instanceof IconInfo) {
                            commit();
                        }
                    }
                }
            });

            return iconsTable;
        }

        private HorizontalLayout createCaptionLayout(Table iconsTable) {
            HorizontalLayout captionLayout = new HorizontalLayout();
            captionLayout.setWidth(100f, Sizeable.Unit.PERCENTAGE);
            captionLayout.setSpacing(true);
            captionLayout.setMargin(new MarginInfo(false, true, false, true));

            Label filterLab = new Label(msg.get("IconEditor.filter"));
            filterLab.setSizeUndefined();
            captionLayout.addComponent(filterLab);
            captionLayout.setComponentAlignment(filterLab, Alignment.MIDDLE_LEFT);

            TextField filterFiled = new TextField();
            filterFiled.setWidth(100f, Sizeable.Unit.PERCENTAGE);
            // Each change replaces the previous filter. Non-blank text keeps rows whose
            // iconPreview contains it anywhere, ignoring case, so "arr" matches "ARROWS". Blank
            // text shows all rows.
            filterFiled.addTextChangeListener((FieldEvents.TextChangeListener & Serializable) event -> {
                String text = event.getText();

                BeanItemContainer containerDataSource = (BeanItemContainer) iconsTable.getContainerDataSource();
                containerDataSource.removeAllContainerFilters();

                if (StringUtils.isNotBlank(text)) {
                    containerDataSource.addContainerFilter("iconPreview", text, true, false);
                }
            });
            captionLayout.addComponent(filterFiled);
            captionLayout.setExpandRatio(filterFiled, 1.0f);
            return captionLayout;
        }

        /**
         * Returns whether the value was found, so that createTabSheet can choose tabs. A blank or
         * unknown value clears the table's selection and returns false.
         */
        public boolean selectIcon(@Nullable String iconValue) {
            if (StringUtils.isBlank(iconValue)) {
                iconsTable.setValue(null);
                return false;
            }

            // Matches the first entry whose icon path equals the value exactly; there is no
            // trimming and no case folding.
            IconInfo toSelect = iconsInfo.stream()
                    .filter(iconInfo -> Objects.equals(iconValue, iconInfo.getIconPath()))
                    .findFirst().orElse(null);

            if (toSelect != null) {
                int elementPosition = iconsInfo.indexOf(toSelect);
                // Away from both ends, the table scrolls so the match has four rows above it.
                // Example: with 64 icons, a match at index 20 puts index 16 first, while a match
                // at index 3 or at index 60 is put first itself.
                if (elementPosition > 5 && elementPosition < iconsInfo.size() - 5) {
                    iconsTable.setCurrentPageFirstItemIndex(elementPosition - 4);
                } else {
                    iconsTable.setCurrentPageFirstItemIndex(elementPosition);
                }

                iconsTable.setValue(toSelect);
                return true;
            } else {
                iconsTable.setValue(null);
                return false;
            }
        }
    }

    /**
     * On each enum constant definition, records the constant's name mapped to the text of the
     * descendant node picked by the token-type check, with its quotes trimmed. A repeated name
     * keeps its last value.
     */
    private class IconSetVisitor extends VisitorAdapter {

        private Map<String, String> values = new LinkedHashMap<>();

        public void visitEnumConstantDef(AstNode t, Visitor.VisitType visit) {
            // Only the opening visit counts, so each constant is recorded once and not again when
            // it is closed.
            if (visit != Visitor.VisitType.OPENING_VISIT)
                return;

            String constantName = JavaParserHelper.getIdentifierFindChild(t);
            // token type ids of the parsed Java grammar
            AstNode elistNode = t.find(input -> input != null
                    && input.getType() == 139
                    && input.getParent().getType() == 28
                    && input.getNthParent(2).getType() == 34);
            values.put(constantName, JavaParserHelper.trimQuotes(elistNode.getText()));
        }

        public Map<String, String> getValues() {
            return values;
        }
    }
}
