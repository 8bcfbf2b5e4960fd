package com.telsaria.studio.ui.datamodel;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.data.DbMetadataService;
import com.telsaria.studio.backend.data.EntityPersister;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.EntityChangeTracker;
import com.telsaria.studio.common.exceptions.XmlParseException;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.EntityModel;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Bulk updates all entities in specified list that affected by changing inheritance type of parent entity.
 */
public class InheritanceChangeProcessor {
    private App app;
    private Messages messages;
    private EventEngine persistence;
    private Project metadata;
    private EntityPersister dbUpdater;

    public InheritanceChangeProcessor(App app, Messages messages,
                                      EventEngine persistence,
                                      Project metadata,
                                      EntityPersister dbUpdater) {
        this.app = app;
        this.messages = messages;
        this.persistence = persistence;
        this.metadata = metadata;
        this.dbUpdater = dbUpdater;
    }

    /**
     * Updates all provided entities to set joined inheritance settings.
     * Checks that parent entity contains a single primary key to set primary key join on column and references column.
     *
     * @param entityModels provided entities
     * @param parentEntity parent of provided entities
     */
    public void convertSingleTableToJoined(List<EntityModel> entityModels, EntityModel parentEntity) {
        List<Attribute> primaryKeys = parentEntity.getAllAttributes().stream()
                .filter(Attribute::isId)
                .collect(Collectors.toList());
        // With zero or several id attributes on the parent, nothing is changed, saved or reported.
        if (primaryKeys.size() == 1) {
            String columnName = primaryKeys.get(0).getColumn();

            List<EntityModel> saved = new ArrayList<>(entityModels.size());
            List<EntityModel> failed = new ArrayList<>(entityModels.size());
            for (EntityModel entityModel : entityModels) {
                // Each child gets a fresh table name before its own table is set. Children earlier
                // in the loop already hold their new names, so later siblings avoid those names.
                String entityTable = uniqueTableName(entityModel, metadata);
                entityModel.setTable(entityTable);
                // Both the join column and the referenced column take the parent's single id
                // column name.
                entityModel.setPrimaryKeyJoinColumnName(columnName);
                entityModel.setPrimaryKeyReferencedColumnName(columnName);

                processEntity(entityModel, saved, failed);
            }
            reportInheritanceChange(messages.getMessage("InheritanceTypeChangeProcessor.singleTableToJoined"), saved, failed);
        }
    }

    /**
     * Updates all provided entities to set table per class inheritance settings.
     *
     * @param entityModels provided entities
     * @param parentEntity parent of provided entities
     */
    public void convertSingleTableToTablePerClass(List<EntityModel> entityModels, EntityModel parentEntity) {
        List<EntityModel> saved = new ArrayList<>(entityModels.size());
        List<EntityModel> failed = new ArrayList<>(entityModels.size());
        for (EntityModel entityModel : entityModels) {
            String entityTable = uniqueTableName(entityModel, metadata);

            entityModel.setTable(entityTable);
            // The empty string clears the discriminator; join column settings are left as they
            // are.
            entityModel.setDiscriminator("");

            processEntity(entityModel, saved, failed);
        }
        reportInheritanceChange(messages.getMessage("InheritanceTypeChangeProcessor.singleTableToTablePerClass"), saved, failed);
    }

    /**
     * Updates all provided entities to set single table inheritance settings.
     *
     * @param entityModels provided entities
     * @param parentEntity parent of provided entities
     */
    public void convertJoinedToSingleTable(List<EntityModel> entityModels, EntityModel parentEntity) {
        List<EntityModel> saved = new ArrayList<>(entityModels.size());
        List<EntityModel> failed = new ArrayList<>(entityModels.size());
        for (EntityModel entityModel : entityModels) {
            // The child's own table and both join column names are cleared; the discriminator is
            // left unchanged.
            entityModel.setTable("");
            entityModel.setPrimaryKeyJoinColumnName("");
            entityModel.setPrimaryKeyReferencedColumnName("");

            processEntity(entityModel, saved, failed);
        }
        reportInheritanceChange(messages.getMessage("InheritanceTypeChangeProcessor.joinedToSingleTable"), saved, failed);
    }

    /**
     * Updates all provided entities to set table per class inheritance settings.
     *
     * @param entityModels provided entities
     * @param parentEntity parent of provided entities
     */
    public void convertJoinedToTablePerClass(List<EntityModel> entityModels, EntityModel parentEntity) {
        List<EntityModel> saved = new ArrayList<>(entityModels.size());
        List<EntityModel> failed = new ArrayList<>(entityModels.size());
        for (EntityModel entityModel : entityModels) {
            entityModel.setPrimaryKeyJoinColumnName("");
            entityModel.setPrimaryKeyReferencedColumnName("");
            entityModel.setDiscriminator("");

            processEntity(entityModel, saved, failed);
        }
        reportInheritanceChange(messages.getMessage("InheritanceTypeChangeProcessor.joinedToTablePerClass"), saved, failed);
    }

