/*
 * Declares an empty package-private LinkedList of Object with no members.
 */
package com.ws.utils;

import java.util.LinkedList;

class JsonUtil$2 extends LinkedList<Object> {
}
