/*
 * Creates the standard screens for a module from a directory of templates. The template root is
 * walked with a ScreenFileVisitor, which receives this instance and gathers the screen files it
 * produced. Each file is then registered in the module's screen config, browse and lookup screens
 * are added to the menu, and the value sets are saved through menuStore. If a RuntimeException
 * occurs, the files the visitor created are deleted before the exception is rethrown. Menu
 * additions go to the web module for GUI modules and are copied into the desktop menu when the
 * project has a desktop client.
 */
package com.telsaria.studio.backend.screen;

import com.telsaria.studio.backend.ConfigResolver;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.backend.ProjectFileManager;
import com.telsaria.studio.backend.TemplateProcessor;
import com.telsaria.studio.backend.menu.MenuXmlConverter;
import com.telsaria.studio.common.OutputSink;
import com.telsaria.studio.common.StudioPaths;
import com.telsaria.studio.common.TextUtils;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.FileChangeType;
import com.telsaria.studio.common.events.ZoneEvent;
import com.telsaria.studio.common.model.ActionMenuItem;
import com.telsaria.studio.common.model.ClassMetadata;
import com.telsaria.studio.common.model.DesktopModule;
import com.telsaria.studio.common.model.GuiModule;
import com.telsaria.studio.common.model.Language;
import com.telsaria.studio.common.model.MenuItem;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.ModuleFile;
import com.telsaria.studio.common.model.OpenType;
import com.telsaria.studio.common.model.ValueSet;
import com.telsaria.studio.common.model.WebModule;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StandardScreenCreator {

    /**
     * An instance logger, used for the rollback and menu messages.
     */
    Logger log = LoggerFactory.getLogger(getClass());

    protected ScreenLoader screenProvider;
    protected TemplateProcessor screenData;
    protected EventHub changeNotifier;
    protected ProjectFileManager configStore;
    protected OutputSink reporter;
    protected MenuXmlConverter menuWriter;
    /**
     * Used only for the menu caption values in addSubmenuItem, while menuStore stores the screen
     * descriptor values.
     */
    protected ConfigResolver screenConfigStore;
    protected final ConfigResolver menuStore;
    protected ScreenTemplateBuilder screenManager;

    public StandardScreenCreator(
            ScreenLoader screenProvider,
            TemplateProcessor screenData,
            EventHub changeNotifier,
            ProjectFileManager configStore,
            OutputSink reporter,
            MenuXmlConverter menuWriter,
            ConfigResolver screenConfigStore,
            ConfigResolver menuStore,
            ScreenTemplateBuilder screenManager
    ) {
        this.screenProvider = screenProvider;
        this.screenData = screenData;
        this.changeNotifier = changeNotifier;
        this.configStore = configStore;
        this.reporter = reporter;
        this.menuWriter = menuWriter;
        this.screenConfigStore = screenConfigStore;
        this.menuStore = menuStore;
        this.screenManager = screenManager;
    }

    /**
     * An explicit templates root takes precedence. Otherwise single mode and normal mode each use
     * their own directory under the studio root.
     */
    protected Path resolveTemplatesRoot(ScreenOptions screenOptions) {
        if (screenOptions.getTemplatesRoot() != null) {
            return screenOptions.getTemplatesRoot();
        } else if (screenOptions.isSingleMode()) {
            return StudioPaths.rootDir().resolve("sd/standardScreensSingleMode");
        } else {
            return StudioPaths.rootDir().resolve("sd/standardScreens");
        }
    }

    public void createStandardScreens(
            ScreenOptions screenOptions,
            ValueSet valueSetForBrowse,
            ValueSet valueSetForEdit,
            ValueSet valueSetForSingleMode,
            Map<String, Object> options
    ) {

        reporter.writeInfo("Create standard screens");

        Path templatesRoot = resolveTemplatesRoot(screenOptions);

        ScreenFileVisitor fileVisitor = new ScreenFileVisitor(this, screenOptions, templatesRoot, options);
        try {
            // The visitor fills both the map of screen ids to files and the list of created files
            // that the rollback uses.
            Files.walkFileTree(templatesRoot, fileVisitor);

            Map<String, Path> screenFiles = fileVisitor.getScreenFiles();
            for (Map.Entry<String, Path> entry : screenFiles.entrySet()) {
                String screenId = entry.getKey();
                Path file = entry.getValue();

                registerScreen(screenId, file, screenOptions.getModule());

                // A menu entry is added only when a menu item is given and the screen id ends in
                // ".browse" or ".lookup", so edit screens never reach the menu.
                if (screenOptions.getMenuItem() != null && isBrowseOrLookup(screenId)) {
                    OpenType openType = null;
                    // Only DIALOG is passed through. Any other browse open type leaves null, so
                    // the new menu item keeps its own default.
                    if (screenOptions.getBrowseInfo().getOpenType() == OpenType.DIALOG) {
                        openType = OpenType.DIALOG;
                    }
                    addToMenu(screenId, openType, screenOptions.getModule(), screenOptions.getMenuItem());
                }
            }

            // This call runs inside the try, so a RuntimeException thrown while saving the values
            // also triggers the file rollback.
            registerScreenDescriptors(screenOptions, valueSetForBrowse, valueSetForEdit, valueSetForSingleMode);

        } catch (RuntimeException e) {
            // roll back the files created so far
            for (Path path : fileVisitor.getCreatedFiles()) {
                try {
                    Files.deleteIfExists(path);
                } catch (IOException e1) {
                    // A failed delete is logged at debug level, and the loop goes on to the next
                    // file so the original exception is still rethrown.
                    log.debug("Unable to delete file " + path, e1);
                }
            }
            throw e;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Walks the same template root as createStandardScreens, but with a ScreenCollector that
     * appends matching paths to the returned list.
     */
    public List<Path> collectScreenFiles(ClassMetadata classMetadata, Module module, ScreenOptions screenOptions, String screensGroup) {
        List<Path> screenFiles = new ArrayList<>();
        Path root = resolveTemplatesRoot(screenOptions);
        ScreenCollector collector = new ScreenCollector(this, classMetadata, module, screenOptions, screensGroup, screenFiles, root);
        try {
            Files.walkFileTree(root, collector);
            return screenFiles;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * All values go to menuStore under the module and package name. Single mode saves its own set
     * plus a default "mainTab" entry of "Main"; otherwise the browse set is saved, then the edit
     * set.
     */
    protected void registerScreenDescriptors(ScreenOptions screenOptions, ValueSet valuesBrowse, ValueSet valuesEdit, ValueSet valuesSingleMode) {
        Module module = screenOptions.getModule();
        String packageName = screenOptions.getPackageName();
        if (screenOptions.isSingleMode()) {
            menuStore.saveValues(module, packageName, valuesSingleMode);
            menuStore.saveValues(module, packageName, ValueSet.withDefault("mainTab", "Main"));
        } else {
            menuStore.saveValues(module, packageName, valuesBrowse);
            menuStore.saveValues(module, packageName, valuesEdit);
        }
    }

    /**
     * Matching is by file name suffix only. For example, "customer-edit.xml" is excluded when edit
     * screens are not included, and a file ending in the Java extension is excluded when the
     * controller language is Groovy. Names ending in "Edit.xml" or "browse.java" are not caught by
     * the first two checks.
     */
    protected boolean isExcludedFile(String screenId, ScreenOptions screenOptions) {
        if ((screenId.endsWith("edit.xml") || screenId.endsWith("Edit.java")) && !screenOptions.isIncludeEdit())
            return true;
        if ((screenId.endsWith("browse.xml") || screenId.endsWith("Browse.java")) && !screenOptions.isIncludeBrowse())
            return true;
        if (screenOptions.getControllerLang() == Language.GROOVY && screenId.endsWith(Language.JAVA.getExt()))
            return true;
        if (screenOptions.getControllerLang() == Language.JAVA && screenId.endsWith(Language.GROOVY.getExt()))
            return true;
        return false;
    }

    protected void registerScreen(String screenId, Path screenFile, Module module) {

        // The path is made relative to the module's source root, and backslashes become slashes,
        // so the stored path is the same on every platform.
        String relativePath = module.getSrcPath().relativize(screenFile).toString()
                .replace("\\", "/");

        screenProvider.saveScreenElement(screenId, relativePath, null, module.getScreenConfig(), null);

        // Announces that the screen config file changed so that listeners reload it.
        changeNotifier.post(new FileChangeEvent(module.getScreenConfig().getRealPath(), FileChangeType.MODIFY));

        reporter.writeInfo(
                "File " +
                        relativePath(module, screenFile) +
                        " registered as " + screenId + " in " + relativePath(module, module.getScreenConfig().getRealPath()));
    }

    private boolean isBrowseOrLookup(String screenId) {
        return screenId.endsWith(".browse") || screenId.endsWith(".lookup");
    }

    /**
     * For a GuiModule the entry goes into the project's WebModule menu instead. When the project
     * also has a desktop client, the first desktop submenu whose id equals the target item's id
     * gets the same entry, and the search stops there.
     */
    private void addToMenu(String screenId, OpenType openType, Module module, MenuItem menuItem) {

        boolean withWebMenu = false;
        Module originModule = module;
        if (module instanceof GuiModule) {
            withWebMenu = true;
            module = module.getProject().getModule(WebModule.class);
        }
        if (!hasSubmenu(menuItem, screenId)) {
            addSubmenuItem(screenId, openType, menuItem, module);
        }
        if (originModule.getProject().isDesktopClient() && withWebMenu) {
            DesktopModule desktopModule = originModule.getProject().getModule(DesktopModule.class);
            List<MenuItem> desktopMenuItems = new ArrayList<>();
            collectMenuItems(desktopModule.getMenuConfig().getRoot(), desktopMenuItems);
            for (MenuItem desktopMenuItem : desktopMenuItems) {
                if (desktopMenuItem.getId().equals(menuItem.getId())) {
                    if (!hasSubmenu(desktopMenuItem, screenId)) {
                        addSubmenuItem(screenId, openType, desktopMenuItem, desktopModule);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Returns early if the screen is already a direct child. Otherwise it adds an ActionMenuItem,
     * links it to its parent, saves the menu config and dispatches the zone event. It then gives
     * the "menu-config.<screenId>" message key a default caption, but only when a config name
     * resolves and no default exists yet, so existing captions are kept.
     */
    private void addSubmenuItem(String screenId, OpenType openType, MenuItem menuItem, Module module) {
        for (MenuItem submenuItem : menuItem.getSubmenus()) {
            String id = submenuItem.getId();
            if (screenId.equals(id)) {
                log.info("screen {} already added to menu" + menuItem.getId());
                return;
            }
        }
        ModuleFile menuConfig = module.getMenuConfig();
        // The event is created before the menu is changed and is dispatched only after the menu
        // config has been saved.
        ZoneEvent zoneEvent = new ZoneEvent(menuConfig, this);

        ActionMenuItem submenuItem = new ActionMenuItem(screenId);
        if (openType != null) {
            submenuItem.setOpenType(openType);
        }
        menuItem.getSubmenus().add(submenuItem);
        submenuItem.setParent(menuItem);

        menuWriter.saveMenuConfig(menuConfig);

        zoneEvent.dispatchTo(changeNotifier);

        String resolveFilename = screenConfigStore.resolveConfigName(module);
        // When no config name resolves, the menu change stands but no caption is written.
        if (resolveFilename == null)
            return;

        String key = "menu-config" + "." + screenId;

        ValueSet popUpValues = screenConfigStore.loadValues(module, resolveFilename, key);
        // A caption built from the screen id is written only when the "default" value is missing.
        if (popUpValues.getValues().get("default") == null) {
            popUpValues.getValues().put("default", TextUtils.buildCaption(screenId, module.getProject()));
            screenConfigStore.saveValues(module, resolveFilename, popUpValues);
        }
    }

    /**
     * Checks the direct children only, not nested submenus.
     */
    private boolean hasSubmenu(MenuItem menuItem, String submenuItemId) {
        for (MenuItem submenuItem : menuItem.getSubmenus()) {
            String id = submenuItem.getId();
            if (submenuItemId.equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gathers container items depth-first, with each parent before its children. Action items and
     * separators are neither collected nor descended into.
     */
    private void collectMenuItems(MenuItem menuItem, List<MenuItem> menuItems) {
        for (MenuItem menuItem2 : menuItem.getSubmenus()) {
            if (!(menuItem2 instanceof ActionMenuItem) && !menuItem2.isSeparator()) {
                menuItems.add(menuItem2);
                collectMenuItems(menuItem2, menuItems);
            }
        }
    }

    /**
     * Gives the path relative to the project root for the report text, using the platform's
     * separator, unlike the normalised path stored by registerScreen.
     */
    private String relativePath(Module module, Path screenPath) {
        return Paths.get(module.getProject().getPath()).relativize(screenPath).toString();
    }
}
