/*
 * Resolves screen XML descriptors into their legacy datasources, data containers and loaders, the
 * entity classes behind them and the PSI types that code generation injects for them, and links
 * descriptors with controller classes in both directions. Datasource walks recurse through the
 * descriptor's own dsContext, its "extends" parent and descriptors that include it, sharing one
 * visited set per walk. Data container walks go through the DOM model and then the ancestor
 * screen, inside a read action. Lookups and gatherers are built on these walks: a processor
 * returns false to stop early or true to see everything. Types come from tag-name maps in
 * CubaWindows, parameterized with the entity class resolved by recursing up parent tags or
 * containers.
 */
package com.telsaria.studio.intellij.metadata.screen;

import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.screen.UiControllerUtils;
import com.telsaria.studio.backend.screen.dommodel.DataContainerItem;
import com.telsaria.studio.backend.screen.dommodel.DataLoaderItem;
import com.telsaria.studio.backend.screen.dommodel.ScreenItem;
import com.telsaria.studio.backend.screen.indexing.UiControllerSearch;
import com.telsaria.studio.backend.util.CubaConstants;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.NamingUtil;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.XmlHelper;
import com.telsaria.studio.intellij.generator.ui.InjectableObject;
import com.telsaria.studio.intellij.indexing.screen.ScreenSearch;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNameHelper;
import com.intellij.psi.PsiType;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.ClassInheritorsSearch;
import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlElement;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.CommonProcessors;
import com.intellij.util.Processor;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.DomManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Project-level service implementation; it holds only collaborators injected through the
 * constructor, so all lookup results are computed per call.
 */
public class WindowDescriptorServiceImpl implements WindowDescriptorService {
    private final Project project;
    private final SearchHelper searchHelper;
    private final ScreenSearch screenSearch;
    private final EntitySearch entitySearch;
    private final JavaPsiFacade javaPsiFacade;
    private final PsiNameHelper nameHelper;
    private final DomManager domManager;
    /**
     * Built once from javaPsiFacade in the constructor and reused by every type-building method
     * below.
     */
    private final PsiElementFactory elementFactory;

    public WindowDescriptorServiceImpl(Project project, SearchHelper searchHelper, ScreenSearch screenSearch,
                                       EntitySearch entitySearch, JavaPsiFacade javaPsiFacade,
                                       PsiNameHelper nameHelper, DomManager domManager) {
        this.project = project;
        this.searchHelper = searchHelper;
        this.screenSearch = screenSearch;
        this.entitySearch = entitySearch;
        this.javaPsiFacade = javaPsiFacade;
        this.nameHelper = nameHelper;
        this.domManager = domManager;
        this.elementFactory = javaPsiFacade.getElementFactory();
    }

    /**
     * Returns the first datasource tag whose id equals dsName, searching the descriptor, then its
     * extends chain, then its includers; an empty or null name returns null without walking.
     */
    @Override
    @Nullable
    public XmlTag findDatasource(XmlFile contextDescriptor, String dsName) {
        if (StringUtils.isEmpty(dsName))
            return null;

        // The lambda cannot assign a local variable, so the match is carried out through a Ref,
        // and returning false stops the walk at the first hit.
        Ref<XmlTag> dsTag = new Ref<>();
        visitDatasources(contextDescriptor, t -> {
            if (dsName.equals(t.getAttributeValue("id"))) {
                dsTag.set(t);
                return false;
            } else {
                return true;
            }
        });
        return dsTag.get();
    }

    /**
     * Each top-level walk starts with a fresh visited set, so repeated calls never share state.
     */
    private void visitDatasources(XmlFile file, Processor<XmlTag> processor) {
        MetadataUtil.ra((Runnable) () -> visitDatasources(file, processor, new HashSet<>()));
    }

