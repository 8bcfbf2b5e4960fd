/*
 * Moves Java classes or packages like the standard handler and carries along the localized
 * messages of any entity being moved. Before the move it collects, per entity, the messages keyed
 * by the entity's class name from the global module's message pack for its package and for each
 * parent package. After the base move finishes, its callback reads each entity's updated package
 * and moves the collected messages from every other pack into it. Only then does it call the
 * caller's callback.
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
    public void doMove(Project project, PsiElement[] elements, PsiElement targetContainer, MoveCallback callback) {
        // Message packs are gathered now, from the packages the entities occupy before the move.
        Map<EntityPsi, MoveContext> moveContexts = buildMoveContexts(project, elements);

        // Message work runs in the base handler's completion callback, after the classes have
        // moved; the caller's callback, if any, runs after it.
        super.doMove(project, elements, targetContainer, () -> {
            doMoveMessages(project, moveContexts);

            if (callback != null) {
                callback.refactoringCompleted();
            }
        });
    }

    @NotNull
    private Map<EntityPsi, MoveContext> buildMoveContexts(Project project, PsiElement[] elements) {
        Map<EntityPsi, MoveContext> contextMap = new HashMap<>();

        for (PsiElement element : elements) {
            if (element instanceof PsiDirectory) {
                // Directories are walked recursively through their subdirectories and files, so
                // moving a package collects every entity below it.
                contextMap.putAll(buildMoveContexts(project, ((PsiDirectory) element).getSubdirectories()));
                contextMap.putAll(buildMoveContexts(project, ((PsiDirectory) element).getFiles()));
            } else {
                EntityPsi entityPsi = getEntity(element);
                if (entityPsi != null) {
                    Map<String, List<LocMessage>> messages = findMessagesToMove(project, entityPsi);
                    // Non-entity elements, and entities with no matching messages, get no context.
                    if (!messages.isEmpty()) {
                        MoveContext ctx = new MoveContext();
                        contextMap.put(entityPsi, ctx);
                        ctx.messagesToMove = messages;
                    }
                }
            }
        }

        return contextMap;
    }

    private Map<String, List<LocMessage>> findMessagesToMove(Project project, EntityPsi psi) {
        Map<String, List<LocMessage>> messages = new HashMap<>();
        LocMessageLoader messageLoader = LocMessageLoader.getInstance(project);
        Module globalModule = CubaModuleManager.getInstance(project).getModuleMain(CubaModule.GLOBAL);
        String className = psi.getClassName();
        String packageName = psi.getPackageName();
        // Starts at the entity's own package and climbs until the name is used up, for example
        // a.b.c, then a.b, then a.
        do {
            String finalClassName = className;

            // A key belongs to the entity when it equals the class name or starts with it plus a
            // dot, so Order and Order.date match but OrderLine does not.
            List<LocMessage> packMessages = EntryStream.of(messageLoader.loadMessages(globalModule, packageName))
                    .filterKeys(key -> key.startsWith(finalClassName + ".") || key.equals(finalClassName))
                    .values().toList();

            if (!packMessages.isEmpty()) {
                messages.put(packageName, packMessages);
            }

            // go up to the parent package
            packageName = packageName.replaceFirst("\\.?[a-zA-Z_]+[a-zA-Z_0-9]*$", "");
        } while (!packageName.isEmpty());

        return messages;
    }

    private void doMoveMessages(Project project, Map<EntityPsi, MoveContext> contextMap) {
        for (Map.Entry<EntityPsi, MoveContext> entry : contextMap.entrySet()) {
            EntityPsi entity = entry.getKey();
            MoveContext context = entry.getValue();

            // The target pack is the entity's package read after the move has finished.
            context.targetMessagePack = entity.getPackageName();

            doMoveMessages(project, context);
        }
    }

    private void doMoveMessages(Project project, MoveContext context) {
        LocMessageLoader messageLoader = LocMessageLoader.getInstance(project);
        Module globalModule = CubaModuleManager.getInstance(project).getModuleMain(CubaModule.GLOBAL);
        String targetPack = context.targetMessagePack;

        // Messages already in the target pack are skipped. Each other pack's messages are all
        // removed from that pack before any of them is saved into the target.
        EntryStream.of(context.messagesToMove)
                .filterKeys(pack -> !pack.equals(targetPack))
                .forEach(entry -> {
                    String fromPack = entry.getKey();
                    entry.getValue().forEach(message -> messageLoader.removeMessage(globalModule, fromPack, message.getKey()));
                    entry.getValue().forEach(message -> messageLoader.saveMessage(globalModule, targetPack, message));
                });
    }

    @Nullable
    private EntityPsi getEntity(PsiElement element) {
        // A class element is used directly if it is an entity. Any other element, such as a file,
        // is resolved through the classes its file declares, taking the first entity found.
        if (element instanceof PsiClass && MetadataUtil.isEntity((PsiClass) element)) {
            return EntityPsi.getInstance((PsiClass) element);
        }

        PsiFile containingFile = element.getContainingFile();
        if (!(containingFile instanceof PsiClassOwner)) {
            // Files that declare no classes yield no entity.
            return null;
        }

        for (PsiClass psiClass : ((PsiClassOwner) containingFile).getClasses()) {
            if (MetadataUtil.isEntity(psiClass)) {
                return EntityPsi.getInstance(psiClass);
            }
        }

        return null;
    }

    /**
     * Per-entity state: the messages found, grouped by source pack, and the target pack, which is
     * filled in only after the move.
     */
    static class MoveContext {
        Map<String, List<LocMessage>> messagesToMove = new HashMap<>();
        String targetMessagePack;
    }
}
