/*
 * Resolves what a screen XML descriptor declares (legacy datasources, data containers and their
 * loaders, layout components and facets) into PSI classes and types, and turns them into
 * InjectableObject entries. Two walks feed this. The legacy walk reads dsContext tags, then the
 * "extends" parent file, then screens that include the descriptor. The DOM walk goes through
 * ScreenItem data and layout sections and follows the ancestor screen. Both walks share a per-call
 * visited-file set to stop on cycles, and both end as soon as a Processor returns false. Type
 * resolution maps tag names through the CubaWindows tables to container, loader or datasource
 * classes and attaches the entity type; controller lookup links descriptors and controller classes
 * in both directions.
 */
package com.telsaria.studio.intellij.metadata.screen;

import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.screen.UiControllerUtils;
import com.telsaria.studio.backend.screen.dommodel.DataContainerItem;
import com.telsaria.studio.backend.screen.dommodel.DataLoaderItem;
import com.telsaria.studio.backend.screen.dommodel.LayoutItem;
import com.telsaria.studio.backend.screen.dommodel.ScreenItem;
import com.telsaria.studio.backend.screen.indexing.UiControllerSearch;
import com.telsaria.studio.backend.util.CubaConstants;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.NamingUtil;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.XmlHelper;
import com.telsaria.studio.intellij.action.inject.DescriptorComponentInjectHelper;
import com.telsaria.studio.intellij.generator.ui.ComponentLibrary;
import com.telsaria.studio.intellij.generator.ui.EventSubscriptionsScanner;
import com.telsaria.studio.intellij.generator.ui.FacetLibrary;
import com.telsaria.studio.intellij.generator.ui.InjectableObject;
import com.telsaria.studio.intellij.indexing.screen.ScreenSearch;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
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
import java.util.Collection;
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
 * Keeps only project services fetched once in the constructor; each walk builds its own visited
 * set and result list, so separate calls share no mutable state.
 */
public class WindowDescriptorServiceImpl implements WindowDescriptorService {

    private final Project project;
    private final SearchHelper searchHelper;
    private final ScreenSearch screenSearch;
    private final EntitySearch entitySearch;
    private final JavaPsiFacade javaPsiFacade;
    private final PsiNameHelper nameHelper;
    private final DomManager domManager;
    private final PsiElementFactory elementFactory;
    private final ComponentLibrary componentLibrary;

    /**
     * Each service is looked up once for the given project; elementFactory is derived from
     * javaPsiFacade, so it must be taken after that field is set.
     */
    public WindowDescriptorServiceImpl(Project project) {
        this.project = project;
        searchHelper = SearchHelper.getInstance(project);
        screenSearch = ScreenSearch.getInstance(project);
        entitySearch = EntitySearch.getInstance(project);
        javaPsiFacade = JavaPsiFacade.getInstance(project);
        nameHelper = PsiNameHelper.getInstance(project);
        domManager = DomManager.getDomManager(project);
        elementFactory = javaPsiFacade.getElementFactory();
        componentLibrary = ComponentLibrary.getInstance(project);
    }

    @Override
    @Nullable
    public XmlTag findDatasource(XmlFile windowDescriptor, String componentId) {
        // An empty or null id matches nothing, so the walk is skipped; this also keeps
        // componentId.equals below from running on null.
        if (StringUtils.isEmpty(componentId)) {
            return null;
        }
        // Ref carries the hit out of the lambda, and returning false stops the walk, so the first
        // tag with that id wins: own dsContext first, then the "extends" chain, then including
        // screens.
        Ref<XmlTag> ref = new Ref<>();
        visitDatasources(windowDescriptor, false, dsTag -> {
            String id = dsTag.getAttributeValue("id");
            if (componentId.equals(id)) {
                ref.set(dsTag);
                return false;
            }
            return true;
        });
        return ref.get();
    }

    /**
     * The walk runs inside MetadataUtil.ra with a fresh visited set per call; the inner boolean is
     * dropped because callers learn the outcome through their processor.
     */
    private void visitDatasources(XmlFile windowDescriptor, boolean collection, Processor<XmlTag> processor) {
        MetadataUtil.ra(new Runnable() {
            @Override
            public void run() {
                visitDatasources(windowDescriptor, processor, new HashSet<>(), collection);
            }
        });
    }