    /**
     * Visits in this order: own dsContext, the parent named by "extends", then descriptors that
     * include this one; returns false as soon as the processor asks to stop, true otherwise.
     */
    private boolean visitDatasources(XmlFile file, Processor<XmlTag> processor, Set<XmlFile> passedDescriptors) {
        // An already visited file returns true rather than false, so cycles between descriptors
        // are cut without aborting the rest of the walk.
        if (passedDescriptors.contains(file))
            return true;

        XmlTag rootTag = file.getRootTag();
        if (rootTag == null)
            return true;

        XmlTag dsContextTag = rootTag.findFirstSubTag("dsContext");
        if (dsContextTag != null) {
            for (XmlTag child : dsContextTag.getSubTags()) {
                if (!processDsTagAndItsChildren(child, processor)) {
                    return false;
                }
            }
        }

        // The file is marked before following "extends" and includers, so a chain that leads back
        // to it ends here instead of recursing forever.
        passedDescriptors.add(file);
        String extendsAttr = rootTag.getAttributeValue("extends");
        if (StringUtils.isNotEmpty(extendsAttr)) {
            // An "extends" value that does not resolve to an XML file is skipped and the walk goes
            // on to includers.
            XmlFile parentDescriptor = searchHelper.findFile(extendsAttr, XmlFile.class, true);
            if (parentDescriptor != null) {
                if (!visitDatasources(parentDescriptor, processor, passedDescriptors)) {
                    return false;
                }
            }
        }

        return visitIncludingScreensDatasources(file, processor, passedDescriptors);
    }

    /**
     * Two routes reach including descriptors: includers that reference this file by resource path,
     * and includers that reference by alias the id of any screen registered with this path. The
     * terminated flag carries the stop signal out of the callbacks, because the search calls' own
     * results are not used.
     */
    private boolean visitIncludingScreensDatasources(XmlFile descriptor, Processor<XmlTag> processor,
                                                     Set<XmlFile> passedDescriptors) {
        PsiFile originalFile = descriptor.getOriginalFile();
        String path = searchHelper.getResourcePath(originalFile);

        Ref<Boolean> terminated = new Ref<>(false);
        screenSearch.findIncludersByPath(path, file -> {
            if (!visitDatasources(file, processor, passedDescriptors)) {
                terminated.set(true);
                return false;
            }
            return true;
        });

        if (terminated.get())
            return false;

        // Returning false here also stops processScreensWithPath once an inner walk has been
        // terminated.
        screenSearch.processScreensWithPath(path, screen -> {
            String controller = screen.getId();
            if (controller != null) {
                screenSearch.findIncludersByAlias(controller, file -> {
                    if (!visitDatasources(file, processor, passedDescriptors)) {
                        terminated.set(true);
                        return false;
                    }
                    return true;
                });
                if (terminated.get())
                    return false;
            }

            return true;
        });

        return !terminated.get();
    }

    /**
     * Depth-first: the tag itself is offered to the processor only if its name is a datasource
     * tag, but its children are always walked, so datasources nested under other tags are still
     * reached.
     */
    private boolean processDsTagAndItsChildren(XmlTag tag, Processor<XmlTag> processor) {
        if (CubaConstants.DATASOURCE_TAGS.contains(tag.getName())) {
            if (!processor.process(tag))
                return false;
        }

        for (XmlTag sub : tag.getSubTags()) {
            if (!processDsTagAndItsChildren(sub, processor))
                return false;
        }

        return true;
    }

    /**
     * Uses the containing file of any element; a non-XML file yields null.
     */
    @Override
    @Nullable
    public XmlTag findDatasource(XmlElement contextElement, String dsName) {
        PsiFile file = contextElement.getContainingFile();
        if (file instanceof XmlFile) {
            return findDatasource((XmlFile) file, dsName);
        }
        return null;
    }

    @Override
    @Nullable
    public PsiClass getDatasourceEntityClass(XmlFile contextDescriptor, String dsName) {
        XmlTag dsTag = findDatasource(contextDescriptor, dsName);
        if (dsTag == null)
            return null;

        return getDatasourceEntityClass(dsTag);
    }

