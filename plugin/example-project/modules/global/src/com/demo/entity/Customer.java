/*
 * JPA entity stored in table DEMO_CUSTOMER under entity name demo_Customer. It extends
 * StandardEntity and adds one name attribute, mapped to column NAME, read and written through
 * plain accessors.
 */
package com.demo.entity;

import com.telsaria.cuba.core.entity.StandardEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

@Table(name = "DEMO_CUSTOMER")
@Entity(name = "demo_Customer")
public class Customer extends StandardEntity {
    private static final long serialVersionUID = -4028080130956567136L;

    @Column(name = "NAME")
    protected String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
