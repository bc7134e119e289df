// Stand-in for the TCP relay that netty.TcpPoolClient talks to; it can't be had here.
// Listens on the address and port given to TcpServerConfig and prints every text it receives.
// Run: java stubs/Relay.java [address] [port]   (defaults: 127.0.0.1 8300)

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class Relay {
    public static void main(String[] args) throws Exception {
        String address = args.length > 0 ? args[0] : "127.0.0.1";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8300;
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName(address))) {
            System.out.println("relay listening on " + address + ":" + port);
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> read(socket)).start();
            }
        }
    }

    private static void read(Socket socket) {
        String peer = socket.getRemoteSocketAddress().toString();
        System.out.println("connected " + peer);
        try (socket; InputStream in = socket.getInputStream()) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                System.out.println("received from " + peer + ": " + new String(buffer, 0, n, StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            System.out.println("connection " + peer + " failed: " + e.getMessage());
        }
        System.out.println("closed " + peer);
    }
}
