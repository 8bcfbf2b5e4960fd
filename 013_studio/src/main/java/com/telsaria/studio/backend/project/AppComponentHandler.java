/*
 * Callback contract receiving an app-component element with its images element, group id and
 * database properties.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.common.model.DbProperties;

import org.w3c.dom.Element;

public interface AppComponentHandler {

    void handle(Element appComponentElem, Element imagesElem, String groupId, DbProperties dbProps);

}