    /**
     * Returns false only when the processor asked to stop, and every caller passes that false
     * straight up, so one stop ends the whole walk. A file already seen, or one with no root tag,
     * returns true and is simply skipped.
     */
    private boolean visitDatasources(XmlFile windowDescriptor, Processor<XmlTag> processor, Set<XmlFile> visitedFiles, boolean collection) {
        if (visitedFiles.contains(windowDescriptor)) {
            return true;
        }
        XmlTag rootTag = windowDescriptor.getRootTag();
        if (rootTag == null) {
            return true;
        }
        // Only the first dsContext tag is read; each child is walked recursively so nested
        // datasources are reached too.
        XmlTag dsContextTag = rootTag.findFirstSubTag("dsContext");
        if (dsContextTag != null) {
            for (XmlTag tag : dsContextTag.getSubTags()) {
               if (!processDsTagAndItsChildren(tag, collection, processor)) {
                   return false;
               }
            }
        }
        // The file is marked before its parent and includers are walked, so a descriptor that
        // reaches itself again through "extends" or includes is not walked twice.
        visitedFiles.add(windowDescriptor);
        // The "extends" value is a resource path resolved by searchHelper; an unresolved parent is
        // skipped and the walk goes on with includers.
        String parentWindowPath = rootTag.getAttributeValue("extends");
        if (StringUtils.isNotEmpty(parentWindowPath)) {
            XmlFile parentWindowDescriptor = (XmlFile) searchHelper.findFile(parentWindowPath, XmlFile.class, true);
            if (parentWindowDescriptor != null) {
                if (!visitDatasources(parentWindowDescriptor, processor, visitedFiles, collection)) {
                    return false;
                }
            }
        }
        if (!visitIncludingScreensDatasources(windowDescriptor, processor, visitedFiles, collection)) {
            return false;
        }
        return true;
    }

    private boolean visitIncludingScreensDatasources(XmlFile windowDescriptor, Processor<XmlTag> processor, Set<XmlFile> visitedFiles, boolean collection) {
        // The original file is used so the resource path is that of the physical descriptor even
        // when this file is a copy of it.
        PsiFile psiFile = windowDescriptor.getOriginalFile();
        String path = searchHelper.getResourcePath(psiFile);
        // Search callbacks can only tell the search whether to continue, so stopRef carries a stop
        // out of the lambdas; it is checked after each search so a stop in one also skips the
        // later ones.
        Ref<Boolean> stopRef = new Ref<>(false);
        // First pass: descriptors that include this one by its resource path.
        screenSearch.findIncludersByPath(path, includer -> {
            XmlFile xmlIncluder = (XmlFile) includer;
            if (!visitDatasources(xmlIncluder, processor, visitedFiles, collection)) {
                stopRef.set(true);
                return false;
            }
            return true;
        });
        if (stopRef.get()) {
            return false;
        }
        // Second pass: for each screen registered under this path, descriptors that include it by
        // its id; a screen with no id is skipped.
        screenSearch.processScreensWithPath(path, screen -> {
            String alias = ((Screen) screen).getId();
            if (alias != null) {
                screenSearch.findIncludersByAlias(alias, includer -> {
                    XmlFile xmlIncluder = (XmlFile) includer;
                    if (!visitDatasources(xmlIncluder, processor, visitedFiles, collection)) {
                        stopRef.set(true);
                        return false;
                    }
                    return true;
                });
                if (stopRef.get()) {
                    return false;
                }
            }
            return true;
        });
        if (stopRef.get()) {
            return false;
        }
        return true;
    }

    private boolean processDsTagAndItsChildren(XmlTag tag, boolean collection, Processor<XmlTag> processor) {
        // collection=true narrows matching to COLLECTION_DATASOURCE_TAGS, but children are
        // descended into whether or not the tag itself matched, so a collection datasource nested
        // inside a plain one is still found.
        Collection<String> tags = collection ? CubaConstants.COLLECTION_DATASOURCE_TAGS : CubaConstants.DATASOURCE_TAGS;
        if (tags.contains(tag.getName())) {
            if (!processor.process(tag)) {
                return false;
            }
        }
        for (XmlTag subTag : tag.getSubTags()) {
            if (!processDsTagAndItsChildren(subTag, collection, processor)) {
                return false;
            }
        }
        return true;
    }

    @Override
    @Nullable
    public XmlTag findDatasource(XmlElement elementInWindowDescriptor, String componentId) {
        // Only elements inside an XML file are searched; anything else gives null.
        PsiFile file = elementInWindowDescriptor.getContainingFile();
        if (file instanceof XmlFile) {
            return findDatasource((XmlFile) file, componentId);
        }
        return null;
    }

    @Override
    @Nullable
    public PsiClass getDatasourceEntityClass(XmlFile file, String dsId) {
        // The datasource is found by id first, so the entity comes from the first datasource with
        // that id in the descriptor chain.
        XmlTag dsTag = findDatasource(file, dsId);
        if (dsTag == null) {
            return null;
        }
        return getDatasourceEntityClass(dsTag);
    }

    @Override
    @Nullable
    public PsiClass getDatasourceEntityClass(XmlTag dsTag) {
        // A top-level datasource (direct child of dsContext) names its entity in "class"; a nested
        // one names a "property" of its parent's entity. The method therefore climbs to the top
        // and resolves properties on the way back down. E.g. dsContext > datasource
        // class="a.Order" > collectionDatasource property="lines" resolves a.Order, then the class
        // referenced by Order.lines.
        XmlTag parentTag = dsTag.getParentTag();
        if (parentTag == null) {
            return null;
        }
        if ("dsContext".equals(parentTag.getName())) {
            String fqn = dsTag.getAttributeValue("class");
            if (fqn == null) {
                return null;
            }
            return entitySearch.findByQualifiedName(fqn);
        }
        PsiClass parentEntity = getDatasourceEntityClass(parentTag);
        if (parentEntity == null) {
            return null;
        }
        String property = dsTag.getAttributeValue("property");
        if (property == null) {
            return null;
        }
        // A property that does not reference an entity class makes the whole chain give null.
        PsiClass entity = entitySearch.getPropertyReferenceClass(parentEntity, property);
        if (entity != null) {
            // If another entity class is registered as replacing the referenced one, the
            // replacement is returned, so the type follows the extended entity.
            PsiClass replacingClass = entitySearch.findReplacingClass(entity);
            if (replacingClass != null) {
                return replacingClass;
            }
            return entity;
        }
        return null;
    }

