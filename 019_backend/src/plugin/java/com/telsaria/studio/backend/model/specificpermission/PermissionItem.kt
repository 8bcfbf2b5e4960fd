/*
 * A single permission element, identified only by its id attribute.
 */
package com.telsaria.studio.backend.model.specificpermission

interface PermissionItem : IdOwner
