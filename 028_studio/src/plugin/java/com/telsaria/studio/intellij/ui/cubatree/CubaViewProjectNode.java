/*
 * Builds the root node of the custom project tree, which shows the project's name with the
 * standard project icon. Its children are section nodes that are rebuilt on every getChildren call
 * from the current StudioProject client flags and the platform version check. Each section
 * receives the shared view settings and a weight equal to its position in the list.
 */
package com.telsaria.studio.intellij.ui.cubatree;

import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.intellij.ui.cubatree.datamodel.DataModelSection;
import com.telsaria.studio.intellij.ui.cubatree.genericui.GenericUiSection;
import com.telsaria.studio.intellij.ui.cubatree.middleware.MiddlewareSection;
import com.telsaria.studio.intellij.ui.cubatree.polymer.FrontendUiSection;
import com.telsaria.studio.intellij.ui.cubatree.project.ProjectSection;
import com.telsaria.studio.intellij.ui.cubatree.restapi.RestApiSection;
import com.telsaria.studio.intellij.ui.cubatree.security.SecuritySection;
import com.telsaria.studio.intellij.ui.cubatree.urls.UrlsSection;
import com.intellij.ide.projectView.PresentationData;
import com.intellij.ide.projectView.impl.nodes.ProjectViewProjectNode;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;
import com.intellij.util.PlatformIcons;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class CubaViewProjectNode extends ProjectViewProjectNode {
    private final CubaViewSettings cubaSettings;

    public CubaViewProjectNode(Project project, CubaViewSettings settings) {
        super(project, settings);
        this.cubaSettings = settings;
    }

    @NotNull
    @Override
    public Collection<AbstractTreeNode> getChildren() {
        // A disposed project yields no sections, so StudioProject and the sections are never set
        // up for a closed project.
        if (myProject.isDisposed())
            return Collections.emptyList();

        final StudioProject studioProject = StudioProject.getInstance(myProject);
        // Capacity 7; on platform 7.2 and later the security section can make it eight.
        List<AbstractTreeNode> sections = new ArrayList<>(7);

        // Each weight is the list size at the moment of adding, so weights run 0, 1, 2… in display
        // order with no gaps. For example, with only a web client: Project 0, DataModel 1,
        // Middleware 2, GenericUi 3, RestApi 4, Urls 5 (before platform 7.2).
        sections.add(new ProjectSection(myProject, cubaSettings, sections.size()));


        sections.add(new DataModelSection(myProject, cubaSettings, sections.size()));
        sections.add(new MiddlewareSection(myProject, cubaSettings, sections.size()));

        // Generic UI appears only for a web client, while REST API below also appears for a
        // portal; a portal-only project therefore gets RestApi at weight 3, right after Middleware
        // at 2.
        if (studioProject.isWebClient())
            sections.add(new GenericUiSection(myProject, cubaSettings, sections.size()));

        if (studioProject.isFrontClient())
            sections.add(new FrontendUiSection(myProject, cubaSettings, sections.size()));

        if (studioProject.isWebClient() || studioProject.isPortal())
            sections.add(new RestApiSection(myProject, cubaSettings, sections.size()));

        // Security sits just before Urls, so on 7.2 and later every Urls weight is one higher than
        // it would otherwise be.
        if (PlatformVersion.platform_7_2_plus(myProject))
            sections.add(new SecuritySection(myProject, cubaSettings, sections.size()));

        sections.add(new UrlsSection(myProject, cubaSettings, sections.size()));
        return sections;
    }

    @Override
    public void update(@NotNull final PresentationData presentation) {
        // The root shows the IDE project name, not anything from the StudioProject model.
        presentation.setIcon(PlatformIcons.PROJECT_ICON);
        presentation.setPresentableText(myProject.getName());
    }
}