    /**
     * Updates all provided entities to set single table inheritance settings.
     *
     * @param entityModels provided entities
     * @param parentEntity parent of provided entities
     */
    public void convertTablePerClassToSingleTable(List<EntityModel> entityModels, EntityModel parentEntity) {
        List<EntityModel> saved = new ArrayList<>(entityModels.size());
        List<EntityModel> failed = new ArrayList<>(entityModels.size());
        for (EntityModel entityModel : entityModels) {
            // Only the table is cleared; discriminator and join columns are not touched.
            entityModel.setTable("");

            processEntity(entityModel, saved, failed);
        }
        reportInheritanceChange(messages.getMessage("InheritanceTypeChangeProcessor.tablePerClassToSingleTable"), saved, failed);
    }

    /**
     * Updates all provided entities to set joined inheritance settings.
     * Checks that parent entity contains a single primary key to set primary key join on column and references column.
     *
     * @param entityModels provided entities
     * @param parentEntity parent of provided entities
     */
    public void convertTablePerClassToJoined(List<EntityModel> entityModels, EntityModel parentEntity) {
        List<Attribute> primaryKeys = parentEntity.getAllAttributes().stream()
                .filter(Attribute::isId)
                .collect(Collectors.toList());
        // Same single-id rule as convertSingleTableToJoined. Here the child keeps its current
        // table, and only the join columns are set.
        if (primaryKeys.size() == 1) {
            String columnName = primaryKeys.get(0).getColumn();

            List<EntityModel> saved = new ArrayList<>(entityModels.size());
            List<EntityModel> failed = new ArrayList<>(entityModels.size());
            for (EntityModel entityModel : entityModels) {
                entityModel.setPrimaryKeyJoinColumnName(columnName);
                entityModel.setPrimaryKeyReferencedColumnName(columnName);

                processEntity(entityModel, saved, failed);
            }
            reportInheritanceChange(messages.getMessage("InheritanceTypeChangeProcessor.tablePerClassToJoined"), saved, failed);
        }
    }

    /**
     * The model is already changed before the save. Only XmlParseException is caught: that entity
     * is marked failed, keeps its in-memory changes, and the loop goes on. Any other exception
     * escapes and skips the remaining entities and the report, while earlier ones stay saved.
     */
    private void processEntity(EntityModel entityModel, List<EntityModel> saved, List<EntityModel> failed) {
        try {
            dbUpdater.save(entityModel, false);

            // publish change of the entity
            EntityChangeTracker entityChangeTracker = new EntityChangeTracker(entityModel, this, false);
            persistence.post(entityChangeTracker);

            saved.add(entityModel);
        } catch (XmlParseException e) {
            failed.add(entityModel);
        }
    }

    /**
     * The header appears only if something was saved, and the error part only if something failed.
     * With an empty entity list the notification text is empty.
     */
    private void reportInheritanceChange(String reportHeader, List<EntityModel> saved, List<EntityModel> failed) {
        StringBuilder message = new StringBuilder("");
        if (!saved.isEmpty()) {
            message.append(reportHeader);
            appendEntityNames(saved, message);
        }
        if (!failed.isEmpty()) {
            message.append(messages.getMessage("InheritanceTypeChangeProcessor.processingError"));
            appendEntityNames(failed, message);
        }
        app.showTrayNotification(message.toString());
    }

    /**
     * The text is HTML. For entities A and B it appends "<br> - A<br> - B<br>".
     */
    private void appendEntityNames(List<EntityModel> entities, StringBuilder sb) {
        sb.append("<br>");
        for (EntityModel entityModel : entities) {
            sb.append(" - ").append(entityModel.getName()).append("<br>");
        }
    }

    /**
     * Suffixes accumulate rather than replace. For a base name T the tries are T, then T_1, then
     * T_1_2, then T_1_2_3, until no other entity holds the name.
     */
    private String uniqueTableName(EntityModel entity, Project metadata) {
        String entityTable = DbMetadataService.getDefaultTableName(
                entity.getClassName(), metadata);
        int counter = 1;
        while (tableNameTaken(entityTable, entity, metadata)) {
            entityTable += "_" + counter++;
        }
        return entityTable;
    }

    /**
     * The comparison ignores case. Entities with a null or empty table never clash, and the entity
     * itself is excluded by reference, so its own current table does not count as taken.
     */
    private boolean tableNameTaken(String tableName, EntityModel currentEntityModel, Project metadata) {
        return metadata.getEntities().stream()
                .filter(em -> !Strings.isNullOrEmpty(em.getTable()))
                .anyMatch(em -> em.getTable().equalsIgnoreCase(tableName) &&
                        em != currentEntityModel);
    }
}
