/*
 * Declares no members; SystemServiceProxy.getInterfaceList returns the list as a raw byte array
 * instead.
 */
package com.garnelix.harmony.cappuccino.services.system;

public class InterfaceList {
}
