/*
 * Starts the server through main on a free port with EchoServlet and then speaks raw HTTP over
 * sockets, reading each response by its Content-Length. The tests check status lines, headers,
 * cookies, body echo, form parsing, error pages and connection reuse. The startup method must run
 * before any test, since every test connects to the port it stores.
 */
package net.cyrifen.http.netty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the server as {@code main} starts it, with the example servlet, and talks HTTP to it over a socket.
 */
public class NettyHttpServerTest {

    private static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        // Binding to port 0 picks a free port, which is released right away so the server can bind
        // it.
        ServerSocket free = new ServerSocket(0);
        port = free.getLocalPort();
        free.close();
        Thread server = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // main blocks while the server runs, so it gets its own thread.
                    NettyHttpServer.main(new String[]{String.valueOf(port), EchoServlet.class.getName()});
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        // As a daemon, the server thread does not keep the JVM alive after the tests finish.
        server.setDaemon(true);
        server.start();
        // Polls until a connection succeeds, every 100 ms, and rethrows the failure on the 101st
        // try, after about ten seconds.
        for (int i = 0; ; i++) {
            try {
                new Socket("127.0.0.1", port).close();
                return;
            } catch (IOException e) {
                if (i == 100) throw e;
                Thread.sleep(100);
            }
        }
    }

    /** Sends one request and reads one response, headers and the Content-Length bytes of its body. */
    private static String exchange(Socket socket, String request) throws IOException {
        socket.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        // Reads one byte at a time until the blank line that ends the head, so no body byte is
        // read early.
        while (!head.toString("UTF-8").endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b < 0) throw new IOException("closed in the head: " + head);
            head.write(b);
        }
        String headers = head.toString("UTF-8");
        // The regex keeps only the digits of the Content-Length header; if the header is missing,
        // the whole head is left and parseInt throws.
        int length = Integer.parseInt(headers.replaceAll("(?s).*\r\nContent-Length: (\\d+)\r\n.*", "$1"));
        byte[] body = new byte[length];
        // read may return fewer bytes than asked, so the loop runs until the declared length has
        // been filled.
        for (int read = 0; read < length; ) {
            int n = in.read(body, read, length - read);
            if (n < 0) throw new IOException("closed in the body");
            read += n;
        }
        return headers + new String(body, StandardCharsets.UTF_8);
    }

    private static String exchange(String request) throws IOException {
        Socket socket = new Socket("127.0.0.1", port);
        try {
            return exchange(socket, request);
        } finally {
            socket.close();
        }
    }

    @Test
    public void getReachesServletAndItsAnswerComesBack() throws IOException {
        // The query repeats a, so the echo lists its values in order, and the Cookie header holds
        // two cookies.
        String response = exchange("GET /echo?a=1&a=2&b=x HTTP/1.1\r\nHost: localhost\r\nX-Test: hello\r\n"
                + "Cookie: k=v; z=9\r\n\r\n");
        assertTrue(response, response.startsWith("HTTP/1.1 202 Accepted\r\n"));
        assertTrue(response, response.contains("\r\nX-Echo-Method: GET\r\n"));
        assertTrue(response, response.contains("\r\nContent-Type: text/plain; charset=UTF-8\r\n"));
        assertFalse(response, response.contains("Content-Encoding"));
        assertTrue(response, response.contains("\r\nServer: "));
        // Checks only the start of an RFC 1123 date, such as a Date header beginning with a
        // weekday, day, month and year like Mon, 01 Jan 2024.
        assertTrue(response, response.matches("(?s).*\r\nDate: \\w{3}, \\d\\d \\w{3} \\d{4} .*"));
        String body = response.substring(response.indexOf("\r\n\r\n") + 4);
        // The body is decoded as UTF-8 and all characters in it are ASCII, so its length in chars
        // equals its length in bytes.
        assertTrue(response, response.contains("\r\nContent-Length: " + body.length() + "\r\n"));
        assertTrue(body, body.contains("path: /echo\n"));
        assertTrue(body, body.contains("query: a=1&a=2&b=x\n"));
        assertTrue(body, body.matches("(?s).*\nurl: http://[^:/]+:" + port + "/echo HTTP/1.1\n.*"));
        // No X-Number header is sent, so the servlet reports -1.
        assertTrue(body, body.contains("remote: 127.0.0.1 local: 127.0.0.1\nX-Number: -1\n"));
        assertTrue(body, body.contains("parameter a: [1, 2]\nparameter b: [x]\n"));
        assertTrue(body, body.contains("header X-Test: hello\n"));
        assertTrue(body, body.contains("cookie k: v\ncookie z: 9\n"));
    }

    @Test
    public void cookieAddedByServletReachesClientAsSessionCookie() throws IOException {
        String response = exchange("GET / HTTP/1.1\r\nHost: localhost\r\n\r\n");
        // The servlet leaves max age at its default, so the header carries only the name, value
        // and path, with no Max-Age or Expires.
        assertTrue(response, response.contains("\r\nSet-Cookie: echo=seen; Path=/\r\n"));
    }

    @Test
    public void postBodyIsRead() throws IOException {
        // The 15 bytes are "hello", a newline and "second go", so the reader yields two lines.
        String response = exchange("POST /post HTTP/1.1\r\nHost: localhost\r\nContent-Type: text/plain\r\n"
                + "Content-Length: 15\r\n\r\nhello\nsecond go");
        assertTrue(response, response.contains("length: 15\nbody: hello\nbody: second go\n"));
    }

    @Test
    public void formPostParametersFollowQueryParameters() throws IOException {
        // The body ends in a lone %, which cannot be decoded, and the server answers 500; the same
        // form without it then gives q from the query before q from the body.
        String response = exchange("POST /form?q=1 HTTP/1.1\r\nHost: localhost\r\n"
                + "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: 19\r\n\r\nq=2&g=two+words&h=%");
        assertTrue(response, response.startsWith("HTTP/1.1 500 "));
        response = exchange("POST /form?q=1 HTTP/1.1\r\nHost: localhost\r\n"
                + "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: 15\r\n\r\nq=2&g=two+words");
        assertTrue(response, response.contains("parameter q: [1, 2]\nparameter g: [two words]\n"));
        assertTrue(response, response.contains("body: q=2&g=two+words\n"));
    }

    @Test
    public void contentLengthSetByServletIsSentOnce() throws IOException {
        String response = exchange("GET /sized HTTP/1.1\r\nHost: localhost\r\n\r\n");
        // Equal first and last indexes mean the header occurs once.
        assertEquals(response, response.indexOf("Content-Length"), response.lastIndexOf("Content-Length"));
        assertTrue(response, response.endsWith("\r\n\r\nok"));
    }

    @Test
    public void sendErrorComesBackAsErrorPage() throws IOException {
        String response = exchange("GET /missing HTTP/1.1\r\nHost: localhost\r\n\r\n");
        assertTrue(response, response.startsWith("HTTP/1.1 404 Not Found\r\n"));
        assertTrue(response, response.contains("<h1>404 Not Found</h1>"));
    }

    @Test
    public void rejectedCallEndsAsServerErrorPageWithStackTrace() throws IOException {
        String response = exchange("GET /session HTTP/1.1\r\nHost: localhost\r\n\r\n");
        assertTrue(response, response.startsWith("HTTP/1.1 500 Internal Server Error\r\n"));
        assertTrue(response, response.contains("java.lang.UnsupportedOperationException: unsupport getSession."));
        assertTrue(response, response.contains("at net.cyrifen.http.netty.servlet.NettyHttpServletRequest.getSession("));
    }

    @Test
    public void connectionIsClosedForHttp10AndKeptAliveForHttp11() throws IOException {
        Socket socket = new Socket("127.0.0.1", port);
        try {
            // Over HTTP/1.0 with no keep-alive header, the server closes after the response, so
            // the next read returns -1; the timeout makes a connection left open fail the test
            // instead of hanging.
            exchange(socket, "GET /one HTTP/1.0\r\n\r\n");
            socket.setSoTimeout(5000);
            assertEquals(-1, socket.getInputStream().read());
        } finally {
            socket.close();
        }
        socket = new Socket("127.0.0.1", port);
        try {
            // Two requests on one HTTP/1.1 socket both succeed, which shows the connection stays
            // open between them.
            assertTrue(exchange(socket, "GET /one HTTP/1.1\r\nHost: localhost\r\n\r\n").contains("path: /one\n"));
            assertTrue(exchange(socket, "GET /two HTTP/1.1\r\nHost: localhost\r\n\r\n").contains("path: /two\n"));
            assertFalse(socket.isClosed());
        } finally {
            socket.close();
        }
    }
}
