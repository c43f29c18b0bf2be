/*
 * Plain pair of a category's display name and its id, both held as strings.
 */
package com.yc.copywriting.entity;

public class TypeEntity {
    public String name;
    public String id;

    public TypeEntity(String name, String id) {
        this.name = name;
        this.id = id;
    }
}
