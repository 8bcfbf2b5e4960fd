/*
 * Builds a project model for the DDL tests. The constructor sets up the project and its base
 * projects group before any entity is made, because entity() reads the project's global module and
 * adds each new entity to the project's entity list. attr() gives every attribute a name, column,
 * datatype, DATATYPE mapping and the persistent flag. The reference attribute then overrides its
 * type and mapping. The fields are package-visible, so tests can add attributes to these same
 * entities and see them in later generator calls.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.telsaria.studio.common.model.Datatypes.BasicDatatype;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;

import java.nio.file.Path;
import java.util.List;

/**
 * A new project (global and core modules, HSQL main database) holding two entities as the entity
 * designer fills them in: Customer (ID, NAME varchar(50) not null) and Order (ID, AMOUNT
 * decimal(19, 2), CUSTOMER_ID many-to-one to Customer, cascade on delete).
 */
class DdlTestModel {

    final Project project;
    final Entity customer;
    final Entity order;

    DdlTestModel(Path dir) {
        project = new Project(dir.toString(), "demo", "demo", DbType.HSQL, List.of("global", "core"), null);
        project.setBaseProjectsGroup(new BaseProjectsGroup("platform", "7.2.0", "7.2.0", List.of(), List.of(), dir));

        customer = entity("Customer", "DEMO_CUSTOMER");
        EntityAttribute name = attr("name", "NAME", BasicDatatype.String);
        name.setLength("50");
        name.setMandatory(true);
        customer.getAttributes().add(name);

        order = entity("Order", "DEMO_ORDER");
        EntityAttribute amount = attr("amount", "AMOUNT", BasicDatatype.BigDecimal);
        amount.setPrecision(19);
        amount.setScale(2);
        order.getAttributes().add(amount);
        // Created with a null datatype, then given the Customer entity itself as its type, with
        // the mapping switched from DATATYPE to ASSOCIATION.
        EntityAttribute orderCustomer = attr("customer", "CUSTOMER_ID", null);
        orderCustomer.setType(customer);
        orderCustomer.setMappingType(EntityAttribute.MappingType.ASSOCIATION);
        orderCustomer.setCardinality(EntityAttribute.Cardinality.MANY_TO_ONE);
        orderCustomer.setOnDeleteInverse(EntityAttribute.DeletePolicy.CASCADE);
        order.getAttributes().add(orderCustomer);
    }

    /**
     * Static, so tests can build extra attributes without a model instance. Length, precision,
     * scale and mandatory stay unset for the caller to fill.
     */
    static EntityAttribute attr(String name, String column, BasicDatatype type) {
        EntityAttribute a = new EntityAttribute();
        a.setName(name);
        a.setColumn(column);
        a.setType(type);
        a.setMappingType(EntityAttribute.MappingType.DATATYPE);
        a.setPersistent(true);
        return a;
    }

    /**
     * Each entity gets a UUID ID attribute first, so ID sits at index 0 of the attributes and
     * later ones follow it. The name is the class name with a prefix; for example, Customer gives
     * demo_Customer.
     */
    Entity entity(String className, String table) {
        Entity entity = new Entity();
        entity.setClassName(className);
        entity.setName("demo_" + className);
        entity.setPackageName("com.demo.entity");
        entity.setTable(table);
        entity.setPersistentEntity(true);
        entity.setModule(project.getModule(Module.Global.class));
        EntityAttribute id = attr("id", "ID", BasicDatatype.UUID);
        id.setId(true);
        entity.getAttributes().add(id);
        // Registering the entity in the project is what lets project-wide generation, such as the
        // init DDL, include its table.
        project.getEntities().add(entity);
        return entity;
    }
}
