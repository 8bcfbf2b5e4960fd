/*
 * Lists the REST API configuration XML files as children of a tree section. Its constructor
 * fetches the project's properties facade and search helper, and builds one search scope over the
 * main web and portal modules. Each time children are requested, the values of the two REST config
 * properties are read from those modules. Each value is resolved to an XML file within that scope
 * and wrapped in a PSI file node.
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
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.xml.XmlFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public class RestApiSection extends CubaSection {

    /**
     * These are the modules whose application properties are read for the config paths.
     */
    private static final CubaModule[] CUBA_MODULES = new CubaModule[]{CubaModule.WEB, CubaModule.PORTAL};
    /**
     * The values of these properties are file references that are looked up as XML files.
     */
    private static final String[] PROPERTIES_KEYS = new String[]{"cuba.rest.queriesConfig", "cuba.rest.servicesConfig"};

    private final AppPropertiesFacade appPropertiesFacade;
    private final SearchHelper searchHelper;
    private final GlobalSearchScope scope;

    public RestApiSection(Project project, ViewSettings settings, int weight) {
        super(project, CubaTreeBundle.message("RestApi.name"), settings, weight, CubaIcons.Tree.RestApi);
        appPropertiesFacade = AppPropertiesFacade.getInstance(myProject);
        CubaModuleManager moduleManager = CubaModuleManager.getInstance(myProject);
        searchHelper = SearchHelper.getInstance(myProject);
        // The scope is computed once here, so module changes made later do not reach it until a
        // new section is created.
        scope = moduleManager.getMainModulesScope(CubaModule.WEB, CubaModule.PORTAL);
    }

    @NotNull
    @Override
    protected Collection<AbstractTreeNode<?>> getChildrenImpl() {
        List<String> properties = appPropertiesFacade.getProperties(CUBA_MODULES, PROPERTIES_KEYS, false);
        List<AbstractTreeNode<?>> nodes = new ArrayList<>();
        // Values that resolve to no file are dropped by nonNull. Resolved files keep the order of
        // the property values, so two keys that each resolve give two nodes in that order.
        StreamEx.of(properties)
                .map(s -> (XmlFile) searchHelper.findFile(s, XmlFile.class, scope))
                .nonNull()
                .map(this::createPsiFileNode).forEach(nodes::add);
        return nodes;
    }
}