    @Override
    @Nullable
    public PsiClass getDataContainerEntityClass(XmlTag dataContainerTag) {
        // Goes through the DOM model; a tag that DomManager does not map to a DataContainerItem
        // gives null.
        DomElement dom = domManager.getDomElement(dataContainerTag);
        if (!(dom instanceof DataContainerItem)) {
            return null;
        }
        return getDataContainerEntityClass((DataContainerItem) dom);
    }

    @Override
    @Nullable
    public PsiClass getDataContainerEntityClass(DataContainerItem dataContainerTag) {
        // An explicit entity attribute wins; only when it is absent is the "property" of the
        // enclosing container followed. E.g. a nested container with property="lines" inside one
        // whose entity is a.Order resolves to the class referenced by Order.lines.
        String fqn = dataContainerTag.getEntity().getStringValue();
        if (fqn != null) {
            return entitySearch.findByQualifiedName(fqn);
        }
        String name = dataContainerTag.getProperty().getValue();
        if (StringUtils.isEmpty(name)) {
            return null;
        }
        // A property with no enclosing container cannot be resolved, so the result is null.
        DataContainerItem parentDc = dataContainerTag.getParentContainer();
        if (parentDc == null) {
            return null;
        }
        // Recurses upward until a container with an explicit entity is reached; any gap in that
        // chain gives null.
        PsiClass parentEntity = getDataContainerEntityClass(parentDc);
        if (parentEntity == null) {
            return null;
        }
        PsiClass entity = entitySearch.getPropertyReferenceClass(parentEntity, name);
        if (entity != null) {
            // Same rule as for legacy datasources: a replacing entity class wins over the
            // referenced one.
            PsiClass replacingClass = entitySearch.findReplacingClass(entity);
            if (replacingClass != null) {
                return replacingClass;
            }
            return entity;
        }
        return null;
    }

    @Override
    @Nullable
    public PsiClass getDataContainerEntityClass(@NotNull XmlFile containingFile, @NotNull String dataContainerId) {
        // The container is looked up by id across the descriptor and its ancestor screens, so one
        // declared in a parent screen is also found.
        XmlTag tag = findDataContainer(containingFile, dataContainerId);
        if (tag == null) {
            return null;
        }
        return getDataContainerEntityClass(tag);
    }

    @Override
    public List<InjectableObject> gatherDatasources(XmlFile screenDescriptor, boolean collection) {
        // The processor always returns true, so every matching datasource in the descriptor, its
        // parents and its includers is converted; ones that cannot be typed are left out.
        List<InjectableObject> result = new ArrayList<>();
        visitDatasources(screenDescriptor, collection, dsTag -> {
            InjectableObject obj = convertDsToInjectableObject(dsTag);
            if (obj != null) {
                result.add(obj);
            }
            return true;
        });
        return result;
    }

    @Nullable
    private InjectableObject convertDsToInjectableObject(XmlTag dsTag) {
        String dsTagName = dsTag.getName();
        String dsId = dsTag.getAttributeValue("id");
        // Datasources without a non-blank id cannot be injected and are skipped.
        if (StringUtils.isBlank(dsId)) {
            return null;
        }
        // A null type means the datasource class or its entity could not be resolved, so nothing
        // is produced.
        PsiClassType containerClassType = resolveDataSourceType(dsTag);
        if (containerClassType == null) {
            return null;
        }
        // The id is kept as the field name when it is a valid Java identifier; otherwise
        // NamingUtil derives one, while the raw id is still passed as the first argument.
        String name = nameHelper.isIdentifier(dsId) ? dsId : NamingUtil.convertToJavaIdentifier(dsId, nameHelper);
        return new InjectableObject(dsId, name, containerClassType.getCanonicalText(), containerClassType.getPresentableText(), InjectableObject.Type.DATASOURCE);
    }

