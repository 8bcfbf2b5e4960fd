/*
 * Static lookups for the screen designer. They locate a controller's source and the module that
 * holds it, and find screens by reference, id or entity naming convention across the project and
 * its base projects. They also resolve the entity behind a possibly nested datasource.
 * findController returns a ControllerContent whose editable flag lets
 * ScreenControllerParser.updateController decide whether it may rewrite a controller. Searches
 * generally go from the screen's own module to other project modules, then base modules and base
 * projects, and return the first match.
 */
package com.telsaria.studio.backend.sd;

import com.google.common.base.Strings;
import com.telsaria.studio.common.ClassPathOptions;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.model.Datasource;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.base.BaseModule;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.BaseScreen;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class ScreenDesignHelper {

    /**
     * Standard screen ids are an entity name plus one of these suffixes, as used by
     * findStandardEditorByEntityName and findStandardBrowserByEntityName.
     */
    public static final String EDIT_SCREEN_SUFFIX = ".edit";
    public static final String BROWSER_SCREEN_SUFFIX = ".browse";
    public static final String LOOKUP_SCREEN_SUFFIX = ".lookup";

    /**
     * The screen's own module yields an editable controller. Another project module yields a
     * read-only one, except a gui module controller seen from a web or desktop screen module,
     * which is editable. Next come the screen module's base modules, then the Gui modules of all
     * base projects, both read-only. Returns null for a null module or when no file exists.
     */
    @Nullable
    public static ControllerContent findController(Module screenModule, String controllerName) {
        if (screenModule == null) return null;

        ClassPathOptions pathOptions = screenModule.getJavaOrGroovyClassPath(controllerName);
        if (Files.exists(pathOptions.getClassPath())) {
            return new ControllerContent(StudioFiles.readString(pathOptions.getClassPath()), true, pathOptions.getClassPath());
        }

        //first looking in project modules
        for (Module module : screenModule.getProject().getModules()) {
            pathOptions = module.getJavaOrGroovyClassPath(controllerName);
            if (Files.exists(pathOptions.getClassPath())) {
                ControllerContent controllerContent = new ControllerContent(StudioFiles.readString(pathOptions.getClassPath()), false, pathOptions.getClassPath());
                // If screen descriptor in web|desktop module but controller in gui module - allow to edit controller
                if (("web".equals(screenModule.getName()) || "desktop".equals(screenModule.getName())) && "gui".equals(module.getName())) {
                    controllerContent.editable = true;
                }
                return controllerContent;
            }
        }

        // These base modules are searched whatever their kind. The base project loop below only
        // accepts Gui modules.
        for (BaseModule baseModule : screenModule.getBaseModules()) {
            Path classPath = baseModule.getClassPath(controllerName);
            if (Files.exists(classPath)) {
                return new ControllerContent(StudioFiles.readString(classPath), false, classPath);
            }
        }

        // if not found - looking in base projects
        for (BaseProject baseProject : screenModule.getProject().allBaseProjects()) {
            for (BaseModule baseModule : baseProject.getModules()) {
                Path classPath = baseModule.getClassPath(controllerName);
                if (baseModule instanceof BaseModule.Gui) {
                    if (Files.exists(classPath)) {
                        return new ControllerContent(StudioFiles.readString(classPath), false, classPath);
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns the first project Module whose Java or Groovy file exists, otherwise a matching
     * BaseModule, hence the Object return type. When the screen module is not the Gui module and
     * the project has one, that module's base modules are searched too. Unlike findController, a
     * null screenModule throws NullPointerException.
     */
    @Nullable
    public static Object findModule(Module screenModule, String controllerName) {
        Project project = screenModule.getProject();

        //first looking in project modules
        for (Module module : project.getModules()) {
            if (Files.exists(module.getJavaOrGroovyClassPath(controllerName).getClassPath())) return module;
        }

        for (BaseModule baseModule : screenModule.getBaseModules()) {
            if (Files.exists(baseModule.getClassPath(controllerName))) return baseModule;
        }

        if (!(screenModule instanceof Module.Gui) && project.isGui()) {
            Module.Gui guiModule = project.getModule(Module.Gui.class);
            for (BaseModule baseModule : guiModule.getBaseModules()) {
                if (Files.exists(baseModule.getClassPath(controllerName))) return baseModule;
            }
        }

        return null;
    }

    /**
     * Project screens come first, then base project screens in allBaseProjects order. The
     * LinkedHashSet keeps that order and drops screens that Screen.equals treats as duplicates.
     */
    public static Set<Screen> getAllScreens(Project project) {
        LinkedHashSet<Screen> screens = new LinkedHashSet<>();
        screens.addAll(project.getScreens());
        for (BaseProject baseProject : project.allBaseProjects()) {
            screens.addAll(baseProject.getScreens());
        }
        return screens;
    }

    /**
     * Only the project's own screens are checked. The break adds each screen once even when
     * several of its datasources use the entity.
     */
    public static List<Screen> getAllUsed(Project project, Entity entity) {
        List<Screen> result = new ArrayList<>();

        for (Screen projectScreen : project.getScreens()) {
            for (Datasource datasource : projectScreen.getDatasources()) {
                if (entity.equals(datasource.getEntity())) {
                    result.add(projectScreen);
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Direct children only: project screens whose ancestor reference equals this screen's
     * reference exactly, without the leading-slash handling of referencesEqual.
     */
    public static List<Screen> getChildScreens(Project project, Screen screen) {
        List<Screen> result = new ArrayList<>();

        for (Screen projectScreen : project.getScreens()) {
            String ancestorRef = projectScreen.getAncestorRef();
            if (StringUtils.isNotBlank(ancestorRef) && ancestorRef.equals(screen.getReference())) {
                result.add(projectScreen);
            }
        }

        return result;
    }

    /**
     * Project screens are searched first, then every base project. A null reference gives null.
     */
    public static Screen findScreen(String reference, Project project) {
        if (reference == null) return null;

        for (Screen s : project.getScreens()) {
            if (referencesEqual(reference, s.getReference())) {
                return s;
            }
        }

        return findScreen(reference, project.allBaseProjects());
    }

    /**
     * A base screen's parent is searched only in its own base project and that project's
     * getDependsOn list. A project screen's parent is searched through the whole project
     * hierarchy.
     */
    @Nullable
    public static Screen findParentScreen(Screen screen) {
        if (screen instanceof BaseScreen) {
            return findBaseScreenParent((BaseScreen) screen);
        }

        String parentReference = screen.getAncestorRef();
        return findScreen(parentReference, screen.getModule().getProject());
    }

    @Nullable
    public static Screen findBaseScreenParent(BaseScreen baseScreen) {
        BaseModule module = baseScreen.getBaseModule();
        BaseProject project = module.getBaseProject();

        List<BaseProject> projects = new ArrayList<>();
        projects.add(project);
        projects.addAll(project.getDependsOn());

        return findScreen(baseScreen.getAncestorRef(), projects);
    }

    /**
     * Tries the entity name plus .edit, then the parent entity's name plus .edit, one level up
     * only. For example, Customer with parent Person falls back to Person.edit.
     */
    @Nullable
    public static Screen findStandardEditorByEntityName(Collection<Screen> allScreens, Entity entity) {
        String idSearch = entity.getName() + ScreenDesignHelper.EDIT_SCREEN_SUFFIX;
        Screen screen = findById(allScreens, idSearch);

        Entity parent = entity.getParent();
        if (screen == null && parent != null) {
            idSearch = parent.getName() + ScreenDesignHelper.EDIT_SCREEN_SUFFIX;
            screen = findById(allScreens, idSearch);
        }

        return screen;
    }

    /**
     * Tries name.lookup, then name.browse, then parent.lookup. The parent step checks only the
     * .lookup id.
     */
    @Nullable
    public static Screen findStandardBrowserByEntityName(Collection<Screen> screenAll, Entity entity) {
        String idSearch = entity.getName() + LOOKUP_SCREEN_SUFFIX;
        Screen screen = findById(screenAll, idSearch);

        if (screen == null) {
            idSearch = entity.getName() + BROWSER_SCREEN_SUFFIX;
            screen = findById(screenAll, idSearch);
        }

        Entity parent = entity.getParent();
        if (screen == null && parent != null) {
            idSearch = parent.getName() + LOOKUP_SCREEN_SUFFIX;
            screen = findById(screenAll, idSearch);
        }

        return screen;
    }

    /**
     * Returns the first screen whose id matches. A null or empty id returns null without scanning.
     */
    @Nullable
    public static Screen findById(Collection<Screen> allScreen, String id) {
        Screen resScreen = null;

        if (!Strings.isNullOrEmpty(id)) {
            for (Screen screen : allScreen) {
                if (screen.getId().equals(id)) {
                    resScreen = screen;
                    break;
                }
            }
        }

        return resScreen;
    }

    @Nullable
    private static Screen findScreen(String parentReference, List<BaseProject> baseProjects) {
        if (parentReference == null) return null;

        for (BaseProject baseProject : baseProjects) {
            for (Screen s : baseProject.getScreens()) {
                String screenReference = s.getReference();
                if (referencesEqual(parentReference, screenReference)) {
                    return s;
                }
            }
        }

        return null;
    }

    /**
     * Drops one leading slash from each side before comparing, so "/a/b.xml" matches "a/b.xml".
     */
    private static boolean referencesEqual(String ref1, String ref2) {
        if (ref1.startsWith("/")) ref1 = ref1.substring(1, ref1.length());
        if (ref2.startsWith("/")) ref2 = ref2.substring(1, ref2.length());
        return ref1.equals(ref2);
    }

    /**
     * Collects base project screens with the given id. Transitive dependencies of the project's
     * own base projects are visited first, then those base projects. The LinkedHashSet visits each
     * base project once, so several screens can share the id.
     */
    public static List<Screen> getExtensionScreens(Project project, String baseScreenId) {
        List<Screen> result = new ArrayList<>();

        Set<BaseProject> baseProjects = new LinkedHashSet<>();
        for (BaseProject baseProject : project.getOwnBaseProjects()) {
            baseProjects.addAll(baseProject.allDependsOn());
        }

        baseProjects.addAll(project.getOwnBaseProjects());

        for (BaseProject baseProject : baseProjects) {
            for (Screen screen : baseProject.getScreens()) {
                if (baseScreenId.equals(screen.getId())) {
                    result.add(screen);
                }
            }
        }

        return result;
    }

    /**
     * Searches only the project's own screens and returns the first with the id.
     */
    @Nullable
    public static Screen getProjectExtensionScreen(Project project, String baseScreenId) {
        for (Screen projectScreen : project.getScreens()) {
            if (baseScreenId.equals(projectScreen.getId())) {
                return projectScreen;
            }
        }
        return null;
    }

    /**
     * Package org.example with setting web/screens gives org.example.web.screens, and a blank
     * setting gives org.example.screens. Both slash kinds in the setting become dots.
     */
    public static String addDefaultParentPackage(Project project, String packageName) {
        String defaultParentPackage = project.getSettingsValue("settingsDefaultPackageForScreen");
        if (StringUtils.isNotBlank(defaultParentPackage)) {
            return packageName + "." + defaultParentPackage.replace('\\', '.').replace('/', '.');
        } else {
            return packageName + ".screens";
        }
    }

    /**
     * For a nested datasource, property names are collected walking up to the root, and the path
     * is then replayed from the root down. Each attribute whose type is an entity becomes the
     * current entity. An unknown attribute or non-entity type leaves the current entity unchanged,
     * so the result can be an intermediate entity. Null is returned when the root entity cannot be
     * resolved.
     */
    @Nullable
    public static Entity getEntityDs(Project project, Datasource ds) {
        if (ds == null) return null;

        Entity result = null;

        if (ds.isNested()) {
            // For example, a datasource on items nested in one on order of root Invoice collects
            // [items, order], and replay reads order on Invoice, then items on its type.
            List<String> propertyPath = new ArrayList<>();
            while (ds.isNested()) {
                propertyPath.add(ds.getProperty());
                ds = ds.getParent();
            }

            Entity rootEntity = ds.getEntity();

            // The root datasource may hold only a class name, so the entity is then looked up in
            // the project.
            if (rootEntity == null && !Strings.isNullOrEmpty(ds.getEntityClassName())) {
                rootEntity = project.getEntity(ds.getEntityClassName());
            }

            if (rootEntity != null) {
                Entity entity = rootEntity;
                ListIterator<String> it = propertyPath.listIterator(propertyPath.size());
                while (it.hasPrevious()) {
                    String attrName = it.previous();
                    if (attrName != null) {
                        EntityAttribute attr = entity.getAttributeEx(attrName);
                        if (attr != null) {
                            Datatype datatype = attr.getType();
                            if (datatype instanceof Entity) {
                                entity = (Entity) datatype;
                            }
                        }
                    }
                }
                result = entity;
            }
        } else {
            result = ds.getEntity();

            if (result == null && !Strings.isNullOrEmpty(ds.getEntityClassName())) {
                result = project.getEntity(ds.getEntityClassName());
            }
        }

        return result;
    }

    /**
     * Reference without its file name, with slashes turned to dots, so com/x/web/order-edit.xml
     * gives com.x.web.
     */
    public static String getPackage(Screen screen) {
        return StringUtils.substringBeforeLast(screen.getReference(), "/").replace("/", ".");
    }

    /**
     * Result of findController: source text, whether it may be rewritten, and the file path.
     * findController sets editable after construction in the gui-module case.
     */
    public static class ControllerContent {

        public String controller;

        public boolean editable = true;

        public Path path;

        public ControllerContent(String controller, boolean editable, Path path) {
            this.controller = controller;
            this.editable = editable;
            this.path = path;
        }
    }
}
