/*
 * Enumerates five schema fields: id, time, app name, package name and memory.
 */
package com.htc.pitroad.boost.process;

public enum BoostSchemaField {
    SCHEMA_ID,
    SCHEMA_TIME,
    SCHEMA_APPNAME,
    SCHEMA_PKGNAME,
    SCHEMA_MEMORY;
}
