/*
 * Holds one host and port pair. Both fields stay mutable after construction.
 */
package net;

/**
 * One host and port a ConnectionAttempt tries.
 */
public class AddressEntry {
    public String host;
    public int port;

    public AddressEntry(String host, int port) {
        this.host = host;
        this.port = port;
    }
}
