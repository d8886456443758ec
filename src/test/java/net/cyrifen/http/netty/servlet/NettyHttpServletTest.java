/*
 * Tests the servlet-side helpers without a server: reading parts built from an upload and an
 * attribute, converting cookies in both directions, and the escaped error page. The Netty data
 * objects are released at the end of each loop pass, after their content has been read.
 */
package net.cyrifen.http.netty.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.cookie.ServerCookieEncoder;
import io.netty.handler.codec.http.multipart.HttpData;
import io.netty.handler.codec.http.multipart.MemoryAttribute;
import io.netty.handler.codec.http.multipart.MemoryFileUpload;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.Cookie;

import net.cyrifen.http.netty.util.RendingErrorUtil;

import org.junit.Test;

public class NettyHttpServletTest {

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads until -1, one byte at a time.
        for (int b = in.read(); b >= 0; b = in.read()) {
            out.write(b);
        }
        return out.toByteArray();
    }

    @Test
    public void partReadsUploadAndAttribute() throws IOException {
        byte[] bytes = "file content".getBytes(StandardCharsets.UTF_8);
        // The declared size is the byte length of the content set on the next line.
        MemoryFileUpload upload = new MemoryFileUpload("file", "a.txt", "text/plain", null, StandardCharsets.UTF_8, bytes.length);
        upload.setContent(Unpooled.wrappedBuffer(bytes));
        HttpData attribute = new MemoryAttribute("color", "blue");
        HttpData[] data = {upload, attribute};
        String[] names = {"file", "color"};
        byte[][] contents = {bytes, "blue".getBytes(StandardCharsets.UTF_8)};
        for (int i = 0; i < data.length; i++) {
            NettyHttpServletPart part = new NettyHttpServletPart(data[i]);
            assertEquals(names[i], part.getName());
            assertEquals(contents[i].length, part.getSize());
            assertArrayEquals(contents[i], readAll(part.getInputStream()));
            // Released only after the stream has been read to the end, since the part reads from
            // this buffer.
            data[i].release();
        }
    }

    @Test
    public void cookieConversions() {
        NettyHttpServlet servlet = new NettyHttpServlet() {
        };
        DefaultHttpRequest request = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, "/");
        // With no Cookie header the result is empty, not null.
        assertEquals(0, servlet.decodeCookies(request).length);
        request.headers().set("Cookie", "a=1; b=two");
        Cookie[] cookies = servlet.decodeCookies(request);
        assertEquals(2, cookies.length);
        // The cookie at index 1 is expected to be b, the second one in the header.
        assertEquals("b", cookies[1].getName());
        assertEquals("two", cookies[1].getValue());

        Cookie cookie = new Cookie("id", "42");
        cookie.setPath("/app");
        cookie.setDomain("example.org");
        cookie.setMaxAge(60);
        cookie.setSecure(true);
        cookie.setHttpOnly(true);
        String encoded = ServerCookieEncoder.STRICT.encode(servlet.encodeCookie(cookie));
        // Max-Age 60 also yields an Expires attribute, whose time depends on the clock, so the
        // regex accepts any value there.
        assertTrue(encoded, encoded.matches("id=42; Max-Age=60; Expires=[^;]+; Path=/app; Domain=example.org; Secure; HTTPOnly"));
        // A new cookie has a negative max age, so no Max-Age is set, and with no path or domain
        // only id=42 is encoded.
        String session = ServerCookieEncoder.STRICT.encode(servlet.encodeCookie(new Cookie("id", "42")));
        assertEquals("id=42", session);
    }

    @Test
    public void errorPageShowsEscapedException() {
        String page = RendingErrorUtil.rendingError("500 Internal Server Error",
                RendingErrorUtil.rendingException(new IllegalStateException("a <b> & c")));
        assertTrue(page, page.contains("<h1>500 Internal Server Error</h1>"));
        // The message's <, > and & appear as &lt;, &gt; and &amp; in the page.
        assertTrue(page, page.contains("java.lang.IllegalStateException: a &lt;b&gt; &amp; c"));
        assertTrue(page, page.contains("at net.cyrifen.http.netty.servlet.NettyHttpServletTest.errorPageShowsEscapedException("));
        // The raw tag must not survive anywhere in the page.
        assertFalse(page, page.contains("<b>"));
    }
}
