/*
 * Defines the project-level service for screen lookups. It finds screens by alias, descriptor path
 * or controller class, finds XML files that include a screen as a frame, and locates descriptor
 * files through an index. getInstance fetches the implementation registered for a project. The
 * processor-based methods pass each match to the caller's processor, whose return value decides
 * whether the walk continues.
 */
package com.telsaria.studio.intellij.indexing.screen;

import com.telsaria.studio.common.Pair;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.screen.dommodel.ScreenConfigItem;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.Processor;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class ScreenSearch {

    public static ScreenSearch getInstance(Project project){
        return ServiceManager.getService(project, ScreenSearch.class);
    }

    public abstract void processScreenWithController(PsiClass pc, Processor<Screen> processor);

    /**
     * Returns the first screen registered under the alias, or null when none is found.
     */
    @Nullable
    public abstract Screen find(String alias);

    public abstract void processScreensWithAlias(String alias, Processor<Screen> processor);

    public abstract void processScreensWithPath(String path, Processor<Screen> processor);

    /**
     * The includer lookups pass each XML file that references the given screen from a frame tag.
     */
    public abstract void findIncludersByPath(String path, Processor<XmlFile> processor);

    public abstract void findIncludersByAlias(String alias, Processor<XmlFile> processor);

    public abstract List<XmlFile> findNewDescriptors(Project scopeProject, GlobalSearchScope scope);

    public abstract List<XmlFile> findLegacyDescriptorsByControllerClass(Project scopeProject, String fqn);

    /**
     * Resolves a frame tag's screen or src attribute to its descriptor file, or null.
     */
    @Nullable
    public abstract XmlFile findFrameDescriptor(XmlTag xmlTag);

    /**
     * These variants pair each screen with the registration item it was built from.
     */
    public abstract void processScreensWithConfigItemByPath(String path, Processor<Pair<ScreenConfigItem, Screen>> processor);

    public abstract void processScreensWithConfigItemByAlias(String alias, Processor<Pair<ScreenConfigItem, Screen>> processor);

    public abstract void processScreensWithConfigItem(Processor<Pair<ScreenConfigItem, Screen>> processor);
}
