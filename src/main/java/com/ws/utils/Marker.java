/*
 * A running checksum: update feeds bytes, getValue reads the current value.
 */
package com.ws.utils;

interface Marker
{
    long getValue();

    void update(byte[] data, int offset, int length);
}
