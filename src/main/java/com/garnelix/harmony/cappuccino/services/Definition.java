/*
 * Holds the UDP packet type codes and the default TCP and UDP timeouts.
 */
package com.garnelix.harmony.cappuccino.services;

public class Definition {

    public static final int UDP_PACKET_TYPE_NORMAL = 1;
    public static final int UDP_PACKET_TYPE_START_TCP_REQUEST = 2;
    public static final int UDP_PACKET_TYPE_START_TCP_RESPONSE = 3;
    
    /**
     * Values are in milliseconds, matching the seconds noted beside them.
     */
    public static final int DEFAULT_TCP_TIMEOUT = 30000; /* 30 sec */
    public static final int DEFAULT_UDP_TIMEOUT = 10000; /* 10 sec */
    public static final int DEFAULT_TCP_CLOSE_TIMEOUT = 60000; /* 60 sec */
    
    
    
}
