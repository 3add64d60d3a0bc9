/*
 * Provides the local listeners and a SOCKS5 server on AGENT_SOCKS_PORT. listen binds on AGENT_IP
 * and runs an accept thread plus one thread per client. Handlers here, in HttpProxy and in
 * ProxyTask all end in relay, which copies bytes both ways between the client and the socket from
 * TrafficLib.getProxySocket. handleSocks does the no-auth handshake, reads one CONNECT request for
 * an IPv4 or domain target, and answers with a reply code before relaying.
 */
package com.fenberix.yunvaproxy.proxyserver.socks;

import com.fenberix.yunvaproxy.core.FenbeRixProxy;
import com.fenberix.yunvaproxy.utils.MLog;
import com.prinodor.dxtraffic.core.TrafficLib;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * 本地 SOCKS5 代理（无认证，CONNECT 域名或 IPv4 目标），经 TrafficLib.getProxySocket 走运营商代理
 */
public class SocksProxyServer {
    private static final String TAG = "SocksProxyServer";
    /** 连接目标的超时（毫秒） */
    public static final int CONNECT_TIMEOUT = 10 * 1000;

    /**
     * Shared by startSocksProxy and stopSocksProxy under the class lock; null when stopped.
     */
    private static ServerSocket mServerSocket;

    /** 每个客户端在自己的线程里处理 */
    public interface ClientHandler {
        /**
         * Runs on the client's own thread; an IOException is logged, and the socket is closed in a
         * finally block in every case.
         */
        void handle(Socket client) throws IOException;
    }

    public static synchronized void startSocksProxy() throws IOException {
        mServerSocket = listen(FenbeRixProxy.AGENT_SOCKS_PORT, new ClientHandler() {
            @Override
            public void handle(Socket client) throws IOException {
                handleSocks(client);
            }
        });
    }

    public static synchronized void stopSocksProxy() throws IOException {
        if (mServerSocket != null) {
            mServerSocket.close();
            mServerSocket = null;
        }
    }

    private static void handleSocks(Socket client) throws IOException {
        DataInputStream input = new DataInputStream(client.getInputStream());
        OutputStream output = client.getOutputStream();
        // 协商：只提供无认证
        if (input.readByte() != 5) {
            throw new IOException("not socks5");
        }
        // Reads the method count and discards the listed methods; the answer {5, 0} selects
        // no-auth whatever the client offered.
        input.readFully(new byte[input.readUnsignedByte()]);
        output.write(new byte[]{5, 0});
        // 请求：ver, cmd, rsv, atyp, 地址, 端口
        byte[] head = new byte[4];
        input.readFully(head);
        String host;
        if (head[3] == 1) {
            byte[] ip = new byte[4];
            input.readFully(ip);
            host = InetAddress.getByAddress(ip).getHostAddress();
        } else if (head[3] == 3) {
            byte[] domain = new byte[input.readUnsignedByte()];
            input.readFully(domain);
            host = new String(domain, "UTF-8");
        } else {
            reply(output, 8);// 地址类型不支持
            return;
        }
        // The port is two bytes in big-endian order, e.g. 0x1F 0x90 gives 8080.
        int port = input.readUnsignedShort();
        // The whole request is read before the command is checked, so an error reply is sent only
        // after a complete request; only CONNECT (1) goes on.
        if (head[1] != 1) {
            reply(output, 7);// 命令不支持
            return;
        }
        // Null means the route could not be opened, so the client gets code 5 and the connection
        // closes.
        Socket target = TrafficLib.getProxySocket(host, port, CONNECT_TIMEOUT);
        if (target == null) {
            reply(output, 5);// 连接被拒绝
            return;
        }
        reply(output, 0);
        relay(client, target);
    }

    private static void reply(OutputStream output, int rep) throws IOException {
        // Version 5, the code, a reserved 0, address type 1, then a zero IPv4 address and port: 10
        // bytes for every reply.
        output.write(new byte[]{5, (byte) rep, 0, 1, 0, 0, 0, 0, 0, 0});
        output.flush();
    }

    /**
     * 在 AGENT_IP 的端口上监听，接受循环与每个客户端各用一个线程，关闭返回的 ServerSocket 即停止
     */
    public static ServerSocket listen(int port, final ClientHandler handler) throws IOException {
        // A one-element array lets the overridden close reach the acceptor thread, which is
        // created only after the socket exists.
        final Thread[] acceptor = new Thread[1];
        final ServerSocket serverSocket = new ServerSocket() {
            @Override
            public void close() throws IOException {
                // super.close makes the blocked accept throw, which ends the loop, so the join
                // below returns.
                super.close();
                // 接受线程退出后端口才真正释放，之后可立即重新监听
                if (acceptor[0] != null) {
                    try {
                        acceptor[0].join();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        };
        // Set before bind so a port just released by a previous listener can be bound again right
        // away.
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(FenbeRixProxy.AGENT_IP, port));
        acceptor[0] = new Thread(TAG + "-" + port) {
            @Override
            public void run() {
                while (!serverSocket.isClosed()) {
                    try {
                        // Each accepted client gets its own thread, so a slow client never holds
                        // up accept.
                        final Socket client = serverSocket.accept();
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    handler.handle(client);
                                } catch (IOException e) {
                                    MLog.e(TAG, "代理连接失败-" + e);
                                } finally {
                                    close(client);
                                }
                            }
                        }.start();
                    } catch (IOException e) {
                        // After close, accept throws and the loop condition sees the socket
                        // closed; any other accept error just loops again.
                        MLog.i(TAG, "停止监听-" + e);
                    }
                }
            }
        };
        acceptor[0].start();
        return serverSocket;
    }

    /**
     * 双向转发直到目标关闭；客户端写完时只关闭目标的写方向，以便收完应答
     */
    public static void relay(final Socket client, final Socket target) {
        // The client-to-target copy runs on its own thread, while this thread copies
        // target-to-client and does the final closing.
        new Thread() {
            @Override
            public void run() {
                try {
                    copy(client.getInputStream(), target.getOutputStream());
                    target.shutdownOutput();
                } catch (IOException e) {
                    // On a write error the whole target socket closes, which also ends the copy on
                    // the calling thread.
                    close(target);
                }
            }
        }.start();
        try {
            copy(target.getInputStream(), client.getOutputStream());
        } catch (IOException e) {
            MLog.i(TAG, "转发结束-" + e);
        } finally {
            // Closing both here also ends the other thread's copy if it is still blocked reading
            // the client.
            close(target);
            close(client);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        // Flushing after each chunk keeps interactive traffic from waiting in a buffered stream.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            out.flush();
        }
    }

    /**
     * Close errors are ignored, since the connection is finished either way.
     */
    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
        }
    }
}
