package com.telsaria.studio.backend;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.telsaria.studio.backend.sd.ScreenDesignHelper;
import com.telsaria.studio.common.autocompleate.EntitySuggestionHelper;
import com.telsaria.studio.common.model.Action;
import com.telsaria.studio.common.model.Datasource;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.LocMessage;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.base.BaseEntity;
import com.telsaria.studio.common.model.base.BaseProject;

import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class LocCaptionProvider {

    public static final String NAME = "locCaptionProvider";

    /**
     * Short action ids that have a shared caption in main messages under "actions." plus the id
     * with its first letter capitalised, for example "excel" becomes "actions.Excel".
     */
    private static final Set<String> STANDARD_ACTIONS =
            ImmutableSet.of("create", "edit", "remove", "refresh", "add", "exclude", "excel");

    private LocMessageLoader locMessageLoader;
    private Screen screen;

    public LocCaptionProvider(LocMessageLoader locMessageLoader, Screen screen) {
        this.locMessageLoader = locMessageLoader;
        this.screen = screen;
    }

    public String getLocCaption(String key) {
        String caption = null;

        if (key.startsWith("msg://")) {
            key = key.substring("msg://".length());

            // A screen with no ancestor passes null as the ancestor pack.
            caption = locMessageLoader.loadMessage(screen.getModule(), screen.getMessagesPack(),
                            screen.getAncestorScreen() == null ? null : screen.getAncestorScreen().getMessagesPack(), key)
                    .getValues().get("default");
        } else if (key.startsWith("mainMsg://")) {
            key = key.substring("mainMsg://".length());

            LocMessage locMessage = locMessageLoader.loadMainMessageDeep(screen.getModule(), key, true);
            if (locMessage != null) {
                caption = locMessage.getValues().get("default");
            }
        }

        // A key with neither prefix skips both lookups and is returned unchanged.
        return caption != null ? caption : key;
    }

    public String getLocActionCaption(String actionId) {
        // The first screen action with this id and a non-empty caption supplies the key. When no
        // action matches, the action id itself is treated as the key, so it normally carries no
        // prefix.
        String key = screen.getActions().stream()
                .filter(action -> ObjectUtils.equals(action.getId(), actionId))
                .filter(action -> !Strings.isNullOrEmpty(action.getCaption()))
                .map(Action::getCaption).findFirst().orElse(actionId);

        String caption = null;
        if (key.startsWith("msg://")) {
            key = key.substring("msg://".length());

            caption = locMessageLoader.loadMessage(screen.getModule(), screen.getMessagesPack(),
                            screen.getAncestorScreen() == null ? null : screen.getAncestorScreen().getMessagesPack(), key)
                    .getValues().get("default");

        } else if (key.startsWith("mainMsg://")) {
            key = key.substring("mainMsg://".length());

            LocMessage locMessage = locMessageLoader.loadMainMessageDeep(screen.getModule(), key, true);
            if (locMessage != null) {
                caption = locMessage.getValues().get("default");
            }
        }

        if (caption == null) {
            // The short id is taken from actionId, not from key, so a standard caption can still
            // be found when a custom caption key missed. If the id has no dot, lastIndexOf gives
            // -1 and the whole id is used; for example "table.edit" gives "edit" and then the key
            // "actions.Edit".
            String shortActionId = actionId.substring(actionId.lastIndexOf('.') + 1);
            if (STANDARD_ACTIONS.contains(shortActionId)) {
                String standardKey = "actions." + Character.toUpperCase(shortActionId.charAt(0)) + shortActionId.substring(1);

                LocMessage locMessage = locMessageLoader.loadMainMessageDeep(screen.getModule(), standardKey, true);
                if (locMessage != null) {
                    caption = locMessage.getValues().get("default");
                }
            }
        }
        // The fallback is the prefix-stripped caption key, or the action id when no action gave a
        // caption.
        return caption != null ? caption : key;
    }

    /**
     * When dsId matches no datasource, the datasource passed on is null. When no entity is
     * resolved, no message is looked up and the id itself is returned.
     */
    public String getAttributeCaptionById(String id, String dsId) {
        Project project = screen.getModule().getProject();

        Datasource datasource = screen.getAllDatasources().stream()
                .filter(ds -> ObjectUtils.equals(ds.getId(), dsId))
                .findFirst().orElse(null);

        Entity entity = ScreenDesignHelper.getEntityDs(project, datasource);

        // For "customer.address.city", parts are ["customer", "address", "city"]. If the helper
        // finds a target entity for the traversed fields, the lookup becomes "city" on that
        // entity. An id ending in "." gives an empty last part, so the entity and id stay
        // unchanged.
        if (StringUtils.contains(id, ".") && entity != null) {
            String[] parts = id.split("\\.");

            String[] traversedFields = EntitySuggestionHelper.getTraversedFields(id, parts);
            Entity targetEntity = EntitySuggestionHelper.getTargetEntity(entity, traversedFields);
            if (targetEntity != null) {
                String lastAttrPath = id.endsWith(".") ? "" : parts[parts.length - 1];
                if (StringUtils.isNotBlank(lastAttrPath)) {
                    entity = targetEntity;
                    id = lastAttrPath;
                }
            }
        }

        String caption = getLocalizedAttributeName(id, entity, project);
        return caption != null ? caption : id;
    }

    @Nullable
    private String getLocalizedAttributeName(String attributeName, @Nullable Entity entity, Project project) {
        Module global = project.getModule(Module.Global.class);
        String caption = null;
        if (entity != null) {
            int dotIdx = attributeName.indexOf('.');
            // A dot after the first character means a nested path. The first segment must be a
            // class attribute whose type is an Entity, and the rest of the path is resolved on
            // that entity.
            if (dotIdx > 0) {
                String owningAttrName = attributeName.substring(0, dotIdx);
                EntityAttribute owningAttr = entity.getAttribute(owningAttrName);
                if (owningAttr != null && owningAttr.isClass() && owningAttr.getType() instanceof Entity) {
                    Entity attrEntity = (Entity) owningAttr.getType();
                    String childAttrName = attributeName.substring(dotIdx + 1);
                    caption = getLocalizedAttributeName(childAttrName, attrEntity, project);
                }
            } else {
                // For entity class "Order" and attribute "number" the key is "Order.number",
                // looked up in the entity's package pack.
                String key = entity.getClassName() + '.' + attributeName;
                String messagePack = entity.getPackageName();
                if (entity instanceof BaseEntity) {
                    // Every base project that declares the entity is queried, so the last
                    // declaring one that has the message decides the caption.
                    for (BaseProject baseProject : project.allBaseProjects()) {
                        if (baseProject.getEntity(entity.getFqn()) != null) {
                            String value = locMessageLoader.loadMessage(baseProject, messagePack, key).getValues().get("default");
                            if (value != null) {
                                caption = value;
                            }
                        }
                    }
                } else {
                    // Entities that are not base entities are looked up only in the project's
                    // Global module.
                    caption = locMessageLoader.loadMessage(global, messagePack, key).getValues().get("default");
                }
            }
            // This also runs after a nested path that failed to resolve, retrying the whole name
            // on the parent entity.
            if (caption == null) {
                caption = getLocalizedAttributeName(attributeName, entity.getParent(), project);
            }
        }
        return caption;
    }
}