    @Nullable
    private Pair<String, String> getEntityIdType(PsiType[] superTypes) {
        // Depth-first search of the supertype tree. The first supertype resolving to the Entity
        // interface with exactly one type argument supplies the id type as (canonical text,
        // presentable text); e.g. Entity<Long> gives ("java.lang.Long", "Long"). Non-class and
        // unresolvable types are skipped, and null means no such supertype exists.
        for (PsiType superType : superTypes) {
            if (!(superType instanceof PsiClassType)) {
                continue;
            }
            PsiClassType ct = (PsiClassType) superType;
            PsiClass pc = ct.resolve();
            if (pc == null) {
                continue;
            }
            if ("com.telsaria.cuba.core.entity.Entity".equals(pc.getQualifiedName()) && ct.getParameterCount() == 1) {
                PsiType id = ct.getParameters()[0];
                return Pair.create(id.getCanonicalText(), id.getPresentableText());
            }
            // No match at this level, so this supertype's own supertypes are searched before the
            // next sibling.
            Pair<String, String> result = getEntityIdType(superType.getSuperTypes());
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    @Override
    @Nullable
    public XmlFile findDescriptor(PsiClass controller) {
        // Only screen controllers have a descriptor; anything else gives null.
        if (CubaWindows.isScreenController(controller)) {
            // FindFirstProcessor stops after the first descriptor, so the result follows the
            // search order of findCorrespondingDescriptors.
            CommonProcessors.FindFirstProcessor<XmlFile> processor = new CommonProcessors.FindFirstProcessor<>();
            findCorrespondingDescriptors(controller, processor);
            return processor.getFoundValue();
        }
        return null;
    }

    @Override
    public void findCorrespondingDescriptors(PsiClass controller, Processor<XmlFile> processor) {
        // Legacy controllers are matched in three passes. The first covers XML files in the
        // controller's own directory, the second descriptors indexed by the controller class, and
        // the third descriptors indexed by each inheritor's class. usedFiles keeps a file from
        // being offered twice across passes, and a false from the processor ends all passes.
        if (CubaWindows.isLegacyScreenController(controller)) {
            String controllerName = controller.getQualifiedName();
            if (controllerName == null) {
                return;
            }

            Set<PsiFile> usedFiles = new HashSet<>();
            PsiDirectory searchDir = controller.getContainingFile().getContainingDirectory();
            if (searchDir != null) {
                for (PsiFile file : searchDir.getFiles()) {
                    if (!usedFiles.contains(file)) {
                        usedFiles.add(file);
                        // A file counts only if it is in the window namespace and its root "class"
                        // attribute equals the controller name.
                        if (file instanceof XmlFile && isSuitableDescriptor((XmlFile) file, controllerName)) {
                            if (!processor.process((XmlFile) file)) {
                                return;
                            }
                        }
                    }
                }
            }
            for (XmlFile file : ScreenSearch.getInstance(project).findLegacyDescriptorsByControllerClass(project, controllerName)) {
                if (usedFiles.contains(file)) {
                    continue;
                }
                usedFiles.add(file);
                if (isSuitableDescriptor(file, controllerName)) {
                    if (!processor.process(file)) {
                        return;
                    }
                }
            }
            // Descriptors of subclasses are matched against the subclass name, since their root
            // "class" attribute names the subclass rather than this controller.
            for (PsiClass inheritor : ClassInheritorsSearch.search(controller)) {
                String inheritorControllerName = inheritor.getQualifiedName();
                if (inheritorControllerName == null) {
                    continue;
                }
                for (XmlFile file : ScreenSearch.getInstance(project).findLegacyDescriptorsByControllerClass(project, inheritorControllerName)) {
                    if (usedFiles.contains(file)) {
                        continue;
                    }
                    usedFiles.add(file);
                    if (isSuitableDescriptor(file, inheritorControllerName)) {
                        if (!processor.process(file)) {
                            return;
                        }
                    }
                }
            }
        } else {
            // Non-legacy controllers have at most one descriptor, found by UiControllerUtils; the
            // processor's answer is not needed since nothing follows.
            XmlFile descriptor = UiControllerUtils.findUiControllerDescriptor(controller);
            if (descriptor != null) {
                processor.process(descriptor);
            }
        }
    }

    private boolean isSuitableDescriptor(XmlFile xmlFile, String controllerName) {
        // Checks run cheapest first: namespace, then document and root tag, then an exact match of
        // the "class" attribute; any missing piece means the file is not suitable.
        String namespace = XmlHelper.getNamespace(xmlFile);
        if (!CubaWindows.isWindowNamespace(namespace)) {
            return false;
        }
        XmlDocument document = xmlFile.getDocument();
        if (document == null) {
            return false;
        }
        XmlTag root = document.getRootTag();
        if (root == null) {
            return false;
        }
        return controllerName.equals(root.getAttributeValue("class"));
    }

    @Override
    public String cleanExpand(String expand) {
        // Keeps only the part before the first ";", e.g. "customer.address;x" becomes
        // "customer.address"; a string with no ";" is returned unchanged. expand must not be null.
        int i = expand.indexOf(";");
        if (i >= 0) {
            return expand.substring(0, i);
        }
        return expand;
    }

    @Override
    @Nullable
    public String getMessagesPack(XmlFile file) {
        XmlTag root = file.getRootTag();
        if (root != null) {
            // An empty attribute is treated as absent, so callers get either a non-empty pack name
            // or null.
            String result = root.getAttributeValue("messagesPack");
            if (StringUtils.isNotEmpty(result)) {
                return result;
            }
        }
        return null;
    }

    @Override
    @Nullable
    public PsiClass findControllerClass(XmlElement tag) {
        // The element must live in an XML file, since the file is cast without a check; the root
        // "class" attribute names the controller, which is searched in all scopes of the project.
        PsiFile file = tag.getContainingFile();
        if (file == null) {
            return null;
        }
        XmlTag root = ((XmlFile) file).getRootTag();
        if (root == null) {
            return null;
        }
        String fqn = root.getAttributeValue("class");
        if (fqn == null) {
            return null;
        }
        return javaPsiFacade.findClass(fqn, GlobalSearchScope.allScope(project));
    }

    @Override
    public List<InjectableObject> gatherDataContainers(XmlFile screenDescriptor, boolean collection) {
        List<InjectableObject> result = new ArrayList<>();
        // The processor never stops, so every container is visited; containers whose type cannot
        // be resolved are dropped.
        visitDataContainers(screenDescriptor, collection, dcTag -> {
            InjectableObject obj = newInjectableFromDataContainer(dcTag);
            if (obj != null) {
                result.add(obj);
            }
            return true;
        });
        return result;
    }

    @Override
    public List<InjectableObject> gatherDataLoaders(XmlFile screenDescriptor) {
        List<InjectableObject> result = new ArrayList<>();
        // Loaders are read from every container, not only collection ones; a container with no
        // loader adds nothing.
        visitDataContainers(screenDescriptor, false, dc -> {
            DataLoaderItem loader = dc.getLoader();
            if (loader != null) {
                InjectableObject injectableObject = newInjectableFromDataLoader(loader);
                if (injectableObject != null) {
                    result.add(injectableObject);
                }
            }
            return true;
        });
        return result;
    }

    private InjectableObject newInjectableFromDataLoader(DataLoaderItem loader) {
        // A loader without an id, without an enclosing container, or whose type cannot be resolved
        // yields null and is skipped by the caller.
        String id = loader.getId().getValue();
        if (id == null) {
            return null;
        }
        String name = nameHelper.isIdentifier(id) ? id : NamingUtil.convertToJavaIdentifier(id, nameHelper);
        DataContainerItem dc = loader.getParentContainer();
        if (dc == null) {
            return null;
        }
        PsiClassType loaderClassType = resolveDataLoaderType(loader);
        if (loaderClassType == null) {
            return null;
        }
        return new InjectableObject(id, name, loaderClassType.getCanonicalText(), loaderClassType.getPresentableText(), InjectableObject.Type.DATA_LOADER);
    }

    @Nullable
    private InjectableObject newInjectableFromDataContainer(DataContainerItem dcTag) {
        // A container needs a non-empty id, an XML tag and a resolvable type to be injectable;
        // failing any of these gives null.
        String dcId = dcTag.getId().getValue();
        if (StringUtils.isEmpty(dcId)) {
            return null;
        }
        String name = nameHelper.isIdentifier(dcId) ? dcId : NamingUtil.convertToJavaIdentifier(dcId, nameHelper);
        XmlTag dcXmlTag = dcTag.getXmlTag();
        if (dcXmlTag == null) {
            return null;
        }
        PsiClassType containerClassType = resolveDataContainerType(dcTag);
        if (containerClassType == null) {
            return null;
        }
        return new InjectableObject(dcId, name, containerClassType.getCanonicalText(), containerClassType.getPresentableText(), InjectableObject.Type.DATA_CONTAINER);
    }

    private void visitDataContainers(XmlFile windowDescriptor, boolean collection, Processor<DataContainerItem> processor) {
        HashSet<XmlFile> visitedFiles = new HashSet<>();
        // The DOM and PSI walk needs read access, so it runs inside a read action.
        // ApplicationManager.runReadAction for ReadAction.run, which kotlin-compiler's ReadAction lacks
        ApplicationManager.getApplication().runReadAction(() -> {
            visitDataContainers(windowDescriptor, processor, visitedFiles, collection);
        });
    }

    /**
     * Walks this descriptor's data section through the ScreenItem DOM, then its ancestor screen.
     * Unlike the legacy walk, only the ancestor chain is followed and including screens are not
     * visited. A file seen before, or one with no ScreenItem, returns false; that just ends the
     * chain, since nothing runs after the recursive call and the wrapper ignores the result.
     */
    private boolean visitDataContainers(XmlFile windowDescriptor, Processor<DataContainerItem> processor, Set<XmlFile> visitedFiles, boolean collection) {
        if (visitedFiles.contains(windowDescriptor)) {
            return false;
        }
        // Marked before recursion so an ancestor cycle ends when the repeated file comes back.
        visitedFiles.add(windowDescriptor);
        ScreenItem screenDomItem = ScreenItem.fromFile(windowDescriptor);
        if (screenDomItem == null) {
            return false;
        }
        // collection=true restricts only the top-level list; nested containers are then walked by
        // processDataContainerTagAndItsChildren through getAllDataContainers with no such filter.
        List<? extends DataContainerItem> allDataContainers = collection ?
                screenDomItem.getData().getAllCollectionDataContainers() :
                screenDomItem.getData().getAllDataContainers();
        for (DataContainerItem dataContainer : allDataContainers) {
            if (!processDataContainerTagAndItsChildren(dataContainer, processor)) {
                return false;
            }
        }
        // The ancestor is reached through the DOM reference, and its containing file is walked
        // next with the same visited set.
        ScreenItem ancestorScreen = screenDomItem.getAncestorScreen().getValue();
        if (ancestorScreen != null) {
            XmlTag ancestorDescriptorTag = ancestorScreen.getXmlTag();
            if (ancestorDescriptorTag != null) {
                XmlFile ancestorDescriptor = (XmlFile) ancestorDescriptorTag.getContainingFile();
                return visitDataContainers(ancestorDescriptor, processor, visitedFiles, collection);
            }
        }
        return true;
    }

    /**
     * Pre-order: a container is offered before its nested containers, and a false at any depth
     * stops the rest of the walk.
     */
    private boolean processDataContainerTagAndItsChildren(DataContainerItem dcTag, Processor<DataContainerItem> processor) {
        if (!processor.process(dcTag)) {
            return false;
        }
        for (DataContainerItem child : dcTag.getAllDataContainers()) {
            if (!processDataContainerTagAndItsChildren(child, processor)) {
                return false;
            }
        }
        return true;
    }

    private void visitComponents(XmlFile windowDescriptor, Processor<XmlTag> processor) {
        HashSet<XmlFile> visitedFiles = new HashSet<>();
        // ApplicationManager.runReadAction for ReadAction.run, which kotlin-compiler's ReadAction lacks
        ApplicationManager.getApplication().runReadAction(() -> {
            visitComponents(windowDescriptor, processor, visitedFiles);
        });
    }

    /**
     * Same shape as the data-container walk, but over the layout: each subtree under the layout
     * tag is walked, then the ancestor screen's layout. A screen without a layout tag returns
     * false, which also skips its ancestor.
     */
    private boolean visitComponents(XmlFile windowDescriptor, Processor<XmlTag> processor, Set<XmlFile> visitedFiles) {
        if (visitedFiles.contains(windowDescriptor)) {
            return false;
        }
        visitedFiles.add(windowDescriptor);
        ScreenItem screenDomItem = ScreenItem.fromFile(windowDescriptor);
        if (screenDomItem == null) {
            return false;
        }
        LayoutItem layout = screenDomItem.getLayoutItem();
        if (layout.getXmlTag() == null) {
            return false;
        }
        for (XmlTag tag : layout.getXmlTag().getSubTags()) {
            if (!processComponentTagAndItsChildren(tag, processor)) {
                return false;
            }
        }
        ScreenItem ancestorScreen = screenDomItem.getAncestorScreen().getValue();
        if (ancestorScreen != null) {
            XmlTag ancestorDescriptorTag = ancestorScreen.getXmlTag();
            if (ancestorDescriptorTag != null) {
                XmlFile ancestorDescriptor = (XmlFile) ancestorDescriptorTag.getContainingFile();
                return visitComponents(ancestorDescriptor, processor, visitedFiles);
            }
        }
        return true;
    }

    private boolean processComponentTagAndItsChildren(XmlTag tag, Processor<XmlTag> processor) {
        // Only tags that ComponentLibrary knows are offered, but children of unknown tags are
        // still descended into, so components inside unrecognized wrappers are found.
        if (componentLibrary.knownComponent(tag.getName())) {
            if (!processor.process(tag)) {
                return false;
            }
        }
        for (XmlTag subTag : tag.getSubTags()) {
            if (!processComponentTagAndItsChildren(subTag, processor)) {
                return false;
            }
        }
        return true;
    }

    @Override
    @Nullable
    public XmlTag findDataContainer(XmlFile windowDescriptor, String dcId) {
        // The single-element array holds the hit for the lambda. The first container with a
        // matching id is taken, nested ones included, searching the descriptor before its
        // ancestors. dcId must not be null.
        XmlTag[] dcXmlTag = new XmlTag[1];
        visitDataContainers(windowDescriptor, false, dc -> {
            if (dcId.equals(dc.getId().getValue())) {
                dcXmlTag[0] = dc.getXmlTag();
                return false;
            }
            return true;
        });
        return dcXmlTag[0];
    }

    @Override
    @Nullable
    public XmlTag findDataLoader(XmlFile windowDescriptor, String lId) {
        XmlTag[] lXmlTag = new XmlTag[1];
        // Loaders of every container are searched, nested ones included, the descriptor first and
        // then its ancestors; lId must not be null.
        visitDataContainers(windowDescriptor, false, dc -> {
            DataLoaderItem loader = dc.getLoader();
            if (loader != null && lId.equals(loader.getId().getValue())) {
                lXmlTag[0] = loader.getXmlTag();
                return false;
            }
            return true;
        });
        return lXmlTag[0];
    }

    @Override
    @Nullable
    public XmlTag findComponent(XmlFile windowDescriptor, String id) {
        XmlTag[] result = new XmlTag[1];
        // Matches known components in the layout and in ancestor layouts by their "id" attribute;
        // id must not be null.
        visitComponents(windowDescriptor, tag -> {
            if (id.equals(tag.getAttributeValue("id"))) {
                result[0] = tag;
                return false;
            } else {
                return true;
            }
        });
        return result[0];
    }

    @Override
    public List<PsiClass> findUiControllerClasses(XmlElement elementInDescriptor) {
        // The original file is compared, so an element in a copy of the descriptor still matches
        // the descriptor that controllers resolve to.
        PsiFile descriptor = elementInDescriptor.getContainingFile().getOriginalFile();
        // This local comes from the element and shadows the field of the same name.
        Project project = elementInDescriptor.getProject();
        Module module = ModuleUtilCore.findModuleForPsiElement(descriptor);
        if (module == null) {
            return Collections.emptyList();
        }
        // Only controllers in the descriptor's module and in modules depending on it are scanned;
        // an element outside any module gives an empty list.
        GlobalSearchScope visibleScope = GlobalSearchScope.moduleWithDependentsScope(module);
        List<PsiClass> controllers = new ArrayList<>();
        // Every UI controller in scope is checked by resolving its descriptor, so all controllers
        // sharing one descriptor are returned.
        UiControllerSearch.getInstance(project).processUiControllers(visibleScope, controller -> {
            XmlFile cd = findDescriptor(controller);
            if (descriptor.equals(cd)) {
                controllers.add(controller);
            }
            return true;
        });
        return controllers;
    }

    @Override
    public List<PsiClass> getAllControllers(XmlElement elementInDescriptor) {
        // New-style UI descriptors may have several controllers, while legacy window descriptors
        // have at most one, named in their root "class" attribute. Any other element gives an
        // empty list.
        if (CubaWindows.isUiControllerDescriptor(elementInDescriptor)) {
            return findUiControllerClasses(elementInDescriptor);
        } else if (CubaWindows.isWindowDescriptor(elementInDescriptor)) {
            PsiClass controllerClass = findControllerClass(elementInDescriptor);
            if (controllerClass != null) {
                return Collections.singletonList(controllerClass);
            } else {
                return Collections.emptyList();
            }
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public List<XmlFile> collectAllParentDescriptors(XmlElement elementInDescriptor) {
        PsiFile file = elementInDescriptor.getContainingFile();
        if (!(file instanceof XmlFile)) {
            return Collections.emptyList();
        }
        List<XmlFile> ancestors = new ArrayList<>();
        collectAllParentDescriptors((XmlFile) file, ancestors);
        return ancestors;
    }

    /**
     * The list starts with the given file, then each "extends" parent in order. E.g. A extends B
     * and B extends C gives [A, B, C]; if C extended A, the walk would stop at C because A is
     * already listed.
     */
    private void collectAllParentDescriptors(XmlFile windowDescriptor, List<XmlFile> ancestors) {
        ancestors.add(windowDescriptor);
        XmlTag root = windowDescriptor.getRootTag();
        if (root == null) {
            return;
        }
        String parentWindowPath = root.getAttributeValue("extends");
        if (StringUtils.isNotEmpty(parentWindowPath)) {
            XmlFile parentWindowDescriptor = (XmlFile) searchHelper.findFile(parentWindowPath, XmlFile.class, true);
            // stop on unresolved parents and on inheritance cycles
            if (parentWindowDescriptor == null || ancestors.contains(parentWindowDescriptor)) {
                return;
            }
            collectAllParentDescriptors(parentWindowDescriptor, ancestors);
        }
    }

    @Override
    @Nullable
    public PsiClassType resolveDataContainerType(XmlTag dataContainerTag) {
        DomElement domElement = domManager.getDomElement(dataContainerTag);
        if (!(domElement instanceof DataContainerItem)) {
            return null;
        }
        return resolveDataContainerType((DataContainerItem) domElement);
    }

    @Nullable
    private PsiClassType resolveDataContainerType(DataContainerItem dcItem) {
        // A container inside another container uses the nested class table and a top-level one the
        // plain table, both keyed by the tag's local name; a name with no entry gives null.
        boolean isNestedDataContainer = dcItem.getParentContainer() != null;
        String dcId = dcItem.getId().getValue();
        // An id is required, so a container without one gives null even if its class could be
        // resolved.
        if (StringUtils.isEmpty(dcId)) {
            return null;
        }
        XmlTag dataContainerTag = dcItem.getXmlTag();
        if (dataContainerTag == null) {
            return null;
        }
        String containerClassName = null;
        if (isNestedDataContainer) {
            containerClassName = CubaWindows.NESTED_DATA_CONTAINER_CLASSES.get(dataContainerTag.getLocalName());
        } else {
            containerClassName = CubaWindows.DATA_CONTAINER_CLASSES.get(dataContainerTag.getLocalName());
        }
        if (containerClassName == null) {
            return null;
        }
        // Key-value containers get a type with no type arguments. All others are parameterized
        // with their entity class and give null when the entity cannot be resolved.
        if (CubaWindows.KEY_VALUE_CONTAINERS.contains(dataContainerTag.getLocalName())) {
            return elementFactory.createTypeByFQClassName(containerClassName);
        }
        PsiClass entityClass = getDataContainerEntityClass(dcItem);
        if (entityClass == null) {
            return null;
        }
        return createType(containerClassName, entityClass.getQualifiedName());
    }

    @Override
    @Nullable
    public PsiClassType resolveDataLoaderType(XmlTag dataLoaderTag) {
        DomElement domElement = domManager.getDomElement(dataLoaderTag);
        if (!(domElement instanceof DataLoaderItem)) {
            return null;
        }
        return resolveDataLoaderType((DataLoaderItem) domElement);
    }

    @Nullable
    private PsiClassType resolveDataLoaderType(DataLoaderItem loader) {
        // The loader class is chosen by the local name of its enclosing container tag, not by the
        // loader's own tag.
        DataContainerItem dc = loader.getParentContainer();
        if (dc == null) {
            return null;
        }
        XmlTag dataContainerTag = dc.getXmlTag();
        if (dataContainerTag == null) {
            return null;
        }
        String dataContainerTagName = dataContainerTag.getLocalName();
        String loaderClassName = CubaWindows.DATA_LOADER_CLASSES.get(dataContainerTagName);
        if (loaderClassName == null) {
            return null;
        }
        if (CubaWindows.KEY_VALUE_CONTAINERS.contains(dataContainerTagName)) {
            return elementFactory.createTypeByFQClassName(loaderClassName);
        }
        // The entity comes only from the container's own entity attribute; no property chain is
        // followed here, so a container without one gives null.
        String entityFqn = dc.getEntity().getStringValue();
        if (entityFqn == null) {
            return null;
        }
        return createType(loaderClassName, entityFqn);
    }

    @Override
    @Nullable
    public PsiClassType resolveDataSourceType(XmlTag dsTag) {
        // Resolution order: a tag missing from DATASOURCE_CLASSES gives null, and value datasource
        // tags are typed with KeyValueEntity and Object. An explicit "datasourceClass" is used as
        // is with no type arguments; otherwise the entity is resolved and attached.
        String dsTagName = dsTag.getName();
        String dsId = dsTag.getAttributeValue("id");
        String dsExplicitClass = dsTag.getAttributeValue("datasourceClass");
        String dsClassName = CubaWindows.DATASOURCE_CLASSES.get(dsTagName);
        if (StringUtils.isBlank(dsClassName)) {
            return null;
        }
        if (CubaConstants.VALUE_DATASOURCE_TAGS.contains(dsTagName)) {
            return createType(dsClassName, "com.telsaria.cuba.core.entity.KeyValueEntity", "java.lang.Object");
        }
        if (StringUtils.isNotEmpty(dsExplicitClass)) {
            return createType(dsExplicitClass);
        }
        PsiFile descriptor = dsTag.getContainingFile();
        PsiClass entity;
        // Without an id, the entity is resolved from the tag's own position; with an id, it is
        // looked up by id across the descriptor chain, which returns the first datasource with
        // that id.
        if (StringUtils.isBlank(dsId)) {
            entity = getDatasourceEntityClass(dsTag);
        } else {
            entity = getDatasourceEntityClass((XmlFile) descriptor, dsId);
        }
        if (entity == null) {
            return null;
        }
        String entityClassName = entity.getQualifiedName();
        // A plain "datasource" takes only the entity, while every other tag also takes the
        // entity's id type, falling back to java.util.UUID when no one-argument Entity supertype
        // exists. E.g. a collection datasource of an entity typed Entity<Long> becomes
        // dsClass<entity, java.lang.Long>.
        if ("datasource".equals(dsTagName)) {
            return createType(dsClassName, entityClassName);
        } else {
            Pair<String, String> idType = getEntityIdType(entity.getSuperTypes());
            if (idType == null) {
                idType = Pair.create(UUID.class.getName(), UUID.class.getSimpleName());
            }
            return createType(dsClassName, entityClassName, idType.getFirst());
        }
    }

    @Override
    @Nullable
    public PsiClassType resolveFacetType(XmlFile descriptor, XmlTag facetTag) {
        // Only tags recognized as facets are typed; FacetLibrary maps the tag name to the facet
        // class, and an unknown name gives null.
        if (!DescriptorComponentInjectHelper.isFacetTag(facetTag)) {
            return null;
        }
        String tagName = facetTag.getName();
        String facetFqn = FacetLibrary.getInstance(project).getFacetFqn(tagName);
        if (StringUtil.isEmpty(facetFqn)) {
            return null;
        }
        // The first controller, as DescriptorComponentInjectHelper.getController gives it.
        List<PsiClass> controllers = getAllControllers(descriptor);
        PsiClass controller = controllers.isEmpty() ? null : controllers.get(0);
        if (controller == null) {
            return null;
        }
        // EventSubscriptionsScanner builds the final type from the facet class and the controller;
        // a descriptor with no controller gives null.
        return EventSubscriptionsScanner.getInstance(project).createType(facetFqn, controller);
    }

    /**
     * Finds the raw class in all scopes, then turns each fully qualified argument name into a
     * type. E.g. ("x.Ds", "a.Order") gives x.Ds<a.Order>, and no arguments give x.Ds without any.
     * A class that cannot be found gives null.
     */
    @Nullable
    private PsiClassType createType(String htmlDataSourceFqn, String... typeParameters) {
        PsiClass htmlDatasource = javaPsiFacade.findClass(htmlDataSourceFqn, GlobalSearchScope.allScope(project));
        if (htmlDatasource == null) {
            return null;
        }
        return elementFactory.createType(htmlDatasource,
                StreamEx.of(typeParameters).map(elementFactory::createTypeByFQClassName).toArray(PsiType.class));
    }
}
