/*
 * Stand-in, not a real device: a program that plays one WiFi 16-relay board on this machine.
 * Start it with a port; it listens on 127.0.0.1 only, on that TCP port and that UDP port, and
 * answers the 16-relay protocol of Relay16Board until it is stopped. Over TCP commands are read
 * from the stream; over UDP one datagram is one command and its answer one datagram.
 */
package relaystub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class WifiRelayBoard {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        Relay16Board board = new Relay16Board();
        ServerSocket tcp = new ServerSocket();
        tcp.bind(new InetSocketAddress(loopback, port));
        DatagramSocket udp = new DatagramSocket(new InetSocketAddress(loopback, port));
        new Thread(() -> serveUdp(udp, board)).start();
        System.out.println("WiFi 16-relay board stand-in on 127.0.0.1:" + port + " (TCP and UDP)");
        while (true) {
            Socket client = tcp.accept();
            new Thread(() -> serveTcp(client, board)).start();
        }
    }

    private static void serveTcp(Socket client, Relay16Board board) {
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        byte[] buffer = new byte[64];
        try (Socket socket = client) {
            InputStream in = socket.getInputStream();
            int read;
            while ((read = in.read(buffer)) > 0) {
                socket.getOutputStream().write(board.receive(pending, buffer, read));
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private static void serveUdp(DatagramSocket udp, Relay16Board board) {
        byte[] buffer = new byte[64];
        while (true) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                byte[] answer = board.receive(new ByteArrayOutputStream(), buffer, packet.getLength());
                udp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            } catch (IOException e) {
                // one datagram lost; go on with the next
            }
        }
    }
}