    /**
     * A tag directly under dsContext names its entity in the "class" attribute; a nested tag names
     * a property, so the owning entity is resolved by recursing to the parent tag first. Example:
     * a tag with property="items" inside one with class="Order" resolves Order, then the class
     * referenced by Order.items.
     */
    @Override
    @Nullable
    public PsiClass getDatasourceEntityClass(XmlTag dsTag) {
        XmlTag parentTag = dsTag.getParentTag();
        if (parentTag == null)
            return null;

        if ("dsContext".equals(parentTag.getName())) {
            String dsClass = dsTag.getAttributeValue("class");
            if (dsClass == null) {
                return null;
            }

            return entitySearch.findByQualifiedName(dsClass);
        }

        PsiClass parentEntity = getDatasourceEntityClass(parentTag);
        if (parentEntity == null) {
            return null;
        }

        String property = dsTag.getAttributeValue("property");
        if (property == null)
            return null;

        PsiClass referenceEntity = entitySearch.getPropertyReferenceClass(parentEntity, property);
        if (referenceEntity != null) {
            // When another entity replaces the referenced one, the replacing class wins, so types
            // follow the extended entity.
            PsiClass replacingEntity = entitySearch.findReplacingClass(referenceEntity);
            return replacingEntity != null ? replacingEntity : referenceEntity;
        }

        return null;
    }

    @Override
    @Nullable
    public PsiClass getDataContainerEntityClass(XmlTag dataContainerTag) {
        DomElement domElement = domManager.getDomElement(dataContainerTag);
        if (!(domElement instanceof DataContainerItem))
            return null;

        return getDataContainerEntityClass((DataContainerItem) domElement);
    }

    /**
     * An explicit entity attribute wins; otherwise the entity is the class referenced by the
     * property on the parent container's entity, resolved recursively up the container chain. A
     * property without a parent container, or an unresolved parent, gives null.
     */
    @Override
    @Nullable
    public PsiClass getDataContainerEntityClass(DataContainerItem item) {
        String entityClass = item.getEntity().getStringValue();
        if (entityClass != null) {
            return entitySearch.findByQualifiedName(entityClass);
        }

        String property = item.getProperty().getValue();
        if (StringUtils.isEmpty(property)) {
            return null;
        }

        DataContainerItem parentContainer = item.getParentContainer();
        if (parentContainer == null) {
            return null;
        }

        PsiClass parentEntity = getDataContainerEntityClass(parentContainer);
        if (parentEntity == null) {
            return null;
        }

        PsiClass referenceEntity = entitySearch.getPropertyReferenceClass(parentEntity, property);
        if (referenceEntity != null) {
            PsiClass replacingEntity = entitySearch.findReplacingClass(referenceEntity);
            return replacingEntity != null ? replacingEntity : referenceEntity;
        }

        return null;
    }

    /**
     * Finds the container by id through the same walk as findDataContainer, including ancestor
     * screens, then resolves its entity through the DOM model.
     */
    @Override
    @Nullable
    public PsiClass getDataContainerEntityClass(@NotNull XmlFile containingFile, @NotNull String dataContainerId) {
        XmlTag container = findDataContainer(containingFile, dataContainerId);
        if (container == null)
            return null;

        return getDataContainerEntityClass(container);
    }

    /**
     * The processor always returns true, so every datasource in the descriptor, its parents and
     * its includers is collected; tags without an id or a resolvable type are left out.
     */
    @Override
    public List<InjectableObject> gatherDatasources(XmlFile file) {
        List<InjectableObject> objects = new ArrayList<>();
        visitDatasources(file, tag -> {
            InjectableObject object = convertDsToInjectableObject(tag);
            if (object != null) {
                objects.add(object);
            }
            return true;
        });
        return objects;
    }

    /**
     * Needs a non-blank id and a resolvable type; the Java name is the id itself when it is
     * already a valid identifier, otherwise a converted form of it.
     */
    @Nullable
    private InjectableObject convertDsToInjectableObject(XmlTag tag) {
        String name = tag.getName();
        String id = tag.getAttributeValue("id");
        if (StringUtils.isBlank(id))
            return null;

        PsiClassType dsType = resolveDataSourceType(tag);
        if (dsType == null)
            return null;

        String javaName = nameHelper.isIdentifier(id) ? id : NamingUtil.convertToJavaIdentifier(id, nameHelper);

        return new InjectableObject(id, javaName, dsType.getCanonicalText(),
                dsType.getPresentableText(), InjectableObject.Type.DATASOURCE);
    }

