/*
 * Builds a fixed-size dialog for picking an icon for a form field, offering up to four tabs:
 * icon-set enums parsed from Java sources, image files in the web theme folders, a fixed built-in
 * list, and every FontAwesome constant for web or GUI modules with font icons enabled. editIcons
 * clears the layout made by initContentLayout, adds a read-only text field holding the chosen
 * path, then builds the tabs and preselects the field's current value. Each tab is an IconsContent
 * whose table writes its selection back into that text field, and switching tabs reselects the
 * same path on the new tab. commit, also reached by double-clicking a row, copies the text field
 * into the edited field and closes the window.
 */
package com.telsaria.studio.ui.sd.layout;

import com.telsaria.studio.backend.appprops.AppProperties;
import com.telsaria.studio.backend.appprops.DesktopAppProperties;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstVisitor;
import com.telsaria.studio.backend.ast.AstWalker;
import com.telsaria.studio.backend.ast.GroovyAstParser;
import com.telsaria.studio.backend.ast.Visitor.VisitType;
import com.telsaria.studio.backend.ast.util.AstTexts;
import com.telsaria.studio.backend.pm.ProjectDescriptors;
import com.telsaria.studio.backend.pm.ProjectGroups;
import com.telsaria.studio.common.FileOperations;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.IconEntry;
import com.telsaria.studio.common.model.ScriptLanguage;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.DesktopModule;
import com.telsaria.studio.common.model.GuiDependencyGroup;
import com.telsaria.studio.common.model.WebModule;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.BaseProject.PropertyScope;
import com.telsaria.studio.common.model.base.ProjectProperties;
import com.telsaria.studio.common.model.base.BaseDesktopModule;
import com.telsaria.studio.common.model.base.BaseModule;
import com.telsaria.studio.common.model.base.BaseWebModule;
import com.telsaria.studio.common.model.base.ModuleBase;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AbstractEditorWindow;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.FieldEvents;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.FontIcon;
import com.vaadin.server.Resource;
import com.vaadin.server.Sizeable.Unit;
import com.vaadin.shared.MouseEventDetails.MouseButton;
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
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

import lombok.SneakyThrows;

import org.apache.commons.lang.StringUtils;

public class IconEditor extends AbstractEditorWindow {

    private static final String ICON_NAME = "iconName";

    private App app;
    private Project project;
    private AppProperties webAppPropertiesLoader;
    private DesktopAppProperties desktopAppPropertiesLoader;
    private VerticalLayout layout;

    private Field iconField;

    TabSheet tabSheet;

    TextField selectedIconField;

    /**
     * True while editIcons rebuilds the tabs, so the tab-change listener ignores changes made
     * during setup.
     */
    boolean activating = false;
    /**
     * Set while the tab-change listener reselects the current path on a newly shown tab, so the
     * table's value listener does not write that programmatic selection back into
     * selectedIconField. Without it, switching to a tab that lacks the icon would clear the chosen
     * path.
     */
    boolean programSelectIcon = false;

    private final GroovyAstParser astGenerator;

    public IconEditor(App app, Messages msg, Project project, AppProperties webAppPropertiesLoader, DesktopAppProperties desktopAppPropertiesLoader, GroovyAstParser astGenerator) {
        super(app, msg.getMessage("IconEditor.title"));
        this.app = app;
        this.project = project;
        this.webAppPropertiesLoader = webAppPropertiesLoader;
        this.desktopAppPropertiesLoader = desktopAppPropertiesLoader;
        this.astGenerator = astGenerator;

        setWidth(500, Unit.PIXELS);
        setHeight(600, Unit.PIXELS);

        setResizable(false);
    }

    /**
     * Rebuilds the whole content for a new field, so one window can be reused. layout is created
     * in initContentLayout, which must have run first. The result is always true.
     */
    public boolean editIcons(Module module, Field field) {
        activating = true;
        try {
            this.iconField = field;

            layout.removeAllComponents();

            createSelectedIcon();

            createTabSheet(module, field);

        } finally {
            activating = false;
        }

        return true;
    }

