/*
 * Frames CallRequest objects over a blocking socket. The constructor connects and starts a daemon
 * reader thread that decodes each packet and passes it, with the client, to the CommandHandler
 * registered for its code. Any read or write failure closes the socket and tells the client, which
 * ignores the close of a link it no longer holds.
 */
package com.milatro;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import app.chat.protocol.CallRequest;
import app.chat.request.CommandHandler;

/**
 * The client's TCP link to the server. Each packet is the command's code (2 bytes), the body's
 * length (4 bytes) and the body as UTF-8 JSON. A reader thread hands each packet to the handler
 * registered for its code.
 */
public class MilatroConnection implements Runnable {
    private final MilatroClient client;
    private final Socket socket;
    private final DataOutputStream out;

    MilatroConnection(MilatroClient client, String host, int port) throws IOException {
        this.client = client;
        this.socket = new Socket(host, port);
        this.out = new DataOutputStream(socket.getOutputStream());
        // Started last, after socket and out are assigned, so run and send see both.
        Thread reader = new Thread(this, "milatro-reader");
        reader.setDaemon(true);
        reader.start();
    }

    public void send(CallRequest request) {
        byte[] body = request.toBytes();
        try {
            // Locks out so that the code, length and body of concurrent sends are written as one
            // unit. Example: code 5 with a 2-byte body writes 00 05, then 00 00 00 02, then the
            // two body bytes.
            synchronized (out) {
                out.writeShort(request.code);
                out.writeInt(body.length);
                out.write(body);
                out.flush();
            }
        } catch (IOException e) {
            close();
        }
    }

    @Override
    public void run() {
        try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
            while (true) {
                short code = in.readShort();
                byte[] body = new byte[in.readInt()];
                // readFully blocks until the whole body is in, so the next readShort starts on a
                // packet boundary; for that reason the body of an unknown code is still read.
                in.readFully(body);
                CommandHandler handler = CommandHandler.handlers.get(code);
                if (handler == null) {
                    continue;
                }
                try {
                    handler.handle(client, new CallRequest(code, new String(body, StandardCharsets.UTF_8)));
                } catch (RuntimeException e) {
                    // One faulty packet must not end the link.
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            // The end of the stream arrives as EOFException and lands here too.
            close();
        }
    }

    /**
     * Can run more than once, from a failed send and from the reader; a second socket close does
     * nothing.
     */
    void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        client.onConnectionClosed(this);
    }
}
