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

/**
 * Project-level lookups over screen XML descriptors: data sources, data containers, loaders,
 * components, facets and their controller classes.
 */
public interface WindowDescriptorService {
	/**
	 * One instance per project, obtained through the IntelliJ service manager.
	 */
	static WindowDescriptorService getInstance(Project project) {
		return ServiceManager.getService(project, WindowDescriptorService.class);
	}

	@Nullable
	XmlTag findDatasource(XmlFile descriptor, final String name);

	/**
	 * Same lookup as above, but searching from an XML element instead of a whole file.
	 */
	@Nullable
	XmlTag findDatasource(XmlElement dsElement, final String name);

	@Nullable
	PsiClass getDatasourceEntityClass(XmlFile descriptor, String ds);

	@Nullable
	PsiClass getDatasourceEntityClass(XmlTag datasourceElement);

	@Nullable
	PsiClass getDataContainerEntityClass(final XmlTag xmlTag);

	/**
	 * Several overloads resolve the same entity class from a tag, a parsed item, or a file plus
	 * container id.
	 */
	@Nullable
	PsiClass getDataContainerEntityClass(final DataContainerItem info);

	@Nullable
	PsiClass getDataContainerEntityClass(XmlFile descriptor, final String dataContainerId);

	/**
	 * Get context datasources in the specified descriptor
	 *
	 * @param descriptor   descriptor
	 * @param withDatasets return datasets from parent descriptors
	 * @return list of injectable datasources
	 */
	List<InjectableObject> gatherDatasources(final XmlFile descriptor, @SuppressWarnings("SameParameterValue") boolean withDatasets);

	/**
	 * Get corresponding descriptor
	 *
	 * @param clazz of Controller
	 */
	@Nullable
	XmlFile findDescriptor(PsiClass clazz);

	/**
	 * Each matching descriptor is handed to the processor instead of being collected into a list.
	 */
	void findCorrespondingDescriptors(PsiClass clazz, Processor<XmlFile> descriptors);

	String cleanExpand(String alias);

	@Nullable
	String getMessagesPack(XmlFile descriptor);

	/**
	 * Find class for controller of specified ui descriptor
	 */
	@Deprecated
	@Nullable
	PsiClass findControllerClass(XmlElement descriptor);

	List<PsiClass> findUiControllerClasses(XmlElement descriptor);

	List<PsiClass> getAllControllers(XmlElement root);

	/**
	 * Get context dataContainers according to provided XML descriptor
	 *
	 * @param withDataContainers get datasets from parent descriptors
	 * @return list of injectable data containers
	 */
	List<InjectableObject> gatherDataContainers(final XmlFile descriptor, final boolean withDataContainers);

	List<InjectableObject> gatherDataLoaders(final XmlFile descriptor);

	@Nullable
	XmlTag findDataContainer(final XmlFile descriptor, final String id);

	@Nullable
	XmlTag findDataLoader(final XmlFile descriptor, final String id);

	@Nullable
	XmlTag findComponent(final XmlFile descriptor, final String id);

	/**
	 * Collects all parent XML descriptors of the current descriptor and returns them as a list
	 *
	 * @param xmlFile current descriptor
	 * @return list of the parent descriptors
	 */
	List<XmlFile> collectAllParentDescriptors(XmlElement xmlFile);

	/**
	 * The resolve methods return null when the tag's type cannot be resolved.
	 */
	@Nullable
	PsiClassType resolveDataContainerType(XmlTag xmlTag);

	@Nullable
	PsiClassType resolveDataLoaderType(XmlTag xmlTag);

	@Nullable
	PsiClassType resolveDataSourceType(XmlTag xmlTag);

	@Nullable
	PsiClassType resolveFacetType(XmlFile parent, XmlTag facetTag);
}
