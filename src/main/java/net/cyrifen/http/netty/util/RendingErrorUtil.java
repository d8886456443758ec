/*
 * Builds an HTML error page: one method renders a throwable's stack trace with HTML escaping, the
 * other wraps a title and preformatted text in a page.
 */
package net.cyrifen.http.netty.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class RendingErrorUtil {

    public static String rendingException(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        // The & is replaced first; done last, it would turn the &lt; just made into &amp;lt;.
        return writer.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static String rendingError(String title, String content) {
        return "<html><head><title>" + title + "</title></head><body><h1>" + title
                + "</h1><pre>" + content + "</pre></body></html>";
    }
}
