/*
 * Extends reference search for Java classes. When the searched class is a screen controller that
 * is not a legacy one, it finds references to the id value in the class's UiController annotation.
 * The id text is looked up in the word index to pick candidate files. Every XML attribute value
 * and every Java element in those files is then checked for references that resolve to that
 * annotation value, and each match is passed to the consumer. All PSI and annotation access runs
 * within one read action.
 */
package com.telsaria.studio.intellij.reference;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.screen.UiControllerUtils;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiAnnotationMemberValue;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.JavaRecursiveElementVisitor;
import com.intellij.psi.XmlRecursiveElementVisitor;
import com.intellij.psi.impl.cache.CacheManager;
import com.intellij.psi.search.GlobalSearchScopeUtil;
import com.intellij.psi.search.UsageSearchContext;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlFile;
import com.intellij.util.Processor;
import com.intellij.util.QueryExecutor;

import org.jetbrains.annotations.NotNull;

public class UiControllerSearcher implements QueryExecutor<PsiReference, ReferencesSearch.SearchParameters> {

    @Override
    public boolean execute(@NotNull ReferencesSearch.SearchParameters queryParameters, @NotNull Processor<? super PsiReference> consumer) {
        final PsiElement element = queryParameters.getElementToSearch();
        // Other element kinds are ignored; returning true lets the remaining searchers run either
        // way.
        if (element instanceof PsiClass) {
            final PsiClass pc = (PsiClass) element;
            searchIdByController(queryParameters, pc, consumer);
        }
        return true;
    }

    private void searchIdByController(@NotNull ReferencesSearch.SearchParameters queryParameters, PsiClass pc, Processor<? super PsiReference> consumer) {
        // Annotations and PSI are read, which needs a read action.
        // ApplicationManager.runReadAction for ReadAction.run, which kotlin-compiler's ReadAction lacks
        ApplicationManager.getApplication().runReadAction(() -> {
            if (CubaWindows.isScreenController(pc) && !CubaWindows.isLegacyScreenController(pc)) {
                final PsiAnnotation annotation = pc.getAnnotation("com.telsaria.cuba.gui.screen.UiController");
                final String id = UiControllerUtils.getId(pc);
                final PsiAnnotationMemberValue value = UiControllerUtils.findIdParameter(annotation);
                // Both parts are needed: the id string drives the file lookup, and the annotation
                // member is the target that references must resolve to.
                if (id != null && value != null) {
                    search(value, queryParameters, id, consumer);
                }
            }
        });
    }

    private void search(PsiAnnotationMemberValue value, ReferencesSearch.SearchParameters queryParameters, String controllerId, Processor<? super PsiReference> consumer) {
        Project project = value.getProject();
        // The word index returns only files that contain the id as a word, within the effective
        // scope converted to a global scope. The context flags are distinct bits, so their sum
        // selects strings, foreign-language fragments and code. The final true makes the match
        // case-sensitive.
        PsiFile[] filesWithReference = CacheManager.SERVICE
                .getInstance(project)
                .getFilesWithWord(
                        controllerId,
                        (short) (UsageSearchContext.IN_STRINGS + UsageSearchContext.IN_FOREIGN_LANGUAGES + UsageSearchContext.IN_CODE),
                        GlobalSearchScopeUtil.toGlobalSearchScope(
                                queryParameters.getEffectiveSearchScope(),
                                project
                        ),
                        true
                );

        for (final PsiFile file : filesWithReference) {
            // Only XML and Java files are scanned; other candidate files are skipped.
            if (file instanceof XmlFile) {
                file.accept(new XmlRecursiveElementVisitor() {
                    @Override
                    public void visitXmlAttributeValue(XmlAttributeValue attributeValue) {
                        for (final PsiReference reference : attributeValue.getReferences()) {
                            // Each reference is compared with the annotation value itself, not
                            // with the class.
                            if (reference.isReferenceTo(value)) {
                                consumer.process(reference);
                            }
                        }
                        // Calling super keeps the visitor descending past this attribute value
                        // into the rest of the tree.
                        super.visitXmlAttributeValue(attributeValue);
                    }
                });
            } else if (file instanceof PsiJavaFile) {
                file.accept(new JavaRecursiveElementVisitor() {
                    @Override
                    public void visitElement(PsiElement element) {
                        for (final PsiReference reference : element.getReferences()) {
                            if (reference.isReferenceTo(value)) {
                                consumer.process(reference);
                            }
                        }
                        // As above, super continues the walk into child elements so nested
                        // references are also checked.
                        super.visitElement(element);
                    }
                });
            }
        }
    }
}
