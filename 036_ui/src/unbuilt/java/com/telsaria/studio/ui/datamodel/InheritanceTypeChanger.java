/*
 * Switches a group of entities between single-table, joined and table-per-class inheritance
 * mapping by rewriting their table, primary-key join columns and discriminator. Each entity is
 * then saved through EntityService, and an EntityChangedEvent is posted. An EntityUpdateException
 * for one entity is recorded instead of thrown, so the remaining entities are still processed. A
 * single notification lists the succeeded and failed entities by name. Entities that gain a table
 * get a name that no other project entity uses, compared case-insensitively.
 */
package com.telsaria.studio.ui.datamodel;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.domain.EntityHelper;
import com.telsaria.studio.backend.domain.EntityService;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.EntityChangedEvent;
import com.telsaria.studio.common.exception.EntityUpdateException;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class InheritanceTypeChanger {

    private App app;

    private Messages messages;
    private EventEngine notifier;
    private Project metaModel;
    private EntityService schemaProcessor;

    public InheritanceTypeChanger(App app, Messages messages, EventEngine notifier,
                                  Project metaModel, EntityService schemaProcessor) {
        this.app = app;
        this.messages = messages;
        this.notifier = notifier;
        this.metaModel = metaModel;
        this.schemaProcessor = schemaProcessor;
    }

    /**
     * rootEntity matters only in the two conversions to joined, where it supplies the id column.
     * The other conversions ignore it.
     */
    public void convertSingleTableToJoined(List<Entity> entitiesToChange, Entity rootEntity) {
        List<Attribute> idAttributes = rootEntity.getAllAttributes().stream()
                .filter(Attribute::isId)
                .collect(Collectors.toList());
        // Exactly one id attribute is required. With none, or with a composite id, the method
        // returns without changing anything or showing a notification.
        if (idAttributes.size() != 1)
            return;
        // The single id column is used both as the join column and as the referenced column of
        // every subclass.
        String id = idAttributes.get(0).getColumn();

        List<Entity> success = new ArrayList<>(entitiesToChange.size());
        List<Entity> unsuccessful = new ArrayList<>(entitiesToChange.size());
        for (Entity entity : entitiesToChange) {
            // Each entity gets its own uniquely named table, and this name is stored before the
            // next entity is processed.
            entity.setTable(uniqueTableName(entity, metaModel));
            entity.setPrimaryKeyJoinColumnName(id);
            entity.setPrimaryKeyReferencedColumnName(id);

            applyEntityChange(entity, success, unsuccessful);
        }
        reportChanges(messages.getMessage("InheritanceTypeChangeProcessor.singleTableToJoined"), success, unsuccessful);

    }

    public void convertSingleTableToTablePerClass(List<Entity> entitiesToChange, Entity rootEntity) {
        List<Entity> success = new ArrayList<>(entitiesToChange.size());
        List<Entity> unsuccessful = new ArrayList<>(entitiesToChange.size());
        for (Entity entity : entitiesToChange) {
            entity.setTable(uniqueTableName(entity, metaModel));
            // Table-per-class keeps no discriminator here, so it is set to an empty string.
            entity.setDiscriminator("");

            applyEntityChange(entity, success, unsuccessful);
        }
        reportChanges(messages.getMessage("InheritanceTypeChangeProcessor.singleTableToTablePerClass"), success, unsuccessful);
    }

    public void convertJoinedToSingleTable(List<Entity> entitiesToChange, Entity rootEntity) {
        List<Entity> success = new ArrayList<>(entitiesToChange.size());
        List<Entity> unsuccessful = new ArrayList<>(entitiesToChange.size());
        for (Entity entity : entitiesToChange) {
            // Under single-table mapping the entities have no table or join columns of their own,
            // so all three are cleared.
            entity.setTable("");
            entity.setPrimaryKeyJoinColumnName("");
            entity.setPrimaryKeyReferencedColumnName("");

            applyEntityChange(entity, success, unsuccessful);
        }
        reportChanges(messages.getMessage("InheritanceTypeChangeProcessor.joinedToSingleTable"), success, unsuccessful);
    }

    public void convertJoinedToTablePerClass(List<Entity> entitiesToChange, Entity rootEntity) {
        List<Entity> success = new ArrayList<>(entitiesToChange.size());
        List<Entity> unsuccessful = new ArrayList<>(entitiesToChange.size());
        for (Entity entity : entitiesToChange) {
            // The existing table of each entity is kept, and only the join columns and the
            // discriminator are cleared.
            entity.setPrimaryKeyJoinColumnName("");
            entity.setPrimaryKeyReferencedColumnName("");
            entity.setDiscriminator("");

            applyEntityChange(entity, success, unsuccessful);
        }
        reportChanges(messages.getMessage("InheritanceTypeChangeProcessor.joinedToTablePerClass"), success, unsuccessful);
    }

    public void convertTablePerClassToSingleTable(List<Entity> entitiesToChange, Entity rootEntity) {
        List<Entity> success = new ArrayList<>(entitiesToChange.size());
        List<Entity> unsuccessful = new ArrayList<>(entitiesToChange.size());
        for (Entity entity : entitiesToChange) {
            // Only the table is cleared, and the discriminator is left as it is.
            entity.setTable("");
            applyEntityChange(entity, success, unsuccessful);
        }
        reportChanges(messages.getMessage("InheritanceTypeChangeProcessor.tablePerClassToSingleTable"), success, unsuccessful);
    }

    public void convertTablePerClassToJoined(List<Entity> entitiesToChange, Entity rootEntity) {
        List<Attribute> idAttributes = rootEntity.getAllAttributes().stream()
                .filter(Attribute::isId)
                .collect(Collectors.toList());
        if (idAttributes.size() != 1)
            return;
        String id = idAttributes.get(0).getColumn();

        List<Entity> success = new ArrayList<>(entitiesToChange.size());
        List<Entity> unsuccessful = new ArrayList<>(entitiesToChange.size());
        for (Entity entity : entitiesToChange) {
            // The existing tables are kept, and only the join columns are set to the root's id
            // column.
            entity.setPrimaryKeyJoinColumnName(id);
            entity.setPrimaryKeyReferencedColumnName(id);

            applyEntityChange(entity, success, unsuccessful);
        }
        reportChanges(messages.getMessage("InheritanceTypeChangeProcessor.tablePerClassToJoined"), success, unsuccessful);
    }

    /**
     * The event is posted and the entity counted as successful only after updateEntity returns. An
     * EntityUpdateException puts the entity in the failed list with no event posted. Any other
     * exception propagates and stops the remaining entities.
     */
    private void applyEntityChange(Entity entity, List success, List unsuccessful) {
        try {
            schemaProcessor.updateEntity(entity, false);
            EntityChangedEvent task = new EntityChangedEvent(entity, this, false);
            notifier.post(task);
            success.add(entity);
        } catch (EntityUpdateException ex) {
            unsuccessful.add(entity);
        }
    }

    /**
     * The success block comes first, then the error block, each followed by its list. With both
     * lists empty an empty notification is still shown.
     */
    private void reportChanges(String successfulMessage, List success, List unsuccessful) {
        StringBuilder messageBuilder = new StringBuilder("");

        if (!success.isEmpty()) {
            messageBuilder.append(successfulMessage);
            appendEntityList(success, messageBuilder);
        }
        if (!unsuccessful.isEmpty()) {
            messageBuilder.append(messages.getMessage("InheritanceTypeChangeProcessor.processingError"));
            appendEntityList(unsuccessful, messageBuilder);
        }

        app.showNotification(messageBuilder.toString());
    }

    /**
     * Two entities named Order and Item produce "<br> - Order<br> - Item<br>".
     */
    private void appendEntityList(List<Entity> entities, StringBuilder result) {
        result.append("<br>");
        for (Entity e : entities) {
            result.append(" - ");
            result.append(e.getName());
            result.append("<br>");
        }
    }

    /**
     * Suffixes accumulate on the previous candidate instead of replacing it: if ORDER is taken the
     * next try is ORDER_1, and if that is taken too the next is ORDER_1_2.
     */
    private String uniqueTableName(Entity entity, Project metaModel) {
        String table = EntityHelper.generateTableName(entity.getClassName(), metaModel);
        int sequenceNumber = 1;
        while (tableNameTaken(table, entity, metaModel)) {
            table = table + '_' + sequenceNumber++;
        }

        return table;
    }

    /**
     * Only the project's own getEntities are checked, and entities with no table are skipped. The
     * entity being renamed is excluded by identity, so its current table does not block itself.
     * Because the loop sets each entity's table before the next call, names given earlier in the
     * same batch count as taken when those entities are among getEntities.
     */
    private boolean tableNameTaken(String tableName, Entity ignoreEntity, Project metaModel) {
        return metaModel.getEntities().stream()
                .filter(entity -> !Strings.isNullOrEmpty(entity.getTable()))
                .anyMatch(entity -> entity.getTable().equalsIgnoreCase(tableName)
                        && entity != ignoreEntity);
    }
}
