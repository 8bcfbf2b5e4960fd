/*
 * Category element that has an id and holds permissions and nested categories.
 */
package com.telsaria.studio.backend.model.specificpermission

interface CategoryItem : IdOwner, PermissionOwner
