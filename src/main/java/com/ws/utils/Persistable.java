/*
 * Marks a type whose objects are kept in storage (database rows or saved settings).
 */
package com.ws.utils;

public interface Persistable {
}
