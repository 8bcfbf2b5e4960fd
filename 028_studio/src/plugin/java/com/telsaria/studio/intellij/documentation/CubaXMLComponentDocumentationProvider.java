/*
 * Supplies quick documentation inside screen XML descriptors, and returns null when the original
 * element lies in any other file. An attribute, whether a completion item wrapped as
 * LightAttribute or the attribute under the caret in a tag, is resolved through its enclosing
 * tag's component class. The result is the description of the matching setter's doc comment
 * followed by a manual link. A tag with no attribute involved shows the JavaDoc of the class found
 * for the value of its "name" attribute. getDocumentationElementForLookupItem produces the
 * elements that generateDoc later receives.
 */
package com.telsaria.studio.intellij.documentation;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.StudioUtils;
import com.telsaria.studio.intellij.generator.ui.ComponentLibrary;
import com.intellij.lang.Language;
import com.intellij.lang.LanguageDocumentation;
import com.intellij.lang.documentation.DocumentationProvider;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaDocumentedElement;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.impl.light.LightElement;
import com.intellij.psi.javadoc.PsiDocComment;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlTag;

import java.util.List;
import java.util.Optional;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides documentation for components in screen XML descriptors
 */
public class CubaXMLComponentDocumentationProvider extends CubaDocumentationProvider {

    private static final Language JAVA = Language.findLanguageByID("JAVA");
    private static final Language XML = Language.findLanguageByID("XML");

    private static final String NAME_TAG_ATTRIBUTE = "name";

    @Nullable
    @Override
    public String getQuickNavigateInfo(PsiElement element, PsiElement originalElement) {
        return null;
    }

    @Nullable
    @Override
    public List<String> getUrlFor(PsiElement element, PsiElement originalElement) {
        return null;
    }

    @Nullable
    @Override
    public String generateDoc(PsiElement element, @Nullable PsiElement originalElement) {
        // The descriptor check is skipped when originalElement is null.
        if (originalElement != null) {
            PsiFile psiFile = originalElement.getContainingFile();
            if (!CubaWindows.isWindowDescriptor(psiFile)) {
                return null;
            }
        }

        Project project = element.getProject();
        ComponentLibrary componentLibrary = ComponentLibrary.getInstance(project);

        if (element instanceof LightAttribute) {
            return getDocumentationForXmlAttribute((LightAttribute) element, componentLibrary, project);
        }

        if (element instanceof XmlTag) {

            // If the caret sits inside an attribute, that attribute decides the documentation even
            // though the element is the tag.
            XmlAttribute xmlAttribute = PsiTreeUtil.getParentOfType(originalElement, XmlAttribute.class);
            if (xmlAttribute != null) {

                return getDocumentationForXmlAttribute(xmlAttribute, componentLibrary, project);
            } else {

                XmlTag xmlTag = (XmlTag) element;
                DocumentationProvider javaDocumentationProvider = LanguageDocumentation.INSTANCE.forLanguage(JAVA);

                // The class is looked up from the value of the tag's "name" attribute, not from
                // the tag name used in the attribute path.
                String componentName = xmlTag.getAttributeValue(NAME_TAG_ATTRIBUTE);
                String clazz = componentLibrary.getComponentClass(componentName);
                // A blank or missing class name falls through to null.
                if (StringUtils.isNotBlank(clazz)) {
                    PsiClass psi = MetadataUtil.getPsiClass(clazz, project);
                    return javaDocumentationProvider.generateDoc(psi, null);
                }

            }
        }

        return null;
    }

    @Nullable
    @Override
    public PsiElement getDocumentationElementForLookupItem(PsiManager psiManager, Object object, PsiElement element) {
        // Tags offered in completion are documented directly; otherwise an attribute context turns
        // the item's string into the attribute name, e.g. "caption" later becomes a search for
        // setCaption.
        if (object instanceof XmlTag) {
            return (XmlTag) object;
        }
        if (element instanceof XmlAttribute) {
            return new LightAttribute(psiManager, XML, (XmlAttribute) element, object.toString());
        }
        return null;
    }

