/*
 * Contract for client and server bridges: queue strings out, poll strings in, and query or end the
 * connection.
 */
package com.garnelix.harmony.util.bridge;

public interface IBridge
{

    public abstract void sendDataString(String i_data);

    public abstract String receiveDataString();

    public abstract void disconnect();

    public abstract boolean isConnected();

    public abstract boolean isReconnectable();
}
