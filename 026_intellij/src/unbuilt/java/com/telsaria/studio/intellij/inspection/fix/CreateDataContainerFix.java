/*
 * Quick fix that takes an XML attribute value naming an unknown container id and adds a matching
 * container to the screen's data section. applyFix checks the element and the file, asks the user
 * for an entity through a dialog, resolves its class and picks the container kind with getDcType,
 * all before any write. Then, in one write command, it finds or creates the data tag and adds the
 * container. For a persistent collection container it also adds a loader with a default query.
 * getDcType decides the kind by checking, in a fixed order, the attribute name, the tag name, the
 * component class's inheritance and the component's property metadata.
 */
package com.telsaria.studio.intellij.inspection.fix;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.util.CubaXmlUtil;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.action.creation.data.DcCreationDialog;
import com.telsaria.studio.intellij.generator.ui.ComponentLibrary;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.telsaria.studio.intellij.ui.sd.designer.meta.StudioComponentSearch;
import com.telsaria.studio.intellij.ui.sd.designer.meta.StudioComponents;
import com.telsaria.studio.intellij.util.DataLoaderNameGenerator;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioPropertyType;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.InheritanceUtil;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import java.util.List;
import java.util.Objects;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CreateDataContainerFix implements LocalQuickFix {

  /**
   * Suffixes that convertDcToDlName swaps when it turns a container id into a loader id; the match
   * is case-sensitive.
   */
  private static final String DC = "Dc";
  private static final String DL = "Dl";

  @NotNull
  @Override
  public String getName() {
    return CubaResourceBundle.message("cuba.fixes.createDataContainer");
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return getName();
  }

  /**
   * Decides whether the referencing attribute needs a "collection" or an "instance" container.
   */
  @NotNull
  private String getDcType(XmlAttribute xmlAttribute, Project project) {
    // Checks run in order and the first hit wins: the optionsContainer attribute, then list tags
    // by name, then the tag's component class. The studio element lookup is used only when the
    // library knows no class for the tag.
    String name = xmlAttribute.getName();
    if (name.equals("optionsContainer")) {
      return "collection";
    }
    XmlTag xmlTag = xmlAttribute.getParent();
    String tagName = xmlTag.getName();
    if (CubaWindows.LIST_COMPONENT_TAGS.contains(tagName)) {
      return "collection";
    }

    ComponentLibrary componentLibrary = ComponentLibrary.getInstance(project);
    String componentClass = componentLibrary.getComponentClass(tagName);
    if (componentClass != null) {
      PsiClass psiClass = JavaPsiFacade.getInstance(project).findClass(componentClass, GlobalSearchScope.allScope(project));
      // A component bound to a single value source takes an instance container. This test runs
      // before the list, chart and pivot table tests, so a class that matches both gets instance.
      if (InheritanceUtil.isInheritor(psiClass, "com.telsaria.cuba.gui.components.data.HasValueSource")) {
        return "instance";
      } else if (InheritanceUtil.isInheritor(psiClass, "com.telsaria.cuba.gui.components.ListComponent") ||
              InheritanceUtil.isInheritor(psiClass, "com.telsaria.charts.gui.components.charts.Chart") ||
              InheritanceUtil.isInheritor(psiClass, "com.telsaria.charts.gui.components.pivot.PivotTable")) {
        return "collection";
      } else if (componentLibrary.isUIMetadataComponent(componentClass)) {
        // Components described by UI metadata decide per attribute, from the declared type of the
        // property with the attribute's name.
        return isCollectionMetadataProperty(psiClass, name, xmlTag.getNamespace(), xmlTag.getNamespacePrefix(), project) ? "collection" : "instance";
      }
    } else {
      StudioComponentSearch componentSearch = StudioComponentSearch.getInstance(project);
      PsiClass studioClass = componentSearch.findStudioElementByTag(xmlTag);
      if (studioClass != null) {
        return isCollectionMetadataProperty(studioClass, name, xmlTag.getNamespace(), xmlTag.getNamespacePrefix(), project) ? "collection" : "instance";
      }
    }
    // Any case not matched above, including a component class that passes none of the tests,
    // defaults to instance.
    return "instance";
  }

  /**
   * True only when some property named like the attribute is a StudioProperty typed as a
   * collection container reference; when no property matches, the result is false and the caller
   * picks an instance container.
   */
  private boolean isCollectionMetadataProperty(PsiClass psiClass, String name, String namespace, String namespacePrefix, Project project) {
    StudioComponents studioComponents = StudioComponents.getInstance(project);
    List<ComponentProperty> properties = studioComponents.getStudioComponentProperties(psiClass, namespace, namespacePrefix);
    return StreamEx.of(properties)
            .filter(prop -> name.equals(prop.getProperty()))
            .select(StudioProperty.class)
            .anyMatch(prop -> prop.getPropertyType() == StudioPropertyType.COLLECTION_DATACONTAINER_REF);
  }

  @Override
  public boolean startInWriteAction() {
    // False because applyFix shows a modal dialog first and does its own writing later inside a
    // WriteCommandAction.
    return false;
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor problemDescriptor) {
    PsiElement psiElement = problemDescriptor.getPsiElement();
    // The problem must sit on an attribute value, because its text becomes the container id and
    // its parent attribute decides the container type.
    if (!(psiElement instanceof XmlAttributeValue)) return;

    XmlFile psiFile = (XmlFile) psiElement.getContainingFile();

    // Null means the file is not a window descriptor rooted at window or fragment, so the fix does
    // nothing.
    XmlDocument xmlDocument = getChildDocument(psiFile);
    if (xmlDocument == null) return;
    String dcName = ((XmlAttributeValue) psiElement).getValue();
    if (StringUtils.isBlank(dcName))
      return;

    DcCreationDialog creationDialog = new DcCreationDialog(project, psiFile.getContainingDirectory(), psiFile);
    String selectedEntity = creationDialog.loadData().showAndGetResult();
    // A blank result means the dialog was cancelled or no entity was chosen.
    if (StringUtils.isBlank(selectedEntity)) return;

    PsiClass psiClass = MetadataUtil.getPsiClass(selectedEntity, project);
    if (psiClass == null)
      return;

    // The type is computed before the write command opens, since deciding it only reads PSI and
    // class lookups.
    String dcType = getDcType((XmlAttribute) psiElement.getParent(), project);
    WriteCommandAction.writeCommandAction(project)
            .withName(CubaResourceBundle.message("cuba.fixes.createDataContainer"))
            .run(() -> {
              // Everything in this lambda is one undoable command. The data tag may be created
              // first, then the container is appended with id dcName, the entity's qualified class
              // name and view _local.
              XmlTag dataXmlTag = getDataXmlTag(xmlDocument, psiFile, project);
              XmlTag xmlTag = CubaXmlUtil.addSubTag(dataXmlTag, dcType);
              CubaXmlUtil.setAttribute(xmlTag, "id", dcName, true);
              CubaXmlUtil.setAttribute(xmlTag, "class", psiClass.getQualifiedName(), false);
              CubaXmlUtil.setAttribute(xmlTag, "view", "_local", false);
              // Persistent collections also get a loader with a default query
              if (dcType.equals("collection") && MetadataUtil.hasAnnotation(psiClass, "javax.persistence.Entity")) {
                // The loader id is derived from dcName and checked against the data tag's
                // children. The query is written as CDATA selecting every row of the entity; for
                // an entity named Order it reads select e from Order e.
                XmlTag loader = CubaXmlUtil.addSubTag(xmlTag, "loader");
                CubaXmlUtil.setAttribute(loader, "id", convertDcToDlName(dcName, dataXmlTag), true);
                XmlTag query = CubaXmlUtil.addSubTag(loader, "query");
                query.getValue().setEscapedText("<![CDATA[select e from " + EntityPsi.getInstance(psiClass).getName() + " e]]>");
              }
            });
  }

  @NotNull
  private XmlTag getDataXmlTag(XmlDocument xmlDocument, XmlFile file, Project project) {
    XmlTag rootTag = xmlDocument.getRootTag();
    // The root is not null here, because getChildDocument already rejected files without one. An
    // existing data tag is reused as it is; only a newly created one can get readOnly.
    XmlTag dataTag = Objects.requireNonNull(rootTag).findFirstSubTag("data");
    if (dataTag == null) {
      XmlTag childTag = rootTag.createChildTag("data", null, null, false);
      dataTag = rootTag.addSubTag(childTag, true);
      // readOnly is set only on this creation path, and only when a controller of the file
      // inherits StandardLookup.
      if (isReadData(project, file)) {
        CubaXmlUtil.setAttribute(dataTag, "readOnly", Boolean.TRUE.toString(), false);
      }
    }
    return dataTag;
  }

  @NotNull
  private String convertDcToDlName(String dcName, XmlTag xmlTag) {
    String loaderName = "";
    // "customersDc" becomes "customersDl" and "customers" becomes "customersDl"; only the
    // trailing "Dc" is swapped.
    if (dcName.endsWith(DC)) {
      loaderName = dcName.substring(0, dcName.length() - DC.length()) + DL;
    } else {
      loaderName = dcName + DL;
    }
    // The final id comes from the generator after it has walked the data tag's children, so loader
    // names already present are taken into account.
    DataLoaderNameGenerator nameGenerator = new DataLoaderNameGenerator(loaderName);
    xmlTag.acceptChildren(nameGenerator.createNameXmlRecursiveFinder());
    loaderName = nameGenerator.generateUniqueLoaderName();
    return loaderName;
  }

  @Nullable
  private XmlDocument getChildDocument(@Nullable PsiFile psiFile) {
    // Returns null for a missing file, a non-descriptor file, a file without a root tag, or a root
    // tag other than window or fragment.
    if (psiFile == null || !CubaWindows.isWindowDescriptor(psiFile))
      return null;
    XmlFile xmlFile = ((XmlFile) psiFile);
    XmlTag rootTag = xmlFile.getRootTag();
    if (rootTag == null)
      return null;
    if ("window".equals(rootTag.getName()) || "fragment".equals(rootTag.getName())) {
      return xmlFile.getDocument();
    }
    return null;
  }

  /**
   * Lookup screens get a read-only data section.
   */
  private boolean isReadData(@NotNull Project project, @NotNull XmlFile file) {
    // A descriptor can have several controllers; one controller derived from StandardLookup is
    // enough.
    List<PsiClass> controllers = WindowDescriptorService.getInstance(project).getAllControllers(file);
    return controllers
            .stream().anyMatch(c -> MetadataUtil.isDeepInheritor(c, "com.telsaria.cuba.gui.screen.StandardLookup", true));
  }
}