    protected void createSelectedIcon() {
        Label label = new Label();
        label.setSizeUndefined();
        label.setValue("Selected: ");

        // Read-only display of the current choice; it is the single value commit writes back, and
        // every tab's table updates it.
        selectedIconField = new TextField();
        selectedIconField.setEnabled(false);
        selectedIconField.setNullRepresentation("<none>");
        selectedIconField.setWidth(100, Unit.PERCENTAGE);

        HorizontalLayout horizontalLayout = new HorizontalLayout(label, selectedIconField);
        horizontalLayout.setWidth(100, Unit.PERCENTAGE);
        horizontalLayout.setSpacing(true);
        horizontalLayout.setExpandRatio(selectedIconField, 1f);
        horizontalLayout.setComponentAlignment(label, Alignment.MIDDLE_LEFT);

        layout.addComponent(horizontalLayout);
    }

    protected void createTabSheet(Module module, Field field) {
        tabSheet = new TabSheet();
        tabSheet.setSizeFull();

        String iconName = (String) field.getValue();

        // trimToNull makes a blank or whitespace-only value show as the null representation rather
        // than as an empty box.
        selectedIconField.setValue(StringUtils.trimToNull(iconName));

        // Tracks whether the icon-set or application tab already matched the current value; later
        // tabs use it to decide whether to try a selection of their own.
        boolean selectedOnAnyTab = false;

        //add icon set tab
        if (ProjectGroups.isBaseProjectsGroup(project.getBaseProjectsGroup())) {
            List<IconEntry> iconSetIcons = loadIconSet(module);

            if (!iconSetIcons.isEmpty()) {
                IconsContent iconSetIconsContent = new IconsContent(IconEditor.this, iconSetIcons, true);

                selectedOnAnyTab = iconSetIconsContent.selectIcon(iconName);

                tabSheet.addTab(iconSetIconsContent, msg.getMessage("IconEditor.iconSet"));
            }
        }

        //add application icons tab
        List<IconEntry> appIcons = loadAppIcons();
        if (!appIcons.isEmpty()) {
            IconsContent appIconsContent = new IconsContent(IconEditor.this, appIcons, false);

            // The or-assignment keeps a match found on the icon-set tab even when this tab has no
            // match.
            selectedOnAnyTab |= appIconsContent.selectIcon(iconName);

            tabSheet.addTab(appIconsContent, msg.getMessage("IconEditor.appIcons"));
        }

        //add cuba icons tab
        List<IconEntry> cubaIcons = loadCubaIcons();
        IconsContent cubaIconsContent = new IconsContent(IconEditor.this, cubaIcons, true);

        boolean isCubaIconSelected = false;

        boolean useFontIcons;
        // Blank or any case of "true" enables font icons; any other text disables them. For
        // example "" gives true, "TRUE" gives true, and "false" or "yes" give false, because
        // parseBoolean accepts only "true".
        String useFontIconsStr = webAppPropertiesLoader.getProperty("cuba.web.useFontIcons");
        if (StringUtils.isBlank(useFontIconsStr) || Boolean.parseBoolean(useFontIconsStr))
            useFontIcons = true;
        else
            useFontIcons = false;

        // The built-in tab is searched unless an earlier tab already matched and font icons are
        // off. With a match earlier and font icons on, it is still searched, so a path present on
        // both tabs is selected on this tab too.
        if (!(selectedOnAnyTab && !useFontIcons)) {
            isCubaIconSelected = cubaIconsContent.selectIcon(iconName);
        }

        tabSheet.addTab(cubaIconsContent, msg.getMessage("IconEditor.cubaIcons"));

        //add font awesome tab
        boolean isFontAwesomeSelected = false;
        IconsContent fontAwesomeContent = null;
        // The FontAwesome tab exists only for GUI or web modules and only when font icons are
        // enabled.
        if ((module instanceof GuiDependencyGroup || module instanceof WebModule) && useFontIcons) {
            List<IconEntry> fontAwesomeIcons = loadFontAwesomeIcons();
            if (!fontAwesomeIcons.isEmpty()) {
                fontAwesomeContent = new IconsContent(IconEditor.this, fontAwesomeIcons, true);

                // FontAwesome is searched only when no earlier tab matched, so the same path is
                // never highlighted there in addition to another tab.
                if (!(selectedOnAnyTab || isCubaIconSelected))
                    isFontAwesomeSelected = fontAwesomeContent.selectIcon(iconName);

                tabSheet.addTab(fontAwesomeContent, msg.getMessage("IconEditor.fontAwesome"));
            }
        }

        // Only matches on the built-in or FontAwesome tabs switch the visible tab explicitly;
        // otherwise the tab sheet keeps whichever tab it shows after the tabs were added.
        if (isCubaIconSelected) {
            tabSheet.setSelectedTab(cubaIconsContent);
        } else if (isFontAwesomeSelected) {
            tabSheet.setSelectedTab(fontAwesomeContent);
        }

        tabSheet.addSelectedTabChangeListener(new TabSheet.SelectedTabChangeListener() {
            @Override
            public void selectedTabChange(TabSheet.SelectedTabChangeEvent event) {
                if (activating)
                    return;

                Component selectedTab = tabSheet.getSelectedTab();
                if (!(selectedTab instanceof IconsContent))
                    return;

                // The text field, not the previous tab's table, holds the current choice, so the
                // same path is looked up on the new tab.
                String text = selectedIconField.getValue();

                programSelectIcon = true;
                try {
                    IconsContent content = (IconsContent) selectedTab;

                    // selectIcon clears the table when the path is absent, but programSelectIcon
                    // keeps that from clearing the text field.
                    content.selectIcon(text);
                } finally {
                    programSelectIcon = false;
                }
            }
        });

        layout.addComponent(tabSheet);
        layout.setExpandRatio(tabSheet, 1f);
    }

