/*
 * Supplies the table that lists every attribute of one mapping entity, one row per attribute. The
 * seven columns are column name, new or not, mapping kind, attribute name, SQL type, Java type and
 * value. Rows are ordered by the comparator given to the superclass: ID attributes first, then a
 * column named after the UUID generic type, then system attributes before others, then by name.
 * initDdlGenerator must run before rendering an SQL type that falls back to the DDL generator.
 * forceUpdate reloads rows from the entity, and getRowColor picks a colour for each row.
 */
package com.telsaria.studio.intellij.ui.modelgeneration.mappingeditor;

import com.google.common.collect.ImmutableList;
import com.telsaria.studio.backend.dbfirst.DbMappingHelper;
import com.telsaria.studio.backend.ed.IdTypeHelper;
import com.telsaria.studio.backend.ed.IdTypeHelper.IdType;
import com.telsaria.studio.backend.ed.ddl.DdlGenerator;
import com.telsaria.studio.backend.ed.ddl.DdlGeneratorFactory;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.MappingEntity;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.msg.DbFirstResourceBundle;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.intellij.ui.CubaColor;
import com.telsaria.studio.intellij.util.swing.CubaAbstractTableModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;

import java.awt.Color;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.ObjectUtils;
import org.jetbrains.annotations.NotNull;

public class EditMappingTableModel extends CubaAbstractTableModel<EntityAttribute> {

    private Project project;
    private MappingEntity mappingEntity;

    /**
     * Null until initDdlGenerator is called; only the SQL type column uses it.
     */
    private DdlGenerator ddlGenerator;

    public EditMappingTableModel(Project project, MappingEntity mappingEntity) {
        super(mappingEntity.getAllAttributes(),
                (e1, e2) -> {
                    // An ID attribute sorts before a non-ID one. Among non-IDs, a column named after
                    // the UUID generic type sorts before other columns.
                    if (e1.isId() && !e2.isId() || !e1.isId() && !e2.isId()
                            && IdType.UUID.getGenericType().equals(e1.getColumn()) && !IdType.UUID.getGenericType().equals(e2.getColumn())) {
                        // A comparator uses only the sign of its result, so -2/2 and -1/1 order
                        // rows the same way. For example, an ID attribute compared with a non-ID
                        // system attribute returns -2 here.
                        return -2;
                    } else if (e2.isId() && !e1.isId() || !e1.isId() && !e2.isId()
                            && IdType.UUID.getGenericType().equals(e2.getColumn()) && !IdType.UUID.getGenericType().equals(e1.getColumn())) {
                        return 2;
                    } else {
                        // Reached when the first stage ties, for example two non-ID columns both
                        // named differently from the UUID type. System attributes then come first,
                        // and names break the final tie. ObjectUtils.compare places a null name
                        // before a non-null one.
                        if (e1.isSystem() && !e2.isSystem()) {
                            return -1;
                        } else if (!e1.isSystem() && e2.isSystem()) {
                            return 1;
                        } else {
                            return ObjectUtils.compare(e1.getName(), e2.getName());
                        }
                    }
                });
        // createColumnMetaInfo binds mappingEntity::getColumnName, which needs a non-null
        // mappingEntity, so the fields are assigned before init().
        this.project = project;
        this.mappingEntity = mappingEntity;

        init();
    }

    public void initDdlGenerator(@NotNull RdbmsStore rdbmsStore) {
        // Picks the generator for the given store; calling it again replaces the earlier one.
        this.ddlGenerator = DdlGeneratorFactory.getInstance(project).getDdlGenerator(rdbmsStore);
    }

    @Override
    protected List<ColumnMetaInfo<EntityAttribute, ?>> createColumnMetaInfo() {
        // Only the column-name and attribute-name columns get a comparator; the other columns are
        // built without one.
        return ImmutableList.of(
                new ColumnMetaInfo<>(EntityResourceBundle.message("AttributePropertiesPanel.column"), mappingEntity::getColumnName,
                        String.class, String::compareTo),
                new ColumnMetaInfo<>(DbFirstResourceBundle.message("TableMappingEditor.isNew"),
                        attr -> DbMappingHelper.attributeIsNew(mappingEntity, attr) ? "yes" : "no", String.class),
                new ColumnMetaInfo<>(DbFirstResourceBundle.message("TableMappingEditor.mapTo"),
                        attr -> {
                            // An attribute with an "unmappedColumn" property reads "do not map"
                            // followed by that value on a new line. Otherwise it is labelled as a
                            // system or a business attribute.
                            String unmapped = (String) attr.getAdditionalProperties().get("unmappedColumn");
                            if (unmapped != null) {
                                return DbFirstResourceBundle.message("TableMappingEditor.doNotMap")
                                        + "\n" + unmapped;
                            } else if (attr.isSystem()) {
                                return DbFirstResourceBundle.message("TableMappingEditor.systemAttribute");
                            } else {
                                return DbFirstResourceBundle.message("TableMappingEditor.businessAttr");
                            }
                        }, String.class),
                new ColumnMetaInfo<>(DbFirstResourceBundle.message("TableMappingEditor.attrName"), EntityAttribute::getName,
                        String.class, String::compareTo),
                new ColumnMetaInfo<>(DbFirstResourceBundle.message("TableMappingEditor.sqlType"),attr -> {
                    // Left blank for an ID attribute when the entity's ID type is EMBEDDED, and
                    // for composite-key-type attributes. Otherwise the helper's SQL type is used.
                    // If that is empty, the column definition is used when set, and failing that
                    // the DDL generator's mapped type, which needs initDdlGenerator to have run.
                    if (!attr.isId() || IdTypeHelper.getIdType(mappingEntity) != IdType.EMBEDDED) {
                        if (!attr.isCompKeyType()) {
                            String sqlType = DbMappingHelper.getSqlType(mappingEntity, attr);
                            if (StringUtil.isEmpty(sqlType)) {
                                sqlType = StringUtil.isEmpty(attr.getColumnDefinition())
                                        ? ddlGenerator.getMappedType(mappingEntity, attr)
                                        : attr.getColumnDefinition();
                            }
                            return sqlType;
                        }
                    }
                    return "";
                }, String.class),
                new ColumnMetaInfo<>(DbFirstResourceBundle.message("TableMappingEditor.javaType"), attr -> Objects.toString(attr.getType()), String.class),
                new ColumnMetaInfo<>(DbFirstResourceBundle.message("TableMappingEditor.value"), attr -> DbMappingHelper.getColumnValue(mappingEntity, attr), String.class)
        );
    }

    @Override
    public void forceUpdate() {
        // Re-reads getAllAttributes, so attributes added to or removed from the entity since
        // construction show up.
        setData(mappingEntity.getAllAttributes());
    }

    @Override
    public @NotNull Color getRowColor(@NotNull EntityAttribute entityAttribute) {
        // Unmapped columns are red, which wins over yellow for new system attributes; all other
        // rows are black.
        if (entityAttribute.getAdditionalProperties().get("unmappedColumn") != null) {
            return CubaColor.RED;
        } else if (entityAttribute.isSystem() && DbMappingHelper.attributeIsNew(mappingEntity, entityAttribute)) {
            return CubaColor.YELLOW;
        } else {
            return CubaColor.BLACK;
        }
    }
}
