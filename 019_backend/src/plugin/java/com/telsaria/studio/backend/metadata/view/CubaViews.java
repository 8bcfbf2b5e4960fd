/*
 * Recognizes view configuration XML by its namespace and builds standalone view objects from XML
 * tags. Namespace checks accept either the fixed legacy namespace or any namespace that fully
 * matches the versioned pattern, and the platform version is read from that pattern's first group.
 * To turn a tag into a view, the code builds an in-memory views file, puts a view element in it,
 * asks the DOM manager for the Views root and wraps its first view in ViewPsi.
 */
package com.telsaria.studio.backend.metadata.view;

import com.google.common.base.Preconditions;
import com.telsaria.studio.backend.dom.view.ViewItem;
import com.telsaria.studio.backend.dom.view.Views;
import com.telsaria.studio.backend.metadata.context.FileChainService.ConfigurationFileKind;
import com.telsaria.studio.backend.model.ViewPsi;
import com.telsaria.studio.backend.sd.ScreenWriteCommandAction;
import com.telsaria.studio.backend.util.CubaConstants;
import com.telsaria.studio.backend.util.XmlHelper;
import com.intellij.ide.highlighter.XmlFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.util.ClassUtil;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.xml.DomFileElement;
import com.intellij.util.xml.DomManager;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CubaViews {

    public final static String OLD_NAMESPACE = "http://www.telsaria.com/schema/cuba/view.xsd";

    private static final String XSD_NAME = "view";
    public static final Pattern NAMESPACE_PATTERN = CubaConstants.getNamespacePattern(XSD_NAME);


    public static final String INCLUDE_TAG = "include";
    public static final String VIEW_TAG = "view";
    public static final String PROPERTY_TAG = "property";

    public static final String VIEW_ENTITY = "entity";
    public static final String VIEW_CLASS = "class";
    public static final String VIEW_NAME = "name";
    public static final String VIEW_EXTENDS = "extends";

    public static final String PROPERTY_NAME = "name";
    public static final String PROPERTY_VIEW = "view";
    public static final String PROPERTY_LAZY = "lazy";

    public static final String INCLUDE_FILE = "file";

    public static final String MINIMAL = "_minimal";
    public static final String LOCAL = "_local";
    public static final String BASE = "_base";

    /**
     * True only for the three reserved names _local, _minimal and _base; comparison is exact and
     * case-sensitive, and null gives false.
     */
    public static boolean isSystem(String name) {
        return LOCAL.equals(name) || MINIMAL.equals(name) || BASE.equals(name);
    }

    public static ConfigurationFileKind KIND = new ViewFileKind();

    @Contract("null -> false")
    public static boolean isViewNamespace(@Nullable String namespace) {
        // The null check comes first, so the pattern matcher is never given null. The legacy
        // namespace is tested by exact equality because it is checked apart from the versioned
        // pattern.
        return namespace != null &&
                (OLD_NAMESPACE.equals(namespace) || NAMESPACE_PATTERN.matcher(namespace).matches());
    }

    @Contract("null -> false")
    public static boolean inViewFile(@Nullable PsiElement element) {
        return isViewNamespace(XmlHelper.getNamespace(element));
    }

    public static boolean isViewFile(@NotNull XmlFile xmlFile) {
        return isViewNamespace(XmlHelper.getNamespace(xmlFile));
    }

    public static String formatXsd(String version) {
        return CubaConstants.formatXsd(version, XSD_NAME);
    }

    @Nullable
    public static String extractPlatformVersion(String ns) {
        Matcher matcher = NAMESPACE_PATTERN.matcher(ns);
        if (!matcher.matches()) {
            return null;
        }
        return matcher.group(1);
    }

    @Nullable
    public static String getEntityClassValue(@NotNull XmlTag tag) {
        // Inside a view file the tag is the view itself and carries the entity class. Otherwise
        // the tag is taken as a view embedded in another element, whose parent holds the class
        // attribute. Null comes back when there is no parent or the attribute is absent.
        if (inViewFile(tag)) {
            return tag.getAttributeValue(VIEW_CLASS);
        }
        // check for embedded view
        XmlTag parent = tag.getParentTag();
        return parent == null ? null : parent.getAttributeValue(VIEW_CLASS);
    }

    @NotNull
    public static XmlFile createTempViewsConfigFile(Project project, boolean withView) {
        PsiFileFactory fileFactory = PsiFileFactory.getInstance(project);
        // The root uses the same string as OLD_NAMESPACE, so isViewFile accepts the result.
        // withView adds one empty view child that createView then fills in.
        String text = "<views xmlns=\"http://www.telsaria.com/schema/cuba/view.xsd\">"
                + (withView ? "<view/>" : "")
                + "</views>";
        // The file is created from text in memory under the name dummy.xml.
        return (XmlFile) fileFactory.createFileFromText("dummy.xml", XmlFileType.INSTANCE, text);
    }

    @Nullable
    public static ViewPsi createInlineViewFromTag(@NotNull XmlTag viewTag, @NotNull String entityFqn) {
        return createViewFromTag(viewTag, entityFqn, generateInlineViewName(entityFqn));
    }

    @Nullable
    public static ViewPsi createViewFromTag(@NotNull XmlTag viewTag, @NotNull String entityFqn, @Nullable String inlineViewName) {
        Project project = viewTag.getProject();
        XmlFile dummyConfigFile = createTempViewsConfigFile(project,false);
        XmlTag tagRoot = dummyConfigFile.getRootTag();
        // Working on a copy leaves the caller's tag and its file untouched; the attribute changes
        // and the insertion below apply only to the copy.
        viewTag = (XmlTag) viewTag.copy();
        viewTag.setAttribute("class", entityFqn);
        if (StringUtil.isNotEmpty(inlineViewName)) {
            viewTag.setAttribute(VIEW_NAME, inlineViewName);
        }
        tagRoot.addSubTag(viewTag, false);

        DomManager manager = DomManager.getDomManager(project);
        DomFileElement<Views> fileElement = manager.getFileElement(dummyConfigFile, Views.class);
        if (fileElement == null) return null;

        Views views = fileElement.getRootElement();
        List<ViewItem> viewItems = views.getViews();
        // Only the first view is used, which here is the single tag inserted above; null if the
        // DOM sees no view.
        return viewItems.isEmpty() ? null : ViewPsi.getInstance(viewItems.get(0));
    }

    public static ViewPsi createView(Project project, @NotNull String entityFqn, @Nullable ViewPsi copyFrom) {
        XmlFile dummyConfigFile = createTempViewsConfigFile(project,true);

        DomManager manager = DomManager.getDomManager(project);
        DomFileElement<Views> fileElement = manager.getFileElement(dummyConfigFile, Views.class);
        // Fails with NullPointerException if the DOM cannot map the temp file to Views, and with
        // IllegalArgumentException if it holds no view; the file built with withView set to true
        // is expected to hold exactly one.
        Preconditions.checkNotNull(fileElement, "Views element is null");

        Views views = fileElement.getRootElement();
        List<ViewItem> viewItems = views.getViews();
        if (viewItems.isEmpty()) {
            throw new IllegalArgumentException();
        }

        ViewItem viewItem = viewItems.get(0);
        // The edits run inside ScreenWriteCommandAction. Copying happens first, so the name and
        // entity set afterwards replace any copied values. Without a source view, the new view
        // extends _local.
        ScreenWriteCommandAction.run(project, viewItem.getXmlElement(), "", () -> {
            if (copyFrom != null)
                viewItem.copyFrom(copyFrom.getConfigItem());

            viewItem.getName().setValue(generateInlineViewName(entityFqn));
            viewItem.getEntityByClass().setStringValue(entityFqn);

            if (copyFrom == null) {
                viewItem.getParentViewName().setValue("_local");
            }
        });

        return ViewPsi.getInstance(viewItem);
    }

    public static String generateInlineViewName(@NotNull String converted) {
        // Keeps only the simple class name, so "com.example.Customer" gives
        // "inline-view-Customer"; two entities with the same simple name in different packages get
        // the same name.
        return "inline-view-" + ClassUtil.extractClassName(converted);
    }
}
