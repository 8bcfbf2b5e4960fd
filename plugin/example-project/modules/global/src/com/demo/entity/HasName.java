/*
 * Interface without members that a class can list among its implements.
 */
package com.demo.entity;

public interface HasName {
}
