/*
 * A subclass of ArrayList of String that declares no members of its own.
 */
package com.ws.utils.ble;

import java.util.ArrayList;

class Peripheral$1 extends ArrayList<String> {}
