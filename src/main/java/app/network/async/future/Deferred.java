package app.network.async.future;

import java.util.concurrent.CompletableFuture;

import app.transport.async.http.socket.SignalingConnection;

/**
 * Completed with the room link's connection, or with the exception that kept it from opening.
 */
public class Deferred extends CompletableFuture<SignalingConnection> {
}