    /**
     * Load icons from Java-file with icon-set declaration.
     */
    private List<IconEntry> loadIconSet(Module module) {
        // A LinkedHashSet drops a file that more than one configured icon set resolves to, while
        // keeping the configured order.
        Set<Path> iconSetFiles = new LinkedHashSet<>();
        if (module instanceof GuiDependencyGroup) {
            // For a GUI dependency group the icon set comes from the web-scope property of the
            // project's base properties and is resolved only in that base project's BaseModule
            // section.
            ProjectProperties projectProperties = project.findBaseProject(ProjectProperties.class, true);

            String iconSetName = projectProperties.getProperty(PropertyScope.WEB, "cuba.iconsConfig");
            if (StringUtils.isNotBlank(iconSetName)) {
                BaseModule baseModule = projectProperties.getSection(BaseModule.class);
                if (baseModule != null) {
                    iconSetFiles.add(baseModule.resolvePath(iconSetName));
                }
            }
        } else if (module instanceof WebModule || module instanceof DesktopModule) {
            Collection<String> iconSets;
            if (module instanceof WebModule) {
                // Web and desktop modules read every configured icon-set name from their own
                // application properties and resolve each one through loadIconPath; names that
                // resolve nowhere are skipped.
                iconSets = webAppPropertiesLoader.getProperties("cuba.iconsConfig");
            } else {
                iconSets = desktopAppPropertiesLoader.getProperties("cuba.iconsConfig");
            }

            for (String iconSetName : iconSets) {
                Path path = loadIconPath(iconSetName, module, module instanceof WebModule ? BaseWebModule.class : BaseDesktopModule.class);

                if (path != null) {
                    iconSetFiles.add(path);
                }
            }
        }

        Map<String, String> iconLines = new LinkedHashMap<>();

        for (Path file : iconSetFiles) {
            String source = FileOperations.readFile(file);
            // Each file is parsed as Java and converted to the AST node tree that IconSetVisitor
            // walks to collect enum constants and their icon sources.
            AST ast = astGenerator.parse(new StringReader(source), "", ScriptLanguage.JAVA);
            AstNode root = astGenerator.convert(ast, null);

            IconSetVisitor visitor = new IconSetVisitor(this);
            AstWalker walker = new AstWalker(visitor);
            walker.walk(root);

            // putAll lets a later file replace an entry with the same constant name from an
            // earlier file.
            iconLines.putAll(visitor.getValues());
        }

        List<IconEntry> list = new ArrayList<>();

        for (Map.Entry<String, String> line : iconLines.entrySet()) {
            // The key is the enum constant name and becomes the entry's path, so choosing an icon
            // here stores the constant name. The value gives the preview glyph when it is a
            // font-icon source; otherwise the preview is null.
            FontIcon icon = findIconBySource(line.getValue());
            list.add(new IconEntry(icon, line.getKey()));
        }

        return list;
    }

