/*
 * Runs a plain HTTP forward proxy. SocksProxyServer.listen hands each client to forward, which
 * reads the header block and opens a socket to the request's host through
 * TrafficLib.getProxySocket. It rewrites the request line to a path, drops Connection and
 * Proxy-Connection headers, adds Connection: close and then relays bytes both ways. readHead and
 * respond are also used by the CONNECT handler in ProxyTask.
 */
package com.fenberix.yunvaproxy.proxyserver.http;

import com.fenberix.yunvaproxy.proxyserver.socks.SocksProxyServer;
import com.prinodor.dxtraffic.core.TrafficLib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 本地 HTTP 代理：读取带绝对地址的请求，经 TrafficLib.getProxySocket 发给目标并转回应答
 */
public class HttpProxy {

    /**
     * Closing it through stop ends the accept loop, and the overridden close joins the accept
     * thread so the port is free afterwards.
     */
    private ServerSocket mServerSocket;

    public HttpProxy(int port) throws IOException {
        mServerSocket = SocksProxyServer.listen(port, new SocksProxyServer.ClientHandler() {
            @Override
            public void handle(Socket client) throws IOException {
                forward(client);
            }
        });
    }

    public void stop() throws IOException {
        mServerSocket.close();
    }

    private static void forward(Socket client) throws IOException {
        List<String> head = readHead(client.getInputStream());
        // 请求行：方法 绝对地址 版本
        String[] request = head.get(0).split(" ");
        // An absolute URL is expected; a relative target makes new URL throw
        // MalformedURLException, which the client thread logs before closing the socket.
        URL url = new URL(request[1]);
        int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
        Socket target = TrafficLib.getProxySocket(url.getHost(), port, SocksProxyServer.CONNECT_TIMEOUT);
        // Null means no route to the target, so the client gets a 502 and nothing is sent
        // upstream.
        if (target == null) {
            respond(client.getOutputStream(), "502 Bad Gateway");
            return;
        }
        // getFile keeps both path and query, e.g. /a?b=1; an empty one becomes / so the rewritten
        // request line stays valid.
        String path = url.getFile().isEmpty() ? "/" : url.getFile();
        StringBuilder out = new StringBuilder(request[0] + " " + path + " " + request[2] + "\r\n");
        for (String line : head.subList(1, head.size())) {
            String name = line.toLowerCase();
            if (!name.startsWith("connection:") && !name.startsWith("proxy-connection:")) {
                out.append(line).append("\r\n");
            }
        }
        // Forcing close makes the target end its response by closing, which is what lets relay
        // finish.
        out.append("Connection: close\r\n\r\n");
        target.getOutputStream().write(out.toString().getBytes("UTF-8"));
        // Any body bytes the client already sent stay unread in its stream, because readHead stops
        // at the blank line; relay copies them after the rewritten head.
        SocksProxyServer.relay(client, target);
    }

    /**
     * 逐字节读到空行为止（之后的字节留在流里转发），返回请求行与各头部行
     */
    public static List<String> readHead(InputStream input) throws IOException {
        List<String> lines = new ArrayList<>();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = input.read()) != -1) {
            if (b == '\n') {
                // trim strips the \r of a CRLF ending, so a line holding only \r counts as the
                // blank line that ends the head.
                String text = line.toString("UTF-8").trim();
                if (text.isEmpty()) {
                    return lines;
                }
                lines.add(text);
                line.reset();
            } else {
                line.write(b);
            }
        }
        // Reaching end of stream before a blank line means the head was cut off.
        throw new IOException("请求头不完整");
    }

    public static void respond(OutputStream output, String status) throws IOException {
        // Content-Length 0 with Connection: close gives a complete reply with no body that the
        // client can read before the socket closes.
        output.write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
        output.flush();
    }
}
