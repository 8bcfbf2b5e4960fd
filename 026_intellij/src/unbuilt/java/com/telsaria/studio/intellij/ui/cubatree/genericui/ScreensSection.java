/*
 * Builds the screens section of the project tree over the web, gui and desktop modules. On
 * platform 7.0 and later the children are computed here. First comes a screen templates node, then
 * one directory node per directory of each UI base package. Those packages are named in the
 * screens and actions tags of the web module's Spring context config files. On older platforms the
 * base section lists the files that pass the UI file check instead.
 */
package com.telsaria.studio.intellij.ui.cubatree.genericui;

import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.ui.cubatree.FilesFilterUtil;
import com.telsaria.studio.intellij.ui.cubatree.ModuleBasedSection;
import com.telsaria.studio.intellij.ui.cubatree.project.ProjectScreenTemplatesSection;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

import static com.telsaria.studio.backend.msg.CubaTreeBundle.message;

public class ScreensSection extends ModuleBasedSection {
    private static final Logger log = Logger.getInstance(ScreensSection.class);

    private final SearchHelper searchHelper;
    private final CubaModuleManager moduleManager;
    private final JavaPsiFacade javaPsiFacade;
    private final ViewSettings settings;
    private final Project project;

    public ScreensSection(Project project, ViewSettings settings) {
        // On platform 7.0 and later no file filter is passed, because getChildrenImpl then builds
        // the children from packages rather than by filtering files. Older platforms filter with
        // the UI file check.
        super(project, message("GenericUi.screens.name"), new ScreensViewSettings(settings), 2,
                PlatformVersion.platform_7_0_plus(project)
                        ? null
                        : FilesFilterUtil::isUi, CubaIcons.Tree.Screens, CubaModule.WEB, CubaModule.GUI, CubaModule.DESKTOP);
        this.searchHelper = SearchHelper.getInstance(project);
        this.moduleManager = CubaModuleManager.getInstance(project);
        this.javaPsiFacade = JavaPsiFacade.getInstance(project);
        // The caller's raw settings are kept, not the ScreensViewSettings wrapper, and they are
        // what the templates node receives.
        this.settings = settings;
        this.project = project;
    }

    @NotNull
    @Override
    protected Collection<AbstractTreeNode<?>> getChildrenImpl() {
        if (PlatformVersion.platform_7_0_plus(project)) {

            // Directories are restricted to the main modules of the three UI modules. A base
            // package that also exists elsewhere contributes only its directories inside this
            // scope.
            GlobalSearchScope mainModulesScope = moduleManager.getMainModulesScope(CubaModule.WEB, CubaModule.GUI, CubaModule.DESKTOP);
            List<AbstractTreeNode<?>> list = new ArrayList<>();
            list.add(new ProjectScreenTemplatesSection(myProject, settings));

            // Package names with no PSI package are dropped. One package can yield several nodes,
            // one per directory in scope. Directories for which createValidDirectoryNode returns
            // null are skipped.
            getUiPackages()
                    .map(javaPsiFacade::findPackage)
                    .nonNull()
                    .flatArray(pp -> pp.getDirectories(mainModulesScope))
                    .map(directory -> createValidDirectoryNode(directory))
                    .nonNull()
                    .forEach(list::add);

            log.debug("Found nodes for screen section " + list);
            return list;
        } else {
            return super.getChildrenImpl();
        }
    }

    /**
     * Reads the web main module's XML files registered under cuba.springContextConfig and takes
     * the base-packages attribute of each screens and actions tag. The value is split on commas
     * and each entry trimmed, so "a.web, a.gui" gives a.web and a.gui. Duplicates across tags are
     * removed, keeping the first occurrence.
     */
    private StreamEx<String> getUiPackages() {
        return StreamEx.of(searchHelper.findXmlConfigFiles(moduleManager.getModuleMain(CubaModule.WEB), "cuba.springContextConfig", false))
                .map(XmlFile::getRootTag)
                .nonNull()
                .flatMap(this::getGuiTags)
                .map(tag -> tag.getAttributeValue("base-packages"))
                .nonNull()
                .flatArray(s -> s.split(","))
                .map(String::trim)
                .distinct();
    }

    /**
     * Returns the screens tags followed by the actions tags directly under the given root tag,
     * matched in the gui schema namespace only.
     */
    private StreamEx<XmlTag> getGuiTags(XmlTag tag) {
        return StreamEx.of(tag.findSubTags("screens", "http://schemas.telsaria.com/cuba/spring/cuba-gui.xsd"))
                .append(tag.findSubTags("actions", "http://schemas.telsaria.com/cuba/spring/cuba-gui.xsd"));
    }

}
