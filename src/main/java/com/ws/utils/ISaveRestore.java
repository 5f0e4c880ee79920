/*
 * Lets an object write its state into, and read it from, a string-keyed map.
 */
package com.ws.utils;

import java.util.Map;

public interface ISaveRestore {
    Object restore(Map<String, Object> map);

    void save(Map<String, Object> map);
}