    @Nullable
    @Override
    public PsiElement getDocumentationElementForLink(PsiManager psiManager, String link, PsiElement context) {
        return null;
    }

    private String getDocumentationForXmlAttribute(PsiNamedElement element,
                                                   ComponentLibrary componentLibrary,
                                                   Project project){
        // For a LightAttribute, getParent returns the real attribute's parent tag, so this search
        // still reaches the tag.
        XmlTag xmlTag = PsiTreeUtil.getParentOfType(element, XmlTag.class);
        if (xmlTag != null) {
            // Here the tag name itself, e.g. "button", selects the component class.
            String clazz = componentLibrary.getComponentClass(xmlTag.getName());
            if (clazz != null) {
                PsiClass psi = MetadataUtil.getPsiClass(clazz, project);
                // Box layouts are switched to BoxLayout before searching, so their setters are
                // looked up on that class.
                psi = replaceHardcodedClass(project, psi);
                // Searches all methods including inherited ones; with overloads, whichever setter
                // comes first wins.
                Optional<PsiMethod> psiMethodOptional = StreamEx.of(psi.getAllMethods())
                        .findFirst((method) -> method.getName().equals(getSetterName(element.getName())));
                StringBuilder docBuilder = new StringBuilder();
                if (psiMethodOptional.isPresent()) {
                    PsiMethod psiMethod = psiMethodOptional.get();
                    // The navigation element is used because, for a compiled method, it can be the
                    // source declaration that carries the doc comment.
                    if (psiMethod.getNavigationElement() instanceof PsiJavaDocumentedElement) {
                        PsiDocComment psiDocComment =
                                ((PsiJavaDocumentedElement) psiMethod.getNavigationElement()).getDocComment();

                        if (psiDocComment != null) {
                            // Only the description text is collected; block tags such as @param
                            // are left out.
                            for (PsiElement psiElement : psiDocComment.getDescriptionElements()) {
                                docBuilder.append(psiElement.getText());
                            }
                        }
                    }
                }
                // A link is returned even when no setter or comment was found, with an empty
                // description.
                return formDocumentation(docBuilder.toString(), psi, project);
            }
        }
        return null;
    }

    /**
     * E.g. "caption" gives "setCaption"; the name must be non-empty, because substring(0,1) on an
     * empty string throws.
     */
    private String getSetterName(String name){
        return "set" + name.substring(0,1).toUpperCase() +
                name.substring(1);
    }

    /**
     * A blank description is left as it is, so only the link shows; otherwise the description is
     * wrapped by convertToHtmlBlock before the link is appended.
     */
    private String formDocumentation(String styleGuideDoc, PsiClass clazz, Project project) {
        if (StringUtils.isNotBlank(styleGuideDoc)) {
            styleGuideDoc = StudioUtils.convertToHtmlBlock(styleGuideDoc);
        }
        String docLink = getDocumentationLink(project, clazz);
        return styleGuideDoc + docLink;
    }

    /**
     * Lightweight element that carries a completion item's name together with the real
     * XmlAttribute, which is used only to reach the parent tag.
     */
    static class LightAttribute extends LightElement implements PsiElement, PsiNamedElement {

        private XmlAttribute attribute;
        private String name;

        protected LightAttribute(@NotNull PsiManager manager, @NotNull Language language, XmlAttribute attribute, String name) {
            super(manager, language);
            this.attribute = attribute;
            this.name = name;
        }

        @Override
        public PsiElement getParent() {
            return attribute.getParent();
        }

        @Override
        public String getName() {
            return name;
        }

        /**
         * Renaming changes only this in-memory name, which getSetterName later reads.
         */
        @Override
        public PsiElement setName(@NotNull String s) {
            name = s;
            return this;
        }

        @Override
        public String toString() {
            return null;
        }

    }
}
