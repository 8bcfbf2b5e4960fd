/*
 * Extends the Java move refactoring so that localized messages of moved entity classes follow
 * them. Before the move, buildMoveContexts collects each entity's messages from its package and
 * every parent package, read from the main module of the GLOBAL CUBA module. The superclass
 * performs the move. Its completion callback then saves those messages into the entity's package
 * pack and calls the caller's callback.
 */
package com.telsaria.studio.intellij.refactoring;

import com.telsaria.studio.backend.LocMessageLoader;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.model.LocMessage;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassOwner;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.refactoring.move.MoveCallback;
import com.intellij.refactoring.move.moveClassesOrPackages.JavaMoveClassesOrPackagesHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import one.util.streamex.EntryStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EntityMoveHandler extends JavaMoveClassesOrPackagesHandler {

    @Override
    public void doMove(Project project, PsiElement[] psiElements, PsiElement target, MoveCallback moveCallback) {
        // Contexts are built before the move, while the old message packs still hold the entity's
        // keys.
        Map<EntityPsi, MoveContext> moveContexts = buildMoveContexts(project, psiElements);
        super.doMove(project, psiElements, target, () -> {
            doMoveMessages(project, moveContexts);
            // The caller's callback may be null; it runs only after the messages have moved.
            if (moveCallback != null) {
                moveCallback.refactoringCompleted();
            }
        });
    }

    @NotNull
    private Map<EntityPsi, MoveContext> buildMoveContexts(Project project, PsiElement[] psiElements) {
        Map<EntityPsi, MoveContext> moveContexts = new HashMap<>();
        for (PsiElement psiElement : psiElements) {
            // Directories are walked recursively through subdirectories and files, so moving a
            // package collects every entity inside it into one map keyed by entity.
            if (psiElement instanceof PsiDirectory) {
                moveContexts.putAll(buildMoveContexts(project, ((PsiDirectory) psiElement).getSubdirectories()));
                moveContexts.putAll(buildMoveContexts(project, ((PsiDirectory) psiElement).getFiles()));
                continue;
            }
            EntityPsi entity = getEntity(psiElement);
            if (entity != null) {
                Map<String, List<LocMessage>> messagesToMove = findMessagesToMove(project, entity);
                // Entities without matching messages get no context, so nothing is moved for them.
                if (!messagesToMove.isEmpty()) {
                    MoveContext moveContext = new MoveContext();
                    moveContexts.put(entity, moveContext);
                    moveContext.messagesToMove = messagesToMove;
                }
            }
        }
        return moveContexts;
    }

    private Map<String, List<LocMessage>> findMessagesToMove(Project project, EntityPsi entity) {
        Map<String, List<LocMessage>> messagesToMove = new HashMap<>();
        LocMessageLoader locMessageLoader = LocMessageLoader.getInstance(project);
        Module coreModule = CubaModuleManager.getInstance(project).getModuleMain(CubaModule.GLOBAL);
        String simpleClassName = entity.getClassName();
        String messagePack = entity.getPackageName();
        // Each pass checks one pack, e.g. com.acme.app.entity, then com.acme.app, com.acme and
        // com. A key matches when it equals the simple class name or starts with it plus a dot,
        // e.g. Customer or Customer.name.
        do {
            List<LocMessage> locMessages = EntryStream.of(locMessageLoader.loadMessages(coreModule, messagePack))
                    .filterKeys(k -> k.startsWith(simpleClassName + ".") || k.equals(simpleClassName))
                    .values()
                    .toList();
            if (!locMessages.isEmpty()) {
                messagesToMove.put(messagePack, locMessages);
            }
            // The regex strips the last dotted identifier and its dot; for a single segment such
            // as com it leaves an empty string, which ends the loop.
            messagePack = messagePack.replaceFirst("\\.?[a-zA-Z_]+[a-zA-Z_0-9]*$", "");
        } while (!messagePack.isEmpty());
        return messagesToMove;
    }

    private void doMoveMessages(Project project, Map<EntityPsi, MoveContext> moveContexts) {
        for (Map.Entry<EntityPsi, MoveContext> entry : moveContexts.entrySet()) {
            EntityPsi entityPsi = entry.getKey();
            MoveContext moveContext = entry.getValue();
            // The target pack is read inside the completion callback, after the superclass move
            // has run.
            moveContext.targetMessagePack = entityPsi.getPackageName();
            doMoveMessages(project, moveContext);
        }
    }

    private void doMoveMessages(Project project, MoveContext moveContext) {
        LocMessageLoader locMessageLoader = LocMessageLoader.getInstance(project);
        Module coreModule = CubaModuleManager.getInstance(project).getModuleMain(CubaModule.GLOBAL);
        String targetMessagePack = moveContext.targetMessagePack;

        // Packs equal to the target are skipped. For every other pack, each key is removed from
        // the source and then saved into the target.
        EntryStream.of(moveContext.messagesToMove)
                .filterKeys(s -> !s.equals(targetMessagePack))
                .forEach(e -> {
                    String source = e.getKey();
                    e.getValue().forEach(locMessage -> locMessageLoader.removeMessage(coreModule, source, locMessage.getKey()));
                    e.getValue().forEach(locMessage -> locMessageLoader.saveMessage(coreModule, targetMessagePack, locMessage));
                });
    }

    @Nullable
    private EntityPsi getEntity(PsiElement psiElement) {
        // An entity class is used directly; any other element falls back to the first entity class
        // in its containing file, or null if there is none.
        if (psiElement instanceof PsiClass && MetadataUtil.isEntity((PsiClass) psiElement)) {
            return EntityPsi.getInstance((PsiClass) psiElement);
        }
        PsiFile psiFile = psiElement.getContainingFile();
        if (!(psiFile instanceof PsiClassOwner)) {
            return null;
        }
        for (PsiClass psiClass : ((PsiClassOwner) psiFile).getClasses()) {
            if (MetadataUtil.isEntity(psiClass)) {
                return EntityPsi.getInstance(psiClass);
            }
        }
        return null;
    }

    static class MoveContext {

        private Map<String, List<LocMessage>> messagesToMove;
        private String targetMessagePack;
    }

}
