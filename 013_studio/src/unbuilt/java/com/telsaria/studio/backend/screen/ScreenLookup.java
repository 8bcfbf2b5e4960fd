/*
 * Static helpers that find screens and their descriptor files across the current project, its
 * modules and its base projects, and that work out which entity a datasource is bound to. File
 * lookups check project module sources before base module sources and return the first path that
 * exists, so an earlier location shadows a later one with the same relative path. Reference
 * lookups ignore one leading slash and search project screens before base project screens. The
 * edit and lookup screen helpers build the expected id from the entity name plus a suffix and fall
 * back to the parent entity. No state is kept between calls.
 */
package com.telsaria.studio.backend.screen;

import com.google.common.base.Strings;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.PathFlag;
import com.telsaria.studio.common.model.ClassIdentity;
import com.telsaria.studio.common.model.ClassMetadata;
import com.telsaria.studio.common.model.Datasource;
import com.telsaria.studio.common.model.GuiModule;
import com.telsaria.studio.common.model.MetaPropertyInfo;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.project.BaseModule;
import com.telsaria.studio.common.model.project.BaseProject;
import com.telsaria.studio.common.model.project.ModuleProject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class ScreenLookup {
    /**
     * Suffixes added to an entity name to form the conventional screen id; for example, an entity
     * named Order gives Order.edit, Order.browse and Order.lookup.
     */
    public static final String EDIT_SUFFIX = ".edit";
    public static final String BROWSE_SUFFIX = ".browse";
    public static final String LOOKUP_SUFFIX = ".lookup";

    /**
     * Finds screen source file, checks screen existing in dependencies if file is not found in project sources
     *
     * @param module     module
     * @param screenPath relative path to screen file
     * @return screen file with its content
     */
    @Nullable
    public static ScreenFile findDescriptorFile(Module module, String screenPath) {
        // A null module yields null before any file system access.
        if (module == null) {
            return null;
        }
        // The given module's own source is tried first, and a hit there is marked as in project.
        PathFlag pathFlag = module.findSourceFile(screenPath);
        if (Files.exists(pathFlag.getPath())) {
            return new ScreenFile(FileUtils2.readFileToString(pathFlag.getPath()), true, pathFlag.getPath());
        }
        // Next, each module of the project is scanned in project order; a hit is marked not in
        // project unless the gui rule below applies.
        for (Module module1 : module.getProject().getModules()) {
            pathFlag = module1.findSourceFile(screenPath);
            if (Files.exists(pathFlag.getPath())) {
                ScreenFile screenFile = new ScreenFile(FileUtils2.readFileToString(pathFlag.getPath()), false, pathFlag.getPath());
                // if screen is located in project gui module then it is project screen in web module
                if (("web".equals(module.getName()) || "desktop".equals(module.getName()))
                        && "gui".equals(module1.getName())) {
                    screenFile.inProject = true;
                }
                return screenFile;
            }
        }
        // Then the base modules of the given module are tried, resolved as Java source paths; hits
        // here are never in project.
        for (BaseModule baseModule : module.getBaseModules()) {
            Path path = baseModule.resolveJavaSourcePath(screenPath);
            if (Files.exists(path)) {
                return new ScreenFile(FileUtils2.readFileToString(path), false, path);
            }
        }
        // Last, every module of every base project is resolved, but only gui base modules are
        // accepted.
        List<BaseProject> collections = module.getProject().getAllBaseProjects();
        for (BaseProject baseCollection : collections) {
            for (BaseModule baseModule : baseCollection.getModules()) {
                Path path = baseModule.resolveJavaSourcePath(screenPath);
                if (baseModule instanceof com.telsaria.studio.common.model.project.GuiModule && Files.exists(path)) {
                    return new ScreenFile(FileUtils2.readFileToString(path), false, path);
                }
            }
        }
        return null;
    }

    @Nullable
    /**
     * Returns module or base module containing screen
     */
    public static Object findOwningModule(Module module, String screenPath) {
        // Unlike findDescriptorFile, the given module gets no priority: project modules are
        // checked in project order and the first one whose source file exists wins.
        Project project = module.getProject();
        for (Module m : project.getModules()) {
            PathFlag pathFlag = m.findSourceFile(screenPath);
            if (Files.exists(pathFlag.getPath())) {
                return m;
            }
        }
        for (BaseModule baseModule : module.getBaseModules()) {
            if (Files.exists(baseModule.resolveJavaSourcePath(screenPath))) {
                return baseModule;
            }
        }
        // Only a module that is not a GuiModule falls back to the GuiModule's base modules; for a
        // GuiModule those are the same base modules already checked just above.
        if (!(module instanceof GuiModule)) {
            // look in the base modules of the project gui module
            for (BaseModule baseModule : project.getModule(GuiModule.class).getBaseModules()) {
                if (Files.exists(baseModule.resolveJavaSourcePath(screenPath))) {
                    return baseModule;
                }
            }
        }
        return null;
    }

    /**
     * Returns screens from current project and its base projects
     */
    public static Set<Screen> collectAllScreens(Project project) {
        // The LinkedHashSet keeps project screens ahead of base project screens and drops repeats
        // by Screen equality. Only getBaseProjects is used here, not getAllBaseProjects.
        Set<Screen> filteredScreens = new LinkedHashSet<>();
        for (Screen screen : project.getScreens()) {
            filteredScreens.add(screen);
        }
        for (BaseProject baseProject : project.getBaseProjects()) {
            for (Screen screen : baseProject.getScreens()) {
                filteredScreens.add(screen);
            }
        }
        return filteredScreens;
    }

    /**
     * Adds a project screen when any of its datasources is bound to the entity; the break keeps a
     * screen with several matching datasources from being added twice. Base project screens are
     * not searched.
     */
    public static List<Screen> findScreensByEntity(Project project, ClassMetadata entity) {
        List<Screen> screens = new ArrayList<>();
        for (Screen screen : project.getScreens()) {
            for (Datasource datasource : screen.getDatasources()) {
                if (entity.equals(datasource.getEntity())) {
                    screens.add(screen);
                    break;
                }
            }
        }
        return screens;
    }

    /**
     * Matches project screens whose non-blank ancestor reference equals the given screen's
     * reference exactly; unlike findScreenByReference, a leading slash is not ignored here.
     */
    public static List<Screen> findInheritingScreens(Project project, Screen screen) {
        List<Screen> screens = new ArrayList<>();
        for (Screen s : project.getScreens()) {
            String ancestorRef = s.getAncestorRef();
            if (StringUtils.isNotBlank(ancestorRef) && ancestorRef.equals(screen.getReference())) {
                screens.add(s);
            }
        }
        return screens;
    }

    /**
     * A null ref returns null. Otherwise project screens are tried first and then screens of all
     * base projects, so a project screen shadows a base screen at the same path.
     */
    public static Screen findScreenByReference(String ref, Project project) {
        if (ref == null) {
            return null;
        }
        for (Screen s : project.getScreens()) {
            if (referencesSamePath(ref, s.getReference())) {
                return s;
            }
        }
        return findScreenInBaseProjects(ref, project.getAllBaseProjects());
    }

    /**
     * A ModuleProject screen is resolved inside its own base project and that project's
     * dependencies; any other screen is resolved by its ancestor reference through its module's
     * project.
     */
    @Nullable
    public static Screen findAncestorScreen(Screen screen) {
        if (screen instanceof ModuleProject) {
            return findAncestorScreenInBaseProject(((ModuleProject) screen));
        } else {
            return findScreenByReference(screen.getAncestorRef(), screen.getModule().getProject());
        }
    }

    /**
     * The search list is the screen's base project followed by its getDependsOn entries, so the
     * base project wins when references are equal.
     */
    @Nullable
    public static Screen findAncestorScreenInBaseProject(ModuleProject screen) {
        BaseProject baseProject = screen.getBaseModule().getBaseProject();
        List<BaseProject> baseProjects = new ArrayList<>();
        baseProjects.add(baseProject);
        baseProjects.addAll(baseProject.getDependsOn());
        return findScreenInBaseProjects(screen.getAncestorRef(), baseProjects);
    }

    /**
     * For entity Order with parent Document, the method tries Order.edit and then Document.edit;
     * it returns null when neither id is in the set.
     */
    @Nullable
    public static Screen findEditScreen(Set<Screen> screens, ClassMetadata entity) {
        Screen screen = findScreenInSet(screens, entity.getName() + EDIT_SUFFIX);
        ClassMetadata parentEntity = entity.getParent();
        if (screen == null && parentEntity != null) {
            screen = findScreenInSet(screens, parentEntity.getName() + EDIT_SUFFIX);
        }
        return screen;
    }

    /**
     * For entity Order with parent Document, the order is Order.lookup, then Order.browse, then
     * Document.lookup; a browse screen of the parent is not tried.
     */
    @Nullable
    public static Screen findLookupScreen(Set<Screen> screens, ClassMetadata entity) {
        Screen screen;
        screen = findScreenInSet(screens, entity.getName() + LOOKUP_SUFFIX);
        if (screen == null) {
            screen = findScreenInSet(screens, entity.getName() + BROWSE_SUFFIX);
        }
        ClassMetadata parentEntity = entity.getParent();
        if (screen == null && parentEntity != null) {
            screen = findScreenInSet(screens, parentEntity.getName() + LOOKUP_SUFFIX);
        }
        return screen;
    }

    /**
     * A null or empty name returns null without scanning; otherwise the first screen with an equal
     * id, in the set's iteration order, is returned.
     */
    @Nullable
    public static Screen findScreenInSet(Set<Screen> screens, String name) {
        Screen screen = null;
        if (!Strings.isNullOrEmpty(name)) {
            for (Screen s : screens) {
                if (s.getId().equals(name)) {
                    screen = s;
                    break;
                }
            }
        }
        return screen;
    }

    /**
     * Scans the base projects in list order and returns the first screen whose reference matches;
     * a null ref returns null at once.
     */
    @Nullable
    private static Screen findScreenInBaseProjects(String ref, List<BaseProject> baseProjects) {
        if (ref == null) {
            return null;
        }
        for (BaseProject baseProject : baseProjects) {
            for (Screen s : baseProject.getScreens()) {
                if (referencesSamePath(ref, s.getReference())) {
                    return s;
                }
            }
        }
        return null;
    }

    /**
     * Strips at most one leading slash from each side before comparing, so /com/app/order-edit.xml
     * equals com/app/order-edit.xml. Both references must be non-null.
     */
    private static boolean referencesSamePath(String ref1, String ref2) {
        if (ref1.startsWith("/")) {
            ref1 = ref1.substring(1, ref1.length());
        }
        if (ref2.startsWith("/")) {
            ref2 = ref2.substring(1, ref2.length());
        }
        return ref1.equals(ref2);
    }

    /**
     * Searches only base projects, not the project's own screens, and returns every match, not
     * just the first. Dependencies of each base project are added before the base projects
     * themselves; the LinkedHashSet keeps a project that appears twice at its first position. The
     * id must be non-null.
     */
    public static List<Screen> findScreensById(Project project, String id) {
        List<Screen> screens = new ArrayList<>();
        Set<BaseProject> screensCollections = new LinkedHashSet<>();
        for (BaseProject baseProject : project.getBaseProjects()) {
            screensCollections.addAll(baseProject.getDependsOn());
        }
        screensCollections.addAll(project.getBaseProjects());
        for (BaseProject baseProject : screensCollections) {
            for (Screen screen : baseProject.getScreens()) {
                if (id.equals(screen.getId())) {
                    screens.add(screen);
                }
            }
        }
        return screens;
    }

    /**
     * Searches only the project's own screens and returns the first with an equal id; the id must
     * be non-null.
     */
    @Nullable
    public static Screen findProjectScreenById(Project project, String id) {
        for (Screen screen : project.getScreens()) {
            if (id.equals(screen.getId())) {
                return screen;
            }
        }
        return null;
    }

    /**
     * Returns null for a null datasource. A plain datasource resolves to its entity, falling back
     * to lookup by class name. A nested one is resolved through its chain of properties, starting
     * from the root datasource.
     */
    @Nullable
    public static ClassMetadata resolveDatasourceEntity(Project project, Datasource datasource) {
        if (datasource == null) {
            return null;
        }
        ClassMetadata ownerEntity = null;
        if (datasource.isNested()) {
            List<String> fullPropertyName = new ArrayList<>();
            fullPropertyName.add(datasource.getProperty());
            Datasource current = datasource.getParent();
            // Collects property names from the innermost datasource outward. For example, address
            // nested under customer, which is nested under a root Order datasource, gives the list
            // [address, customer].
            while (current.isNested()) {
                fullPropertyName.add(current.getProperty());
                current = current.getParent();
            }
            // current is the root datasource here
            ownerEntity = current.getEntity();
            // The root may hold only a class name; it is then looked up by fully qualified name,
            // and if that also fails the method returns null.
            if (ownerEntity == null && !Strings.isNullOrEmpty(current.getEntityClassName())) {
                ownerEntity = project.findEntityByFqn(current.getEntityClassName());
            }
            if (ownerEntity != null) {
                ClassMetadata data = ownerEntity;
                // Walks the list backwards so the path is applied from the root: Order, then
                // customer to Customer, then address to Address. A null name, an unknown attribute
                // or a non-entity type leaves the current entity unchanged and moves to the next
                // name.
                for (ListIterator<String> it = fullPropertyName.listIterator(fullPropertyName.size());
                     it.hasPrevious();
                ) {
                    String property = it.previous();
                    if (property != null) {
                        MetaPropertyInfo metaPropertyInfo = data.findAttribute(property);
                        if (metaPropertyInfo != null) {
                            ClassIdentity propertyType = metaPropertyInfo.getType();
                            if (propertyType instanceof ClassMetadata) {
                                data = (ClassMetadata) propertyType;
                            }
                        }
                    }
                }
                ownerEntity = data;
            }
        } else {
            ownerEntity = datasource.getEntity();
            if (ownerEntity == null && !Strings.isNullOrEmpty(datasource.getEntityClassName())) {
                ownerEntity = project.findEntityByFqn(datasource.getEntityClassName());
            }
        }
        return ownerEntity;
    }
}