    /**
     * Searches the supertypes depth-first for the core Entity interface with exactly one type
     * argument and returns that argument's canonical and simple text; unresolved types are skipped
     * and the first match wins.
     */
    @Nullable
    private Pair<String, String> getEntityIdType(PsiType[] types) {
        for (PsiType type : types) {
            if (type instanceof PsiClassType) {
                PsiClassType classType = (PsiClassType) type;
                PsiClass typeClass = classType.resolve();
                if (typeClass != null) {
                    if ("com.telsaria.cuba.core.entity.Entity".equals(typeClass.getQualifiedName())
                            && classType.getParameterCount() == 1) {

                        PsiType entityIdType = classType.getParameters()[0];
                        return Pair.create(entityIdType.getCanonicalText(), entityIdType.getPresentableText());
                    } else {
                        Pair<String, String> answer = getEntityIdType(type.getSuperTypes());
                        if (answer != null) {
                            return answer;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Only screen controllers are looked up; the find-first processor stops the search at the
     * first corresponding descriptor.
     */
    @Override
    @Nullable
    public XmlFile findDescriptor(PsiClass controllerClass) {
        if (CubaWindows.isScreenController(controllerClass)) {
            CommonProcessors.FindFirstProcessor<XmlFile> processor = new CommonProcessors.FindFirstProcessor<XmlFile>();
            findCorrespondingDescriptors(controllerClass, processor);
            return processor.getFoundValue();
        }
        return null;
    }

    /**
     * Non-legacy controllers have at most one descriptor. Legacy controllers are matched in three
     * passes: XML files in the controller's own directory, indexed descriptors naming this class,
     * and indexed descriptors naming any subclass. A shared set keeps a file from being offered
     * twice, and a false return from the processor stops everything.
     */
    @Override
    public void findCorrespondingDescriptors(PsiClass controllerClass, Processor<XmlFile> processor) {
        if (!CubaWindows.isLegacyScreenController(controllerClass)) {
            XmlFile descriptor = UiControllerUtils.findUiControllerDescriptor(controllerClass);
            if (descriptor != null) {
                processor.process(descriptor);
            }
            return;
        }

        String qualifiedName = controllerClass.getQualifiedName();
        if (qualifiedName == null)
            return;

        Set<PsiFile> potentiallyCvd = new HashSet<>();

        // Files in the same directory are checked first, so a descriptor placed next to its
        // controller is found before index results.
        PsiDirectory directory = controllerClass.getContainingFile().getContainingDirectory();
        if (directory != null) {
            for (PsiFile file : directory.getFiles()) {
                if (potentiallyCvd.contains(file))
                    continue;
                potentiallyCvd.add(file);

                if (file instanceof XmlFile && isSuitableDescriptor((XmlFile) file, qualifiedName)) {
                    if (!processor.process((XmlFile) file))
                        return;
                }
            }
        }

        // Index lookup of legacy descriptors whose declared controller is this class.
        ScreenSearch screenSearch = ScreenSearch.getInstance(project);
        List<XmlFile> c = screenSearch.findLegacyDescriptorsByControllerClass(project, qualifiedName);
        for (XmlFile file : c) {
            if (potentiallyCvd.contains(file))
                continue;
            potentiallyCvd.add(file);

            if (isSuitableDescriptor(file, qualifiedName)) {
                if (!processor.process(file))
                    return;
            }
        }

        // Descriptors of subclasses are matched against the subclass name, so they are also
        // reported for the base controller.
        for (PsiClass subclass : ClassInheritorsSearch.search(controllerClass)) {
            String subclassName = subclass.getQualifiedName();
            if (subclassName == null)
                continue;

            c = screenSearch.findLegacyDescriptorsByControllerClass(project, subclassName);

            for (XmlFile file : c) {
                if (potentiallyCvd.contains(file))
                    continue;
                potentiallyCvd.add(file);

                if (isSuitableDescriptor(file, subclassName)) {
                    if (!processor.process(file))
                        return;
                }
            }
        }
    }

    /**
     * A descriptor fits only if it uses the window namespace and its root "class" attribute equals
     * the controller name exactly.
     */
    private boolean isSuitableDescriptor(XmlFile file, String controllerFqn) {
        String descriptorNs = XmlHelper.getNamespace(file);
        if (!CubaWindows.isWindowNamespace(descriptorNs))
            return false;

        XmlDocument document = file.getDocument();
        if (document == null)
            return false;

        XmlTag rootTag = document.getRootTag();
        if (rootTag == null)
            return false;

        return controllerFqn.equals(rootTag.getAttributeValue("class"));
    }

    /**
     * Keeps only the text before the first semicolon, e.g. "order.items;extra" becomes
     * "order.items"; text without a semicolon is returned unchanged. The argument must not be
     * null.
     */
    @Override
    public String cleanExpand(String expand) {
        int semicolon = expand.indexOf(";");
        if (semicolon >= 0) {
            return expand.substring(0, semicolon);
        }
        return expand;
    }

    /**
     * An absent or empty messagesPack attribute both give null.
     */
    @Override
    @Nullable
    public String getMessagesPack(XmlFile file) {
        XmlTag rootTag = file.getRootTag();
        if (rootTag != null) {
            String messagesPack = rootTag.getAttributeValue("messagesPack");
            if (StringUtils.isNotEmpty(messagesPack))
                return messagesPack;
        }

        return null;
    }

    /**
     * Reads the root "class" attribute of the element's descriptor and resolves it across all
     * project and library scopes.
     */
    @Override
    @Nullable
    public PsiClass findControllerClass(XmlElement anyElementOfDescriptor) {
        PsiFile containingFile = anyElementOfDescriptor.getContainingFile();
        if (containingFile == null)
            return null;

        XmlFile xmlFile = (XmlFile) containingFile;
        XmlTag rootTag = xmlFile.getRootTag();
        if (rootTag == null)
            return null;

        String controllerFqn = rootTag.getAttributeValue("class");
        if (controllerFqn == null)
            return null;

        return javaPsiFacade.findClass(controllerFqn, GlobalSearchScope.allScope(project));
    }

    /**
     * Collects every container with a non-empty id and a resolvable type, from this screen and its
     * ancestors, outer containers before nested ones.
     */
    @Override
    public List<InjectableObject> gatherDataContainers(XmlFile file) {
        List<InjectableObject> objects = new ArrayList<>();
        visitDataContainers(file, c -> {
            InjectableObject object = newInjectableFromDataContainer(c);
            if (object != null) {
                objects.add(object);
            }
            return true;
        });
        return objects;
    }

    /**
     * Loaders are reached through their containers, so only loaders declared inside a visited
     * container are collected.
     */
    @Override
    public List<InjectableObject> gatherDataLoaders(XmlFile file) {
        List<InjectableObject> objects = new ArrayList<>();
        visitDataContainers(file, c -> {
            DataLoaderItem loader = c.getLoader();
            if (loader != null) {
                InjectableObject obj = newInjectableFromDataLoader(loader);
                if (obj != null) {
                    objects.add(obj);
                }
            }
            return true;
        });
        return objects;
    }

    /**
     * Requires a loader id and a parent container; the type comes from the parent container's tag
     * and entity.
     */
    private InjectableObject newInjectableFromDataLoader(DataLoaderItem dl) {
        String id = dl.getId().getValue();
        if (id == null)
            return null;

        String javaName = nameHelper.isIdentifier(id) ? id : NamingUtil.convertToJavaIdentifier(id, nameHelper);
        DataContainerItem container = dl.getParent();
        if (container == null)
            return null;

        PsiClassType type = resolveDataLoaderType(dl);
        if (type == null)
            return null;

        return new InjectableObject(id, javaName, type.getCanonicalText(), type.getPresentableText(),
                InjectableObject.Type.DATA_LOADER);
    }

    /**
     * Needs a non-empty id, a backing XML tag and a resolvable type; the Java name is derived as
     * for datasources.
     */
    @Nullable
    private InjectableObject newInjectableFromDataContainer(DataContainerItem c) {
        String containerId = c.getId().getValue();
        if (StringUtils.isEmpty(containerId))
            return null;

        String javaName = nameHelper.isIdentifier(containerId) ? containerId
                : NamingUtil.convertToJavaIdentifier(containerId, nameHelper);

        XmlTag xmlTag = c.getXmlTag();
        if (xmlTag == null) {
            return null;
        }

        PsiClassType containerType = resolveDataContainerType(c);
        if (containerType == null) {
            return null;
        }

        return new InjectableObject(containerId, javaName, containerType.getCanonicalText(),
                containerType.getPresentableText(), InjectableObject.Type.DATA_CONTAINER);
    }

    /**
     * The visited set is fresh per walk, and the whole walk runs inside a read action.
     */
    private void visitDataContainers(XmlFile file, Processor<DataContainerItem> processor) {
        Set<XmlFile> passed = new HashSet<>();
        ReadAction.run(() -> visitDataContainers(file, processor, passed));
    }

    /**
     * Unlike the datasource walk, a revisited file or one that is not a screen returns false;
     * because the ancestor step is the last one at each level, this only ends the ancestor chain.
     */
    private boolean visitDataContainers(XmlFile screen, Processor<DataContainerItem> processor,
                                        Set<XmlFile> passed) {
        if (passed.contains(screen))
            return false;
        passed.add(screen);

        ScreenItem screenItem = ScreenItem.fromFile(screen);
        if (screenItem == null)
            return false;

        // Only top-level containers come from the data section; nested ones are reached by the
        // recursive helper.
        for (DataContainerItem container : screenItem.getData().getAllDataContainers()) {
            if (!processDataContainerTagAndItsChildren(container, processor)) {
                return false;
            }
        }

        // Follows the ancestor screen through its DOM tag to its file, so inherited containers are
        // visited after the screen's own.
        ScreenItem ancestor = screenItem.getAncestorScreen().getValue();
        if (ancestor != null) {
            XmlTag ancestorDescriptorRoot = ancestor.getXmlTag();
            if (ancestorDescriptorRoot != null) {
                return visitDataContainers((XmlFile) ancestorDescriptorRoot.getContainingFile(), processor, passed);
            }
        }

        return true;
    }

    /**
     * Pre-order: a container is offered before its nested containers, and a false from the
     * processor stops the whole walk.
     */
    private boolean processDataContainerTagAndItsChildren(DataContainerItem container,
                                                          Processor<DataContainerItem> processor) {
        if (!processor.process(container))
            return false;

        for (DataContainerItem subContainer : container.getAllDataContainers()) {
            if (!processDataContainerTagAndItsChildren(subContainer, processor))
                return false;
        }

        return true;
    }

    /**
     * Returns the tag of the first container with this id, the screen's own first and then its
     * ancestors'; a one-element array carries the match out of the lambda.
     */
    @Override
    @Nullable
    public XmlTag findDataContainer(XmlFile rootTag, String dataContainerId) {
        XmlTag[] tags = {null};

        visitDataContainers(rootTag, container -> {
            if (dataContainerId.equals(container.getId().getValue())) {
                tags[0] = container.getXmlTag();
                return false;
            } else {
                return true;
            }
        });

        return tags[0];
    }

    /**
     * Same walk as findDataContainer, but matches the id of each container's loader and returns
     * the loader's tag.
     */
    @Override
    @Nullable
    public XmlTag findDataLoader(XmlFile rootTag, String loaderId) {
        XmlTag[] tags = {null};

        visitDataContainers(rootTag, container -> {
            DataLoaderItem loader = container.getLoader();
            if (loader != null && loaderId.equals(loader.getId().getValue())) {
                tags[0] = loader.getXmlTag();
                return false;
            } else {
                return true;
            }
        });

        return tags[0];
    }

    /**
     * Keeps every UI controller in the descriptor's module and the modules depending on it whose
     * resolved descriptor is this very file. A file outside any module yields an empty list.
     */
    @Override
    public List<PsiClass> findUiControllerClasses(XmlElement anyDescriptorElement) {
        PsiFile descriptorFile = anyDescriptorElement.getContainingFile();
        Project project = anyDescriptorElement.getProject();
        Module module = ModuleUtilCore.findModuleForFile(descriptorFile);
        if (module == null) {
            return Collections.emptyList();
        }

        GlobalSearchScope scope = GlobalSearchScope.moduleWithDependentsScope(module);
        WindowDescriptorService instance = WindowDescriptorService.getInstance(project);
        List<PsiClass> controllerClasses = new ArrayList<>();
        UiControllerSearch.getInstance(project).processUiControllers(scope, uiController -> {
            if (descriptorFile.equals(instance.findDescriptor(uiController))) {
                controllerClasses.add(uiController);
            }
            return true;
        });
        return controllerClasses;
    }

    /**
     * New-style descriptors can have several matching controllers; a legacy window descriptor
     * names at most one in its "class" attribute; any other element gives an empty list.
     */
    @Override
    public List<PsiClass> getAllControllers(XmlElement anyElement) {
        if (CubaWindows.isUiControllerDescriptor(anyElement)) {
            return findUiControllerClasses(anyElement);
        } else if (CubaWindows.isWindowDescriptor(anyElement)) {
            PsiClass legacyController = findControllerClass(anyElement);
            return legacyController != null ? Collections.singletonList(legacyController) : Collections.emptyList();
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * The list starts with the element's own descriptor, followed by each parent in "extends"
     * order; e.g. A extends B extends C gives [A, B, C]. A non-XML file gives an empty list.
     */
    @Override
    public List<XmlFile> collectAllParentDescriptors(XmlElement contextDescriptorElement) {
        PsiFile file = contextDescriptorElement.getContainingFile();
        if (!(file instanceof XmlFile))
            return Collections.emptyList();

        List<XmlFile> list = new ArrayList<>();
        collectAllParentDescriptors((XmlFile) file, list);
        return list;
    }

    private void collectAllParentDescriptors(XmlFile currentDescriptor, List<XmlFile> accumulator) {
        accumulator.add(currentDescriptor);

        XmlTag rootTag = currentDescriptor.getRootTag();
        if (rootTag == null)
            return;

        String parentDescriptorName = rootTag.getAttributeValue("extends");
        if (StringUtils.isNotEmpty(parentDescriptorName)) {
            XmlFile parentDescriptor = searchHelper.findFile(parentDescriptorName, XmlFile.class, true);
            // stop on unresolved parents and on cyclic "extends" chains
            if (parentDescriptor == null || accumulator.contains(parentDescriptor)) {
                return;
            }
            collectAllParentDescriptors(parentDescriptor, accumulator);
        }
    }

    /**
     * Looks up the DOM element for the tag; a tag that is not a data container gives null.
     */
    @Override
    @Nullable
    public PsiClassType resolveDataContainerType(XmlTag dataContainerTag) {
        DomElement domElement = domManager.getDomElement(dataContainerTag);
        if (!(domElement instanceof DataContainerItem))
            return null;

        return resolveDataContainerType((DataContainerItem) domElement);
    }

    /**
     * The base type is looked up by the tag's local name in one map for nested containers and
     * another for top-level ones. Key-value containers get the base type alone, and the rest are
     * parameterized with the container's entity class.
     */
    @Nullable
    private PsiClassType resolveDataContainerType(DataContainerItem item) {
        boolean nested = item.getParentContainer() != null;
        String id = item.getId().getValue();
        if (StringUtils.isEmpty(id))
            return null;

        XmlTag xmlTag = item.getXmlTag();
        if (xmlTag == null)
            return null;

        String typeFqn;
        if (nested) {
            typeFqn = CubaWindows.NESTED_DATA_CONTAINER_CLASSES.get(xmlTag.getLocalName());
        } else {
            typeFqn = CubaWindows.DATA_CONTAINER_CLASSES.get(xmlTag.getLocalName());
        }

        if (typeFqn == null)
            return null;

        if (CubaWindows.KEY_VALUE_CONTAINERS.contains(xmlTag.getLocalName())) {
            return elementFactory.createTypeByFQClassName(typeFqn);
        } else {
            PsiClass entity = getDataContainerEntityClass(item);
            if (entity == null)
                return null;

            return createType(typeFqn, entity.getQualifiedName());
        }
    }

    @Override
    @Nullable
    public PsiClassType resolveDataLoaderType(XmlTag xmlTag) {
        DomElement domElement = domManager.getDomElement(xmlTag);
        if (!(domElement instanceof DataLoaderItem))
            return null;

        return resolveDataLoaderType((DataLoaderItem) domElement);
    }

    /**
     * The loader's base type is keyed by its parent container's local name. Only the parent's own
     * entity attribute is read here, not the property chain used for container types.
     */
    @Nullable
    private PsiClassType resolveDataLoaderType(DataLoaderItem item) {
        DataContainerItem parent = item.getParent();
        if (parent == null)
            return null;

        XmlTag xmlTag = parent.getXmlTag();
        if (xmlTag == null)
            return null;

        String localName = xmlTag.getLocalName();
        String loaderDsClass = CubaWindows.DATA_LOADER_CLASSES.get(localName);
        if (loaderDsClass == null)
            return null;

        if (CubaWindows.KEY_VALUE_CONTAINERS.contains(localName)) {
            return elementFactory.createTypeByFQClassName(loaderDsClass);
        } else {
            Entity entity = parent.getEntity().getValue();
            if (entity == null) {
                return null;
            }

            return createType(loaderDsClass, entity.getFqn());
        }
    }

    /**
     * The base type comes from the tag name. Value datasources are parameterized with
     * KeyValueEntity and Object, and an explicit datasourceClass is used as is. Otherwise the
     * entity is resolved: a plain "datasource" takes the entity alone, and other tags also take
     * the entity's id type, defaulting to UUID. Example: for a collection tag over Order, whose
     * supertypes include Entity<Long>, the arguments are Order and java.lang.Long.
     */
    @Override
    @Nullable
    public PsiClassType resolveDataSourceType(XmlTag dsTag) {
        String tagName = dsTag.getName();
        String id = dsTag.getAttributeValue("id");
        String datasourceClass = dsTag.getAttributeValue("datasourceClass");

        String baseType = CubaWindows.DATASOURCE_CLASSES.get(tagName);
        if (StringUtils.isBlank(baseType))
            return null;

        if (CubaConstants.VALUE_DATASOURCE_TAGS.contains(tagName)) {
            return createType(baseType, "com.telsaria.cuba.core.entity.KeyValueEntity", Object.class.getName());
        }

        if (StringUtils.isNotEmpty(datasourceClass)) {
            return createType(datasourceClass);
        }

        PsiFile contextDescriptor = dsTag.getContainingFile();
        PsiClass entity;
        // Without an id the entity comes from the tag's own class or property chain; with an id it
        // is looked up through the descriptor walk, which returns the first tag with that id.
        if (StringUtils.isBlank(id)) {
            entity = getDatasourceEntityClass(dsTag);
        } else {
            entity = getDatasourceEntityClass((XmlFile) contextDescriptor, id);
        }

        if (entity == null)
            return null;

        String entityClass = entity.getQualifiedName();

        if ("datasource".equals(tagName)) {
            return createType(baseType, entityClass);
        }

        Pair<String, String> idType = getEntityIdType(entity.getSuperTypes());
        if (idType == null) {
            idType = Pair.create(UUID.class.getName(), UUID.class.getSimpleName());
        }

        return createType(baseType, entityClass, idType.getFirst());
    }

    /**
     * Returns null if the base class is not found in any scope; each parameter name is turned into
     * a type by its qualified name, and with no names the result carries no type arguments.
     */
    @Nullable
    private PsiClassType createType(String baseType, String... parameterTypes) {
        PsiClass typeClass = javaPsiFacade.findClass(baseType, GlobalSearchScope.allScope(project));
        if (typeClass == null)
            return null;

        PsiType[] parameterPsiTypes = StreamEx.of(parameterTypes)
                .map(elementFactory::createTypeByFQClassName)
                .toArray(PsiType.class);

        return elementFactory.createType(typeClass, parameterPsiTypes);
    }
}
