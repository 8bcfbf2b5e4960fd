/*
 * Builds a project-tree section for REST API XML configs named by the cuba.rest.queriesConfig and
 * cuba.rest.servicesConfig properties of the WEB and PORTAL modules. Both methods read these
 * values again on every call. getChildren resolves each value to an XmlFile within the main
 * modules of WEB and PORTAL. containsImpl accepts any .xml file whose name equals the last path
 * segment of a value.
 */
package com.telsaria.studio.intellij.ui.cubatree.restapi;

import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.msg.CubaTreeBundle;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.ui.cubatree.CubaSection;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.xml.XmlFile;

import java.util.Collection;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;

import org.jetbrains.annotations.NotNull;

public class RestApiSection extends CubaSection {
    private static final String XML_EXTENSION = "xml";
    private static final CubaModule[] CUBA_MODULES = {CubaModule.WEB, CubaModule.PORTAL};
    /**
     * The values of these keys are file locations, which getChildren resolves and containsImpl
     * compares by name.
     */
    private static final String[] PROPERTIES_KEYS = {"cuba.rest.queriesConfig", "cuba.rest.servicesConfig"};

    private final AppPropertiesFacade appPropertiesFacade;

    private final SearchHelper searchHelper;
    private final GlobalSearchScope scope;

    public RestApiSection(Project project, ViewSettings viewSettings, int weight) {
        super(project, CubaTreeBundle.message("RestApi.name"), viewSettings, weight, CubaIcons.Tree.RestApi);
        this.appPropertiesFacade = AppPropertiesFacade.getInstance(project);

        CubaModuleManager moduleManager = CubaModuleManager.getInstance(myProject);
        searchHelper = SearchHelper.getInstance(myProject);
        // This scope covers the main modules of WEB and PORTAL, the same modules as CUBA_MODULES,
        // and getChildren searches only within it.
        scope = moduleManager.getMainModulesScope(CubaModule.WEB, CubaModule.PORTAL);
    }

    /**
     * The extension check ignores case, unlike the name comparison. A file with no extension fails
     * it, because equalsIgnoreCase with null is false.
     */
    @Override
    public boolean containsImpl(@NotNull VirtualFile file) {
        // Matching is by file name only, so the directory is ignored. For example, a value of
        // "com/app/rest-queries.xml" matches any file named "rest-queries.xml".
        return StringUtils.equalsIgnoreCase(file.getExtension(), XML_EXTENSION)
                && (StreamEx.of(appPropertiesFacade.getProperties(CUBA_MODULES, PROPERTIES_KEYS, false))
                            .anyMatch(restApiFileName -> restApiFileName
                                    .substring(restApiFileName.lastIndexOf('/') + 1).equals(file.getName())));
    }

    @Override
    public @NotNull Collection<? extends AbstractTreeNode> getChildren() {
        // nonNull drops any value that does not resolve to an XmlFile in scope, so the section can
        // list fewer files than there are values.
        return StreamEx.of(appPropertiesFacade.getProperties(CUBA_MODULES, PROPERTIES_KEYS, false))
                .map(restApiFileName -> searchHelper.findFile(restApiFileName, XmlFile.class, scope))
                .nonNull()
                .map(this::createPsiFileNode)
                .toList();
    }
}
