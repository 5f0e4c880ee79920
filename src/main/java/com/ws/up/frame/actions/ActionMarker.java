/*
 * Empty package-private class with no members and no behaviour.
 */
package com.ws.up.frame.actions;

class ActionMarker {
}
