package cn.belrarel.mq.jssprocessor.testapp;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** What reaches the test's own peers: an HTTP server on 127.0.0.1:80 and the relay's socket. */
public abstract class Capture implements AutoCloseable {
    /**
     * Shared by both subclasses; a LinkedBlockingQueue, so server threads can add while the test
     * thread waits in poll.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    /** The next text received, or null after the given milliseconds. */
    public String next(long millis) throws InterruptedException {
        return received.poll(millis, TimeUnit.MILLISECONDS);
    }

    /** Keeps "URI BODY" of each request and answers as UMeng does on success. */
    public static class Http extends Capture {
        private final HttpServer server;

        public Http() throws IOException {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            // Registered at "/", so a request to any path on the port is captured, not only the
            // gateway path.
            server.createContext("/", exchange -> {
                super.received.add(exchange.getRequestURI() + " "
                        + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                byte[] reply = "{\"ret\":\"SUCCESS\"}".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, reply.length);
                exchange.getResponseBody().write(reply);
                exchange.close();
            });
            server.start();
        }

        @Override
        public void close() {
            // A delay of zero stops at once, without waiting for exchanges still in progress.
            server.stop(0);
        }
    }

    /** Keeps each chunk of text read from any connection. */
    public static class Relay extends Capture {
        private final ServerSocket server;
        private final List<Socket> sockets = new CopyOnWriteArrayList<>();

        public Relay(int port) throws IOException {
            server = new ServerSocket(port);
            new Thread(() -> {
                // Closing the server socket makes accept throw, which returns from this loop and
                // ends its thread.
                while (!server.isClosed()) {
                    try {
                        Socket socket = server.accept();
                        sockets.add(socket);
                        new Thread(() -> read(socket)).start();
                    } catch (IOException closed) {
                        return;
                    }
                }
            }).start();
        }

        private void read(Socket socket) {
            byte[] buffer = new byte[8192];
            try (InputStream in = socket.getInputStream()) {
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Each read call gives one queue item, so one message may arrive as several
                    // items, or share an item with the next message.
                    super.received.add(new String(buffer, 0, n, StandardCharsets.UTF_8));
                }
            } catch (IOException closed) {
                // the test is over
            }
        }

        @Override
        public void close() throws IOException {
            server.close();
            for (Socket socket : sockets) {
                socket.close();
            }
        }
    }
}