    @Nullable
    private FontIcon findIconBySource(String iconSourceLine) {
        String prefix = "font-icon:";
        if (!StringUtils.startsWith(iconSourceLine, prefix)) {
            return null;
        }

        String fontAwesome = StringUtils.substring(iconSourceLine, prefix.length());
        try {
            return FontAwesome.valueOf(fontAwesome);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Nullable
    private Path loadIconPath(String iconSetName, Module module, Class<? extends ModuleBase> sectionClass) {
        boolean fileExists;

        //1st step - check module
        Path resolvePath = module.resolvePath(iconSetName, ScriptLanguage.JAVA.getExt());
        fileExists = Files.exists(resolvePath);
        if (fileExists) {
            return resolvePath;
        }

        //2nd step - check gui module of the project
        GuiDependencyGroup dependencyGroup = project.findModule(GuiDependencyGroup.class);
        if (dependencyGroup != null) {
            resolvePath = dependencyGroup.resolvePath(iconSetName, ScriptLanguage.JAVA.getExt());
            fileExists = Files.exists(resolvePath);
            if (fileExists) {
                return resolvePath;
            }
        }

        //3rd step - check sections of base projects
        for (BaseProject baseProject : project.getBaseProjects()) {
            //check module section of the given class
            ModuleBase baseWebModule = baseProject.getSection(sectionClass);
            if (baseWebModule != null) {
                resolvePath = baseWebModule.resolvePath(iconSetName);
                fileExists = Files.exists(resolvePath);
                if (fileExists) {
                    return resolvePath;
                }
            }

            //4th step - check base module section
            BaseModule baseSection = baseProject.getSection(BaseModule.class);
            if (baseSection != null) {
                resolvePath = baseSection.resolvePath(iconSetName);
                fileExists = Files.exists(resolvePath);
                if (fileExists) {
                    return resolvePath;
                }
            }
        }

        return null;
    }

    /**
     * Each entry's path is "font-icon:" plus the constant name, the same form findIconBySource
     * parses back, so a saved value matches this tab again when the editor reopens.
     */
    private List<IconEntry> loadFontAwesomeIcons() {
        List<IconEntry> res = new ArrayList<>();

        for (FontAwesome value : FontAwesome.values()) {
            res.add(new IconEntry(value, "font-icon:" + value.name()));
        }

        return res;
    }

    private List<IconEntry> loadAppIcons() {
        // A blank theme property falls back to the project's default theme, so both search folders
        // always have a theme name.
        String appTheme = webAppPropertiesLoader.getProperty("cuba.web.theme");
        if (StringUtils.isBlank(appTheme)) {
            appTheme = ProjectDescriptors.getDefaultTheme(project);
        }

        // Two theme locations are scanned, and icons from both land in one list. For example, with
        // project path /p and theme "mytheme", the first is /p/modules/web/themes/mytheme.
        final Path gradleThemesPath = Paths.get(project.getPath(), "modules", "web", "themes", appTheme);
        final Path vaadinThemesPath = Paths.get(project.getPath(), "modules", "web", "web", "VAADIN", "themes", appTheme);

        List<IconEntry> result = new ArrayList<>();

        try {
            if (Files.exists(gradleThemesPath)) {
                Files.walkFileTree(gradleThemesPath, new AppIconsFileVisitor(gradleThemesPath, result));
            }

            if (Files.exists(vaadinThemesPath)) {
                Files.walkFileTree(vaadinThemesPath, new AppIconsFileVisitor(vaadinThemesPath, result));
            }

            return result;
        } catch (IOException ignored) {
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
        contentLayout.setExpandRatio(layout, 1f);

        super.initContentLayout(contentLayout, bottomLayout);
    }

    @Override
    protected void initBottomLayout(HorizontalLayout bottomLayout) {
        super.initBottomLayout(bottomLayout);

        // Previews whatever the visible tab has selected; the application-icons tab has no icon
        // column, so this button is how its files are previewed.
        Button preview = new StudioButton(msg.getMessage("IconEditor.showIcon"));
        preview.addClickListener((Button.ClickListener & Serializable) event -> {
            Component selectedTab = tabSheet.getSelectedTab();
            if (!(selectedTab instanceof IconsContent)) {
                return;
            }

            IconsContent content = (IconsContent) selectedTab;
            IconEntry selectedIcon = content.getSelectedIcon();
            showIcon(selectedIcon);

        });

        // Index 0 places the preview button before the buttons the superclass added to the bottom
        // bar.
        bottomLayout.addComponent(preview, 0);
        bottomLayout.setComponentAlignment(preview, Alignment.MIDDLE_LEFT);
    }

    /**
     * A null entry, meaning nothing is selected, is ignored.
     */
    final void showIcon(IconEntry selectedIcon) {
        if (selectedIcon != null) {
            IconPreviewWindow wnd = new IconPreviewWindow(msg, selectedIcon);

            app.showWindow(wnd);
        }
    }

    @Override
    protected void commit() {
        // Writes the chosen path, which is null when nothing is selected, into the edited field,
        // then closes the dialog.
        FormHelper.setPropertyValue(iconField, selectedIconField.getValue());

        close();
    }

    /**
     * Fixed list pairing built-in image paths with a FontAwesome glyph used only for the preview.
     * Several paths share a glyph; the path is what gets stored.
     */
    private List<IconEntry> loadCubaIcons() {
        List<IconEntry> cubaIcons = new ArrayList<>();

        cubaIcons.add(new IconEntry(FontAwesome.FILE_O, "icons/add.png"));
        cubaIcons.add(new IconEntry(FontAwesome.TABLE, "icons/bulk-edit.png"));
        cubaIcons.add(new IconEntry(FontAwesome.BAN, "icons/cancel.png"));
        cubaIcons.add(new IconEntry(FontAwesome.TH_LIST, "icons/category.png"));
        cubaIcons.add(new IconEntry(FontAwesome.CHAIN, "icons/chain.png"));
        cubaIcons.add(new IconEntry(FontAwesome.KEY, "icons/change-pass.png"));
        cubaIcons.add(new IconEntry(FontAwesome.KEY, "icons/change-pass-at-logon.png"));
        cubaIcons.add(new IconEntry(FontAwesome.RECYCLE, "icons/clear.png"));
        cubaIcons.add(new IconEntry(FontAwesome.TIMES, "icons/close.png"));
        cubaIcons.add(new IconEntry(FontAwesome.COPY, "icons/copy.png"));
        cubaIcons.add(new IconEntry(FontAwesome.FILE_O, "icons/create.png"));
        cubaIcons.add(new IconEntry(FontAwesome.MINUS_CIRCLE, "icons/delete-from-set.png"));
        cubaIcons.add(new IconEntry(FontAwesome.CARET_DOWN, "icons/down.png"));
        cubaIcons.add(new IconEntry(FontAwesome.PENCIL, "icons/edit.png"));
        cubaIcons.add(new IconEntry(FontAwesome.ERASER, "icons/erase.png"));
        cubaIcons.add(new IconEntry(FontAwesome.FILE_EXCEL_O, "icons/excel.png"));
        cubaIcons.add(new IconEntry(FontAwesome.GEAR, "icons/gear.png"));
        cubaIcons.add(new IconEntry(FontAwesome.PLUS_CIRCLE, "icons/insert-to-set.png"));
        cubaIcons.add(new IconEntry(FontAwesome.TIMES, "icons/item-remove.png"));
        cubaIcons.add(new IconEntry(FontAwesome.BARS, "icons/join-to-set.png"));
        cubaIcons.add(new IconEntry(FontAwesome.MINUS_SQUARE_O, "icons/minus.png"));
        cubaIcons.add(new IconEntry(FontAwesome.ARROWS, "icons/move.png"));
        cubaIcons.add(new IconEntry(FontAwesome.CHECK, "icons/ok.png"));
        cubaIcons.add(new IconEntry(FontAwesome.PASTE, "icons/paste.png"));
        cubaIcons.add(new IconEntry(FontAwesome.THUMB_TACK, "icons/pin.png"));
        cubaIcons.add(new IconEntry(FontAwesome.PLUS_SQUARE_O, "icons/plus.png"));
        cubaIcons.add(new IconEntry(FontAwesome.PLUS, "icons/plus-btn.png"));
        cubaIcons.add(new IconEntry(FontAwesome.REFRESH, "icons/refresh.png"));
        cubaIcons.add(new IconEntry(FontAwesome.TIMES, "icons/remove.png"));
        cubaIcons.add(new IconEntry(FontAwesome.ANGLE_RIGHT, "icons/rows-count-next.png"));
        cubaIcons.add(new IconEntry(FontAwesome.ANGLE_DOUBLE_RIGHT, "icons/rows-count-last.png"));
        cubaIcons.add(new IconEntry(FontAwesome.ANGLE_LEFT, "icons/rows-count-prev.png"));
        cubaIcons.add(new IconEntry(FontAwesome.ANGLE_DOUBLE_LEFT, "icons/rows-count-first.png"));
        cubaIcons.add(new IconEntry(FontAwesome.CARET_DOWN, "icons/report-wizard-down-property.png"));
        cubaIcons.add(new IconEntry(FontAwesome.ARROW_RIGHT, "icons/report-wizard-next.png"));
        cubaIcons.add(new IconEntry(FontAwesome.ARROW_LEFT, "icons/report-wizard-previous.png"));
        cubaIcons.add(new IconEntry(FontAwesome.ARROW_RIGHT, "icons/report-wizard-to-right-pane.png"));
        cubaIcons.add(new IconEntry(FontAwesome.CARET_UP, "icons/report-wizard-up-property.png"));
        cubaIcons.add(new IconEntry(FontAwesome.PRINT, "icons/reports-print.png"));
        cubaIcons.add(new IconEntry(FontAwesome.TABLE, "icons/reports-print-all.png"));
        cubaIcons.add(new IconEntry(FontAwesome.BARS, "icons/reports-print-row.png"));
        cubaIcons.add(new IconEntry(FontAwesome.DOWNLOAD, "icons/reports-template-download.png"));
        cubaIcons.add(new IconEntry(FontAwesome.UPLOAD, "icons/reports-template-upload.png"));
        cubaIcons.add(new IconEntry(FontAwesome.SEARCH, "icons/reports-template-view.png"));
        cubaIcons.add(new IconEntry(FontAwesome.ANGLE_DOUBLE_RIGHT, "icons/run.png"));
        cubaIcons.add(new IconEntry(FontAwesome.FLOPPY_O, "icons/save.png"));
        cubaIcons.add(new IconEntry(FontAwesome.SEARCH, "icons/search.png"));
        cubaIcons.add(new IconEntry(FontAwesome.TAG, "icons/tag.png"));
        cubaIcons.add(new IconEntry(FontAwesome.FLASH, "icons/test-connection.png"));
        cubaIcons.add(new IconEntry(FontAwesome.CARET_UP, "icons/up.png"));
        cubaIcons.add(new IconEntry(FontAwesome.USERS, "icons/user-group-ok.png"));
        cubaIcons.add(new IconEntry(FontAwesome.GEAR, "icons/wf-design-compile.png"));
        cubaIcons.add(new IconEntry(FontAwesome.MAGIC, "icons/wf-design-deploy.png"));
        cubaIcons.add(new IconEntry(FontAwesome.DOWNLOAD, "icons/wf-design-export.png"));
        cubaIcons.add(new IconEntry(FontAwesome.UPLOAD, "icons/wf-design-import.png"));
        cubaIcons.add(new IconEntry(FontAwesome.GEARS, "icons/wf-design-scripts.png"));
        cubaIcons.add(new IconEntry(FontAwesome.EXCHANGE, "icons/wf-exchange.png"));
        cubaIcons.add(new IconEntry(FontAwesome.USERS, "icons/wf-user-group-button.png"));
        cubaIcons.add(new IconEntry(FontAwesome.USERS, "icons/wf-user-group-small.png"));
        cubaIcons.add(new IconEntry(FontAwesome.EYE_SLASH, "icons/eye-minus.png"));
        cubaIcons.add(new IconEntry(FontAwesome.EYE, "icons/eye-plus.png"));

        cubaIcons.add(new IconEntry(FontAwesome.UPLOAD, "icons/upload.png"));
        cubaIcons.add(new IconEntry(FontAwesome.DOWNLOAD, "icons/download.png"));

        cubaIcons.add(new IconEntry(FontAwesome.QUESTION_CIRCLE, "icons/question-white.png"));

        return cubaIcons;
    }

    /**
     * Collects image files under one theme folder into a shared result list, recording each file's
     * path relative to that folder.
     */
    static class AppIconsFileVisitor extends SimpleFileVisitor<Path> {
        private Path themePath;
        private final List<IconEntry> result;

        public AppIconsFileVisitor(Path themePath, List<IconEntry> result) {
            this.themePath = themePath;
            this.result = result;
        }

        @SneakyThrows
        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
            // The superclass call only supplies the CONTINUE result and argument checks;
            // @SneakyThrows lets its declared IOException pass without a throws clause.
            super.visitFile(file, attrs);

            if (!attrs.isDirectory()) {
                String fileName = file.getFileName().toString();
                // The extension check is case-sensitive, so a file named "A.PNG" is skipped.
                if (fileName.endsWith(".png") || fileName.endsWith(".jpeg") || fileName.endsWith(".jpg") ||
                        fileName.endsWith(".gif") || fileName.endsWith(".svg")) {
                    // Strips the theme folder's leading segments. For example, with themePath
                    // /p/modules/web/themes/t, which has 5 name elements, the file
                    // /p/modules/web/themes/t/icons/a.png gives subpath(5, 7), that is
                    // "icons/a.png".
                    String iconPath = FileOperations.toPathString(file.subpath(themePath.getNameCount(), file.getNameCount()));
                    result.add(new IconEntry(file, iconPath));
                }
            }

            return FileVisitResult.CONTINUE;
        }
    }

    /**
     * Walks a parsed icon-set source and maps each enum constant's name to the text of its icon
     * source argument, in declaration order.
     */
    static class IconSetVisitor extends AstVisitor {

        private Map<String, String> values = new LinkedHashMap<>();
        final IconEditor editor;

        IconSetVisitor(IconEditor editor) {
            super();
            this.editor = editor;
        }

        @Override
        public void visitEnumConstantDef(AstNode node, VisitType visitType) {
            // Only the opening visit of each enum constant is handled, so a constant is recorded
            // once rather than again on its closing visit.
            if (visitType != VisitType.OPENING_VISIT)
                return;

            String iconName = AstTexts.nameOf(node);

            // node types below are the parser's token type ids; the next sibling of the match holds the icon source
            AstNode literal = node.findChild(astNode -> {
                if (astNode == null || astNode.getType() != 139)
                    return false;

                if (astNode.getFirstChild().getType() != 28)
                    return false;

                if (astNode.getChild(2).getType() != 34)
                    return false;

                return true;
            });

            // Constants with no matching child carry no icon source and are left out of the map.
            if (literal == null)
                return;

            String iconSource = AstTexts.textOf(literal.getNextSibling());

            // A repeated constant name replaces the earlier source but keeps its original position
            // in the map.
            values.put(iconName, iconSource);
        }

        public Map<String, String> getValues() {
            return values;
        }
    }

    /**
     * One tab of the dialog: a filter box above a single-select table of icon entries, optionally
     * with a preview button column.
     */
    static class IconsContent extends VerticalLayout {

        private final Table iconsTable;
        private List<IconEntry> iconsInfo;
        private boolean showIcon;

        final IconEditor editor;

        /**
         * The raw List is sorted in place, and iconsInfo is that same list, so the table rows and
         * the index math in selectIcon both use the sorted order. Sorting relies on IconEntry's
         * natural ordering.
         */
        public IconsContent(IconEditor editor, List icons, boolean showIcon) {
            this.editor = editor;
            this.iconsInfo = icons;
            this.showIcon = showIcon;

            Collections.sort(icons);

            setStyleName("icon-layout");
            setSizeFull();
            setSpacing(true);
            setMargin(new MarginInfo(true, false, false, false));

            iconsTable = createIconsTable();
            HorizontalLayout searchLayout = createCaptionLayout(iconsTable);

            addComponents(searchLayout, iconsTable);

            setExpandRatio(iconsTable, 1f);
        }

        public IconEntry getSelectedIcon() {
            // Returns null when no row is selected.
            return (IconEntry) iconsTable.getValue();
        }

        private Table createIconsTable() {
            Table table = new Table();
            table.setColumnHeaderMode(Table.ColumnHeaderMode.HIDDEN);

            table.setSizeFull();

            table.setImmediate(true);
            table.setSortEnabled(false);

            table.setSelectable(true);
            table.setMultiSelect(false);

            // The entries themselves are the item ids, which is why the generated column and the
            // listeners cast item ids and values straight to IconEntry.
            BeanItemContainer container = new BeanItemContainer(IconEntry.class);
            for (Object icon : iconsInfo) {
                container.addItem(icon);
            }

            table.setContainerDataSource(container);

            if (showIcon) {
            table.addGeneratedColumn("icon", new Table.ColumnGenerator() {
                @Override
                public Object generateCell(Table source, Object itemId, Object columnId) {
                    // Returns null, meaning an empty cell, for entries without a preview resource,
                    // such as icon-set entries whose source is not a known font icon.
                    if (!(itemId instanceof IconEntry)) {
                        return null;
                    }

                    IconEntry iconInfo = (IconEntry) itemId;
                    Resource resource = iconInfo.getResource();

                    if (resource == null)
                        return null;

                    Button button = new Button();
                    button.setStyleName("borderless");

                    button.setIcon(resource);
                    button.addClickListener((Button.ClickListener & Serializable) event -> {
                        editor.showIcon(iconInfo);
                    });

                    return button;
                }
            });
                table.setVisibleColumns("iconPreview", "icon");
            } else {
                table.setVisibleColumns("iconPreview");
            }

            // A user selection writes the entry's path into the dialog's text field, and
            // deselecting writes null. This is skipped while the tab-change listener reselects
            // programmatically.
            table.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
                if (editor.programSelectIcon)
                    return;

                IconEntry iconInfo = (IconEntry) event.getProperty().getValue();
                editor.selectedIconField.setValue(iconInfo == null ? null : iconInfo.getIconPath());
            });

            table.addItemClickListener(new ItemClickEvent.ItemClickListener() {
                @Override
                public void itemClick(ItemClickEvent event) {
                    // Only a left-button double click on an entry commits, so single clicks just
                    // change the selection.
                    if (event.getButton() != MouseButton.LEFT || !event.isDoubleClick() || !(event.getItemId() instanceof IconEntry)) {
                        return;
                    }

                    editor.commit();
                }
            });

            return table;
        }

        private HorizontalLayout createCaptionLayout(Table table) {
            HorizontalLayout searchLayout = new HorizontalLayout();
            searchLayout.setWidth(100, Unit.PERCENTAGE);
            searchLayout.setSpacing(true);
            searchLayout.setMargin(new MarginInfo(false, true, false, true));

            Label captionLabel = new Label(editor.msg.getMessage("IconEditor.filter"));
            captionLabel.setSizeUndefined();
            searchLayout.addComponent(captionLabel);
            searchLayout.setComponentAlignment(captionLabel, Alignment.MIDDLE_LEFT);

            TextField textField = new TextField();
            textField.setWidth(100, Unit.PERCENTAGE);
            // Each keystroke replaces the previous filter. The filter is case-insensitive and
            // matches anywhere in the iconPreview property, so "save" keeps a row whose text
            // contains "Save". A blank text shows every row.
            textField.addTextChangeListener((FieldEvents.TextChangeListener & Serializable) event -> {
                String filterString = event.getText();
                BeanItemContainer containerDataSource = (BeanItemContainer) table.getContainerDataSource();
                containerDataSource.removeAllContainerFilters();

                if (StringUtils.isNotBlank(filterString))
                    containerDataSource.addContainerFilter("iconPreview", filterString, true, false);
            });

            searchLayout.addComponent(textField);
            searchLayout.setExpandRatio(textField, 1f);
            return searchLayout;
        }

        /**
         * Selects and scrolls to the first entry whose path equals iconPath and reports whether
         * one was found. A blank path or a path not on this tab clears the selection and returns
         * false.
         */
        public boolean selectIcon(@Nullable String iconPath) {
            if (StringUtils.isBlank(iconPath)) {
                iconsTable.setValue(null);
                return false;
            }

            IconEntry iconInfo = iconsInfo.stream()
                    .filter(item -> Objects.equals(iconPath, item.getIconPath()))
                    .findFirst().orElse(null);

            if (iconInfo != null) {

                int index = iconsInfo.indexOf(iconInfo);
                // Leaves a few rows above the match when it is away from both ends. For example,
                // index 10 of 30 scrolls to 6, while index 3, or index 27 of 30, scrolls straight
                // to the match.
                if (index > 5 && index < iconsInfo.size() - 5)
                    iconsTable.setCurrentPageFirstItemIndex(index - 4);
                else
                    iconsTable.setCurrentPageFirstItemIndex(index);

                iconsTable.setValue(iconInfo);

                return true;
            } else {
                iconsTable.setValue(null);

                return false;
            }
        }
    }
}
