/*
 * Kinds of change an update event can report; TasksDatastore treats REMOVE as a deletion and every
 * other value as an insert or replace.
 */
package com.evnerel.nuftechforms.model;

public enum UpdateOperation {

    ADD, REMOVE, CHANGE, MOVE

}
