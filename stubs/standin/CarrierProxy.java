package standin;

import com.fenberix.yunvaproxy.proxyserver.http.HttpProxy;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the carrier's proxy at PROXY_ADDRESS:PROXY_PORT (the real one can't be had here),
 * speaking what SecondLib and TrafficLib send, on one 127.0.0.1 port: SOCKS5 with method 0x81
 * (account "orderId|package", token md5(orderId|orderKey|target) checked against the keys the
 * back-end stand-in issued), its 19-byte status reply, then CONNECT; and plain HTTP proxy
 * requests carrying X-Meteorq. Both relay to the real target; a bad token gets a refusal.
 */
public class CarrierProxy {
    private final BackendServer backend;
    private final ServerSocket server;
    /** "host:port" of each target reached with a valid token. */
    public final List<String> accepted = new CopyOnWriteArrayList<>();

    CarrierProxy(BackendServer backend) throws IOException {
        this.backend = backend;
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    new Thread(() -> {
                        try (client) {
                            serve(client);
                        } catch (IOException ignored) {
                        }
                    }).start();
                } catch (IOException ignored) {
                }
            }
        }).start();
    }

    public int port() {
        return server.getLocalPort();
    }

    void close() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }

    private void serve(Socket client) throws IOException {
        PushbackInputStream in = new PushbackInputStream(client.getInputStream());
        int first = in.read();
        in.unread(first);
        if (first == 5) {
            socks(new DataInputStream(in), client);
        } else {
            http(in, client);
        }
    }

    private void socks(DataInputStream in, Socket client) throws IOException {
        OutputStream out = client.getOutputStream();
        in.readByte();
        byte[] methods = new byte[in.readUnsignedByte()];
        in.readFully(methods);
        if (new String(methods, StandardCharsets.ISO_8859_1).indexOf(0x81) < 0) {
            out.write(new byte[]{5, (byte) 0xFF});
            return;
        }
        out.write(new byte[]{5, (byte) 0x81});
        in.readByte();
        String account = readString(in);
        String token = readString(in);
        BackendServer.Order order = backend.orderOfAccount(account);
        int status = backend.authStatus(order);
        // ver, status, order status, balance, used today (4 bytes each), activity balance (8 bytes), low byte first
        byte[] reply = new byte[19];
        reply[0] = 1;
        reply[1] = (byte) status;
        if (order != null) {
            reply[2] = (byte) order.state;
            putLittleEndian(reply, 3, 4, BackendServer.TOTAL_KB - order.usedKb());
            putLittleEndian(reply, 7, 4, order.usedKb());
            putLittleEndian(reply, 11, 8, BackendServer.TOTAL_KB);
        }
        out.write(reply);
        if (status != 0 && status != -8) {
            return;
        }
        byte[] head = new byte[4];
        in.readFully(head);
        String host;
        if (head[3] == 1) {
            byte[] ip = new byte[4];
            in.readFully(ip);
            host = InetAddress.getByAddress(ip).getHostAddress();
        } else {
            host = readString(in);
        }
        int port = in.readUnsignedShort();
        if (!backend.tokenValid(order, token, host)) {
            out.write(new byte[]{5, 2, 0, 1, 0, 0, 0, 0, 0, 0});// not allowed
            return;
        }
        Socket target = connect(host, port);
        out.write(new byte[]{5, (byte) (target == null ? 5 : 0), 0, 1, 127, 0, 0, 1, (byte) (port >> 8), (byte) port});
        if (target != null) {
            relay(client, target, order);
        }
    }

    private void http(InputStream in, Socket client) throws IOException {
        List<String> head = HttpProxy.readHead(in);
        String[] request = head.get(0).split(" ");
        URL url = new URL(request[1]);
        StringBuilder forward = new StringBuilder(request[0] + " " + url.getFile() + " " + request[2] + "\r\n");
        String[] meteorq = {};
        for (String line : head.subList(1, head.size())) {
            String name = line.substring(0, line.indexOf(':')).trim();
            if (name.equalsIgnoreCase("X-Meteorq")) {
                meteorq = line.substring(line.indexOf(':') + 1).trim().split("\\|");
            } else if (!name.equalsIgnoreCase("Connection") && !name.equalsIgnoreCase("Proxy-Connection")) {
                forward.append(line).append("\r\n");
            }
        }
        BackendServer.Order order = meteorq.length == 4 ? backend.orderOfAccount(meteorq[1] + "|" + meteorq[2]) : null;
        int status = backend.authStatus(order);
        int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
        Socket target = null;
        if ((status == 0 || status == -8) && backend.tokenValid(order, meteorq[3], url.getHost())) {
            target = connect(url.getHost(), port);
        }
        if (target == null) {
            HttpProxy.respond(client.getOutputStream(), status == 0 || status == -8 ? "502 Bad Gateway" : "407 Proxy Authentication Required");
            return;
        }
        target.getOutputStream().write((forward + "Connection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        relay(client, target, order);
    }

    private Socket connect(String host, int port) {
        try {
            Socket target = new Socket(host, port);
            accepted.add(host + ":" + port);
            return target;
        } catch (IOException e) {
            return null;
        }
    }

    /** Both ways until the target closes; the bytes it sends count against the order. */
    private static void relay(Socket client, Socket target, BackendServer.Order order) throws IOException {
        new Thread(() -> {
            try {
                client.getInputStream().transferTo(target.getOutputStream());
                target.shutdownOutput();
            } catch (IOException ignored) {
            }
        }).start();
        try (target) {
            InputStream in = target.getInputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; order.usedBytes.addAndGet(n)) {
                client.getOutputStream().write(buffer, 0, n);
            }
        }
    }

    private static String readString(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readUnsignedByte()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static void putLittleEndian(byte[] bytes, int start, int length, long value) {
        for (int i = 0; i < length; i++) {
            bytes[start + i] = (byte) (value >> (8 * i));
        }
    }
}
