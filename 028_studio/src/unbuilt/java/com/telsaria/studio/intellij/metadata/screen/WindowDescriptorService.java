/*
 * Project-level service contract for querying screen descriptor XML. It finds data sources, data
 * containers and data loaders by name, along with their entity classes or types. It also links
 * descriptors with controller classes and collects parent descriptors and message packs.
 * getInstance fetches the implementation registered with IntelliJ's service manager for the given
 * project, and every other method is abstract.
 */
package com.telsaria.studio.intellij.metadata.screen;

import com.telsaria.studio.backend.screen.dommodel.DataContainerItem;
import com.telsaria.studio.intellij.generator.ui.InjectableObject;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.xml.XmlElement;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.Processor;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public interface WindowDescriptorService {
    static WindowDescriptorService getInstance(Project project) {
        // Returns whatever implementation is registered for the project; this interface fixes
        // none.
        return ServiceManager.getService(project, WindowDescriptorService.class);
    }

    /**
     * Overloads take either the whole descriptor file or any element inside one. Callers must
     * handle a null result.
     */
    @Nullable XmlTag findDatasource(XmlFile file, String name);
    @Nullable XmlTag findDatasource(XmlElement element, String name);
    @Nullable PsiClass getDatasourceEntityClass(XmlFile file, String name);
    @Nullable PsiClass getDatasourceEntityClass(XmlTag xmlTag);

    @Nullable PsiClass getDataContainerEntityClass(XmlTag xmlTag);

    @Nullable PsiClass getDataContainerEntityClass(DataContainerItem dataContainerItem);

    @Nullable PsiClass getDataContainerEntityClass(XmlFile file, String name);

    List<InjectableObject> gatherDatasources(XmlFile file);

    @Nullable
    XmlFile findDescriptor(PsiClass controllerClass);

    /**
     * Results are pushed to the processor rather than returned, unlike findDescriptor, which
     * yields one file or null.
     */
    void findCorrespondingDescriptors(PsiClass controller, Processor<XmlFile> processor);

    String cleanExpand(String text);

    @Nullable
    String getMessagesPack(XmlFile descriptor);

    /**
     * Marked deprecated; findUiControllerClasses and getAllControllers return lists rather than a
     * single class.
     */
    @Deprecated
    @Nullable PsiClass findControllerClass(XmlElement anyElementFromScreenDescriptor);

    List<PsiClass> findUiControllerClasses(XmlElement element);

    List<PsiClass> getAllControllers(XmlElement element);

    List<InjectableObject> gatherDataContainers(XmlFile file);

    List<InjectableObject> gatherDataLoaders(XmlFile file);

    @Nullable
    XmlTag findDataContainer(XmlFile file, String name);

    @Nullable
    XmlTag findDataLoader(XmlFile file, String name);

    List<XmlFile> collectAllParentDescriptors(XmlElement element);

    @Nullable
    PsiClassType resolveDataContainerType(XmlTag dataContainerTag);

    @Nullable
    PsiClassType resolveDataLoaderType(XmlTag dataLoaderTag);

    @Nullable
    PsiClassType resolveDataSourceType(XmlTag dataLoaderTag);
}
