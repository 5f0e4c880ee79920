/*
 * Empty package-private interface with no members.
 */
package com.ws.utils;

interface Marker
{
}
