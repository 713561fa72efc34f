package com.pelmerio.mdm.network;

/**
 * Checked exception that adds no fields or message of its own.
 */
public class SocketConnector$ConnectionFailedException extends Exception {
}
