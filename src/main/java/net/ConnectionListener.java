/*
 * Two callbacks: onConnected once a socket is open, and onClosed after every address has failed.
 */
package net;

/**
 * Connection events of a NioSocketConnection: onConnected when the socket is up, onClosed when
 * connecting to every address failed.
 */
public interface ConnectionListener {
    void onConnected();

    void onClosed();
}
