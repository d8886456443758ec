/*
 * Test servlet that writes back, as plain text lines, what the request exposes: method, path,
 * query, URL, addresses, parameters, headers, cookies, declared length and body. Three paths
 * instead exercise the error page, a rejected call and a Content-Length set by the servlet. All
 * other paths answer 202 with an X-Echo-Method header and a cookie echo=seen with path /.
 */
package net.cyrifen.http.netty;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Enumeration;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The example servlet: answers with what it was given. {@code /missing} answers 404 through sendError,
 * {@code /session} asks for a session, which the request rejects, {@code /sized} sets its own Content-Length.
 */
public class EchoServlet extends HttpServlet {

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (request.getRequestURI().equals("/missing")) {
            // The response then carries a 404 error page; the test expects the title 404 Not Found
            // in the body.
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "nothing at /missing");
            return;
        }
        if (request.getRequestURI().equals("/session")) {
            // Here getSession throws UnsupportedOperationException, which leaves service, so the
            // handler sends a 500 page and none of the echo below is written.
            request.getSession();
        }
        if (request.getRequestURI().equals("/sized")) {
            // The length matches the two bytes written next; the test checks that Content-Length
            // appears only once in the response.
            response.setContentLength(2);
            response.getOutputStream().write("ok".getBytes());
            return;
        }
        response.setStatus(HttpServletResponse.SC_ACCEPTED);
        response.setHeader("X-Echo-Method", request.getMethod());
        Cookie cookie = new Cookie("echo", "seen");
        cookie.setPath("/");
        response.addCookie(cookie);
        response.setContentType("text/plain");
        response.setCharacterEncoding("UTF-8");

        PrintWriter out = response.getWriter();
        out.println("method: " + request.getMethod());
        out.println("path: " + request.getRequestURI());
        out.println("query: " + request.getQueryString());
        out.println("url: " + request.getRequestURL() + " " + request.getProtocol());
        out.println("remote: " + request.getRemoteAddr() + " local: " + request.getLocalAddr());
        // None of the tests sends X-Number, so the header is absent here and the tests expect -1.
        out.println("X-Number: " + request.getIntHeader("X-Number"));
        Enumeration<String> names = request.getParameterNames();
        while (names.hasMoreElements()) {
            String name = names.nextElement();
            out.println("parameter " + name + ": " + Arrays.toString(request.getParameterValues(name)));
        }
        Enumeration<String> headers = request.getHeaderNames();
        while (headers.hasMoreElements()) {
            String name = headers.nextElement();
            Enumeration<String> values = request.getHeaders(name);
            while (values.hasMoreElements()) {
                out.println("header " + name + ": " + values.nextElement());
            }
        }
        for (Cookie requestCookie : request.getCookies()) {
            out.println("cookie " + requestCookie.getName() + ": " + requestCookie.getValue());
        }
        out.println("length: " + request.getContentLength());
        // The body is read after the parameters; for a form post the test still expects its lines,
        // so parsing the form leaves the body readable here.
        BufferedReader body = request.getReader();
        for (String line = body.readLine(); line != null; line = body.readLine()) {
            out.println("body: " + line);
        }
    }
}
