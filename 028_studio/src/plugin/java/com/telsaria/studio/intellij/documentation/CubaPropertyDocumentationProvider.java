/*
 * Supplies quick documentation for keys in properties files. generateDoc first looks for the key's
 * section in the application properties reference page, which the manager fetches and caches. If
 * nothing is found there, it uses the JavaDoc of the getter that the property completion data
 * links to the key. If there is no getter, it shows just the key. LightProperty wraps a completion
 * item's property name so that completion popups go through the same generateDoc path.
 */
package com.telsaria.studio.intellij.documentation;

import com.telsaria.studio.backend.util.CubaScopeUtils;
import com.telsaria.studio.intellij.completion.property.PropertyCompletionManager;
import com.telsaria.studio.intellij.completion.property.PropertyInfo;
import com.intellij.lang.Language;
import com.intellij.lang.LanguageDocumentation;
import com.intellij.lang.documentation.DocumentationProvider;
import com.intellij.lang.properties.IProperty;
import com.intellij.lang.properties.psi.PropertiesFile;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.impl.light.LightElement;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class CubaPropertyDocumentationProvider extends CubaDocumentationProvider {

    /**
     * Resolved by language ID when the class loads; findLanguageByID gives null if no such
     * language is registered.
     */
    private static final Language JAVA = Language.findLanguageByID("JAVA");
    /**
     * Package-private so that LightProperty can create itself in the properties language.
     */
    static final Language PROPERTIES = Language.findLanguageByID("Properties");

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

        // Without a Java provider the method returns null before even trying the web reference.
        DocumentationProvider javaDocumentationProvider = LanguageDocumentation.INSTANCE.forLanguage(JAVA);
        if (javaDocumentationProvider == null) {
            return null;
        }

        if (element instanceof IProperty) {
            Project project = element.getProject();
            String key = ((IProperty) element).getKey();
            // The web reference is tried first, so manual text takes priority over getter JavaDoc.
            String html = loadDocumentationFromWeb(project, key);
            if (html != null) {
                return html;
            }
            PropertyInfo propertyInfo = PropertyCompletionManager.getInstance(project)
                    .findPropertyInfo(key, CubaScopeUtils.getOptimalSearchScope(element));
            if (propertyInfo == null) {
                return null;
            }
            PsiMethod method = propertyInfo.getMethod();
            // A property found without a getter still gets documentation: just its key in a
            // definition block.
            if (method != null) {
                //Show javaDoc for getter
                return javaDocumentationProvider.generateDoc(method, null);
            } else {
                //Show standard message
                return "<div class='definition'><pre>" + key + "</pre></div>";
            }
        }

        return null;
    }

    private String loadDocumentationFromWeb(Project project, String key) {
        CubaDocumentationManager manager = CubaDocumentationManager.getInstance(project);
        // This goes through the manager's cache, so the page is fetched once per platform version
        // unless loading fails.
        Document document = manager.loadDocumentationPage(CubaDocumentationManager.PROPERTIES_DOCUMENTATION_PATH);
        if (document == null){
            return null;
        }
        // Selects openblock-class descendants of the element whose id equals the key, e.g. key
        // cuba.foo becomes "[id=cuba.foo] .openblock".
        Elements foundElements = document.select(String.format("[id=%s] .openblock", key));
        if (foundElements.isEmpty()) {
            return null;
        }
        // Only the inner HTML of the first matching block is returned; any further matches are
        // ignored.
        return foundElements.get(0).html();
    }

    @Nullable
    @Override
    public PsiElement getDocumentationElementForLookupItem(PsiManager psiManager, Object object, PsiElement element) {
        // Only the property name is carried over, which is all generateDoc reads through getKey.
        if (object instanceof PropertyInfo) {
            return new LightProperty(((PropertyInfo) object).getPropertyName(), psiManager);
        }
        return null;
    }

    @Nullable
    @Override
    public PsiElement getDocumentationElementForLink(PsiManager psiManager, String link, PsiElement context) {
        return null;
    }

    /**
     * In-memory IProperty: only getKey and getPsiElement return data, the other getters return
     * null, and setName and setValue change nothing.
     */
    static class LightProperty extends LightElement implements IProperty {

        private final String key;

        LightProperty(String key, PsiManager psiManager) {
            super(psiManager, PROPERTIES);
            this.key = key;
        }

        @Override
        public PsiElement setName(String s) {
            return null;
        }

        @Override
        @Nullable
        public String getKey() {
            return key;
        }

        @Nullable
        @Override
        public String getValue() {
            return null;
        }

        @Override
        public void setValue(@NotNull String s) {

        }

        @Nullable
        @Override
        public String getUnescapedValue() {
            return null;
        }

        @Nullable
        public String getUnescapedKey() {
            return null;
        }

        @Override
        public PropertiesFile getPropertiesFile() {
            return null;
        }

        @Nullable
        public String getDocCommentText() {
            return null;
        }

        @NotNull
        @Override
        public PsiElement getPsiElement() {
            return this;
        }

        @Override
        public String toString() {
            return null;
        }

    }

}
