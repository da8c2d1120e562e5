/*
 * Stand-in for a WiFi ELM327 adapter: the simulator on a TCP port of this machine (127.0.0.1).
 * Run: java -cp target/classes obdsim.TcpServer [port], 35000 by default.
 */
package obdsim;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class TcpServer {

    public static void main(String[] args) throws Exception {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 35000);
        System.out.println("ELM327 simulator on 127.0.0.1:" + port + ", vehicle " + System.getProperty("obdsim.vehicle", "stubs/vehicle.txt"));
        Thread.currentThread().join();
    }

    /** Listens on the port (0: any free one) and returns it */
    public static int start(int port) throws Exception {
        final ServerSocket server = new ServerSocket(port, 4, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket client = server.accept();
                    Thread serve = new Thread(() -> serve(client));
                    serve.setDaemon(true);
                    serve.start();
                } catch (Exception e) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
        return server.getLocalPort();
    }

    static void serve(Socket client) {
        try (Socket socket = client) {
            new SimLink().serve(socket.getInputStream(), socket.getOutputStream());
        } catch (Exception e) {
            // the client went away
        }
    }
}
