/*
 * Runs the HTTPS side as an HTTP CONNECT tunnel on AGENT_HTTPS_PORT. tunnel reads the head with
 * HttpProxy.readHead, splits host and port from the CONNECT target, and opens the carrier route
 * with TrafficLib.getProxySocket. It then answers 200 and relays raw bytes, so TLS passes through
 * unread. startHttpsProxy and closeHttpsProxy share the static server socket under the class lock.
 */
package com.fenberix.yunvaproxy.proxyserver.https;

import com.fenberix.yunvaproxy.core.FenbeRixProxy;
import com.fenberix.yunvaproxy.proxyserver.http.HttpProxy;
import com.fenberix.yunvaproxy.proxyserver.socks.SocksProxyServer;
import com.prinodor.dxtraffic.core.TrafficLib;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * 本地 HTTPS 代理：HTTP CONNECT 隧道，经 TrafficLib.getProxySocket 连到目标
 */
public class ProxyTask {

    /**
     * Null while not listening, so closeHttpsProxy does nothing when nothing was started.
     */
    private static ServerSocket mServerSocket;

    public static synchronized void startHttpsProxy() throws IOException {
        mServerSocket = SocksProxyServer.listen(FenbeRixProxy.AGENT_HTTPS_PORT, new SocksProxyServer.ClientHandler() {
            @Override
            public void handle(Socket client) throws IOException {
                tunnel(client);
            }
        });
    }

    public static synchronized void closeHttpsProxy() throws IOException {
        if (mServerSocket != null) {
            mServerSocket.close();
            mServerSocket = null;
        }
    }

    private static void tunnel(Socket client) throws IOException {
        // 请求行：CONNECT host:port 版本
        String[] request = HttpProxy.readHead(client.getInputStream()).get(0).split(" ");
        OutputStream output = client.getOutputStream();
        if (!"CONNECT".equalsIgnoreCase(request[0])) {
            HttpProxy.respond(output, "405 Method Not Allowed");
            return;
        }
        // lastIndexOf splits at the final colon, e.g. example.com:443 gives host example.com and
        // port 443.
        int colon = request[1].lastIndexOf(':');
        String host = request[1].substring(0, colon);
        int port = Integer.parseInt(request[1].substring(colon + 1));
        Socket target = TrafficLib.getProxySocket(host, port, SocksProxyServer.CONNECT_TIMEOUT);
        if (target == null) {
            HttpProxy.respond(output, "502 Bad Gateway");
            return;
        }
        // The 200 goes out only after the route is open, so the client starts its TLS handshake
        // over a working tunnel.
        output.write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes("UTF-8"));
        output.flush();
        SocksProxyServer.relay(client, target);
    }
}
