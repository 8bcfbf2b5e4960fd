/*
 * Finds usages of entity classes for a references search: when the searched element is a class
 * that MetadataUtil marks as an entity, its entity name is looked up and the word index returns
 * every file containing that name in code, strings or foreign-language text. XML attribute values
 * and Java elements in those files are walked, and each reference that resolves to the class goes
 * to the consumer. All of this runs inside one read action. A shared flag ends the walk once the
 * consumer returns false, and that outcome is returned to the search framework.
 */
package com.telsaria.studio.intellij.reference;

import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.psi.JavaRecursiveElementVisitor;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.XmlRecursiveElementVisitor;
import com.intellij.psi.impl.cache.CacheManager;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.UsageSearchContext;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlFile;
import com.intellij.util.Processor;
import com.intellij.util.QueryExecutor;

import org.jetbrains.annotations.NotNull;

public class EntitySearcher implements
        QueryExecutor<PsiReference, ReferencesSearch.SearchParameters> {

    @Override
    public boolean execute(@NotNull ReferencesSearch.SearchParameters queryParameters,
                           @NotNull Processor<? super PsiReference> consumer) {
        PsiElement psi = queryParameters.getElementToSearch();
        // Only classes that pass the entity check are searched here; any other element falls
        // through to the final return.
        if (psi instanceof PsiClass && MetadataUtil.isEntity((PsiClass) psi)) {
            EntityPsi entity = EntityPsi.getInstance((PsiClass) psi);
            // The boolean is the consumer's verdict: false means it asked to stop the whole query.
            return searchEntityByName(queryParameters, entity, consumer);
        }

        // Returns true, so other executors still run, including for elements that are not
        // entities; false only when the consumer asked to stop.
        return true;
    }

    private boolean searchEntityByName(ReferencesSearch.SearchParameters queryParameters,
                                    EntityPsi entityPsi,
                                    Processor<? super PsiReference> consumer) {
        // The entity name lookup, file index query and PSI visits all need read access, so the
        // whole search runs inside one read action.
        // ApplicationManager.runReadAction for ReadAction.run, which kotlin-compiler's ReadAction lacks
        return ApplicationManager.getApplication().runReadAction((Computable<Boolean>) () -> {
            String entityName = MetadataUtil.getEntityName(entityPsi.getPsiClass());
            // A class with no entity name leaves nothing to search, so the query continues with
            // true; the search is skipped by short-circuit.
            return entityName == null || search(entityPsi.getPsiClass(), queryParameters, entityName, consumer);
        });
    }

    private boolean search(final PsiClass pc,
                        ReferencesSearch.SearchParameters queryParameters,
                        @NotNull String entityName,
                        Processor<? super PsiReference> consumer) {

        Project project = pc.getProject();
        // The index is asked over all project and library files, which can be wider than the
        // query's scope, so each file is filtered again below.
        PsiFile[] files = CacheManager.SERVICE.getInstance(project)
                .getFilesWithWord(entityName, (short) (
                        UsageSearchContext.IN_CODE |
                                UsageSearchContext.IN_STRINGS |
                                UsageSearchContext.IN_FOREIGN_LANGUAGES), GlobalSearchScope.allScope(project), true);
        // Set when the consumer returns false; visiting then stops.
        boolean[] stopped = {false};
        for (PsiFile file : files) {
            // Checked per file so the remaining files are skipped once a visitor has stopped.
            if (stopped[0]) {
                break;
            }
            // Files are visited only when they fall inside the query's effective search scope.
            if (!queryParameters.getEffectiveSearchScope().contains(file.getVirtualFile())) {
                continue;
            }
            // In XML files only attribute values are examined for references.
            if (file instanceof XmlFile) {
                file.accept(new XmlRecursiveElementVisitor() {
                    @Override
                    public void visitXmlAttributeValue(XmlAttributeValue value) {
                        for (PsiReference ref : value.getReferences()) {
                            // The stopped check keeps the consumer from being called again for
                            // later references of the same attribute.
                            if (!stopped[0] && ref.isReferenceTo(pc) && !consumer.process(ref)) {
                                stopped[0] = true;
                            }
                        }
                        // Skipping the super call prevents descent into child elements after a
                        // stop.
                        if (!stopped[0]) {
                            super.visitXmlAttributeValue(value);
                        }
                    }
                });
            } else if (file instanceof PsiJavaFile) {
                // Every Java element is asked for references; files that are neither XML nor Java
                // are ignored.
                file.accept(new JavaRecursiveElementVisitor() {
                    @Override
                    public void visitElement(PsiElement element) {
                        for (PsiReference ref : element.getReferences()) {
                            if (!stopped[0] && ref.isReferenceTo(pc) && !consumer.process(ref)) {
                                stopped[0] = true;
                            }
                        }
                        if (!stopped[0]) {
                            super.visitElement(element);
                        }
                    }
                });
            }
        }
        // True means every matching reference was handed to the consumer without a request to
        // stop.
        return !stopped[0];
    }

}
