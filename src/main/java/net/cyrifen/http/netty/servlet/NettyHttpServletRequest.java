/*
 * Adapts a Netty DefaultHttpRequest and its channel to HttpServletRequest. The constructor runs
 * init, which keeps the raw uri, builds a QueryStringDecoder, flags POST requests, creates an
 * HttpPostRequestDecoder only for url-encoded forms and decodes cookies through the inherited
 * decodeCookies. The caller then feeds body chunks through readContent into one pooled buffer that
 * both the parameter lookups and getInputStream read. completed() releases that buffer and
 * destroys the form decoder, so body reads belong between the last readContent and completed.
 * Servlet features with no support here throw whatever the inherited reject() returns.
 */
package net.cyrifen.http.netty.servlet;

import com.alibaba.dubbo.common.utils.StringUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.DefaultLastHttpContent;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.multipart.Attribute;
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import io.netty.handler.codec.http.multipart.InterfaceHttpData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.Part;

public class NettyHttpServletRequest extends NettyHttpServlet  implements HttpServletRequest{
    private DefaultHttpRequest httpRequest;

    private Cookie[] cookies = new Cookie[0];

    private HttpPostRequestDecoder httpPostRequestDecoder;

    private QueryStringDecoder queryStringDecoder;

    private Map<String, List<String>> parameters;

    /**
     * Each request allocates this body accumulator, even when the method is not POST; it holds one
     * reference, which completed() releases.
     */
    private ByteBuf byteBuf = ByteBufAllocator.DEFAULT.buffer();

    private Channel channel;

    /**
     * Set by init; readContent uses it to drop bodies of every other method.
     */
    private boolean isPost = false;

    /**
     * Raw request target as received, query string included; getQueryString slices it.
     */
    private String uri = null;

    public NettyHttpServletRequest(DefaultHttpRequest httpRequest, Channel channel) {
        this.httpRequest = httpRequest;
        this.channel = channel;
        // init reads the uri, method and headers, so it must run after httpRequest is assigned.
        init();
    }

    public DefaultHttpRequest getHttpRequest() {
        return httpRequest;
    }

    private void init(){
        this.uri = httpRequest.getUri();
        this.queryStringDecoder = new QueryStringDecoder(uri);
        // Compared ignoring case, so "POST" and "post" both match.
        if(getMethod().equalsIgnoreCase("post")){
            this.isPost = true;
            // Only url-encoded forms get a decoder; multipart or other POST bodies leave it null,
            // and parameters() then yields only query parameters. getMimeType drops parameters, so
            // "application/x-www-form-urlencoded; charset=UTF-8" still matches.
            if(HttpHeaderValues.APPLICATION_X_WWW_FORM_URLENCODED.contentEqualsIgnoreCase(HttpUtil.getMimeType(httpRequest))){
                this.httpPostRequestDecoder = new HttpPostRequestDecoder(httpRequest);
            }
        }
        this.cookies= decodeCookies(httpRequest);
    }


    /**
     * writeBytes copies the chunk's readable bytes, growing byteBuf as needed and advancing the
     * chunk's reader index; the chunk itself is not released here, so the caller keeps ownership
     * of it.
     */
    public void readContent(HttpContent httpContent){
        if(isPost){
            byteBuf.writeBytes(httpContent.content());
        }
    }

    /**
     * Call once when the request is done. The assert, active only with -ea, checks that nothing
     * took an extra reference to the body; a second call would release a buffer whose count is
     * already zero.
     */
    public void completed(){
        assert byteBuf.refCnt()==1;
        byteBuf.release();
        if(httpPostRequestDecoder!=null){
            httpPostRequestDecoder.destroy();
        }
    }

    /** The query's parameters, then those of a url-encoded form body, which is decoded when first asked for. */
    private Map<String, List<String>> parameters() {
        // Without a form decoder the query decoder's own map is returned directly, with no copy.
        if(httpPostRequestDecoder==null){
            return queryStringDecoder.parameters();
        }
        if(parameters==null){
            // LinkedHashMap keeps the query keys in order and appends new form keys after them;
            // each list is copied so adding form values leaves the query decoder's map untouched.
            Map<String, List<String>> params=new LinkedHashMap<String, List<String>>();
            for(Map.Entry<String, List<String>> entry:queryStringDecoder.parameters().entrySet()){
                params.put(entry.getKey(), new ArrayList<String>(entry.getValue()));
            }
            // The duplicate shares the bytes but has its own indices, so byteBuf's reader index is
            // untouched and getInputStream still sees the whole body. It is offered as the last
            // content so the decoder finishes parsing. Because the result is cached, chunks that
            // arrive after the first lookup are not reflected.
            httpPostRequestDecoder.offer(new DefaultLastHttpContent(byteBuf.duplicate()));
            for(InterfaceHttpData data:httpPostRequestDecoder.getBodyHttpDatas()){
                // Repeated names accumulate: query "a=1" with body "a=2&b=3" gives a=[1,2] and
                // b=[3].
                if(!params.containsKey(data.getName())){
                    params.put(data.getName(), new ArrayList<String>());
                }
                try {
                    // The Attribute cast relies on url-encoded bodies decoding only to attributes;
                    // IOException from getValue is rethrown unchecked.
                    params.get(data.getName()).add(((Attribute) data).getValue());
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
            parameters=params;
        }
        return parameters;
    }


    @Override
    public String getAuthType() {
        throw reject();
    }

    @Override
    public Cookie[] getCookies() {
        return this.cookies;
    }

    @Override
    public long getDateHeader(String s) {
        throw reject();
    }

    @Override
    public String getHeader(String s) {
        return httpRequest.headers().get(s);
    }

    @Override
    public Enumeration<String> getHeaders(String s) {
        List<String> headers = httpRequest.headers().getAll(s);
        return new CollectionEnumeration<String>(headers);
    }

    @Override
    public Enumeration<String> getHeaderNames() {
        Set<String> names = httpRequest.headers().names();
        return new CollectionEnumeration<String>(names);
    }

    @Override
    public int getIntHeader(String s) {
        String value= httpRequest.headers().get(s);
        // A missing or empty header gives -1; a non-numeric value throws NumberFormatException.
        if(StringUtils.isEmpty(value)){
            return -1;
        }
        return Integer.parseInt(value);
    }

    @Override
    public String getMethod() {
        return this.httpRequest.getMethod().name();
    }

    @Override
    public String getPathInfo() {
        // Path without the query string, the same value getRequestURI returns.
        return queryStringDecoder.path();
    }

    @Override
    public String getPathTranslated() {
        return getPathInfo();
    }

    @Override
    public String getContextPath() {
        throw reject();
    }

    @Override
    public String getQueryString() {
        // Everything after the first '?': "/a?x=1&y=2" gives "x=1&y=2", and a uri ending in '?'
        // gives "". Without a '?' the result is null.
        if(this.uri.indexOf("?")>=0){
            return this.uri.substring(this.uri.indexOf("?")+1);
        }
        return null;
    }

    @Override
    public String getRemoteUser() {
        throw reject();
    }

    @Override
    public boolean isUserInRole(String s) {
        throw reject();
    }

    @Override
    public Principal getUserPrincipal() {
        throw reject();
    }

    @Override
    public String getRequestedSessionId() {
        throw reject();
    }

    @Override
    public String getRequestURI() {
        return queryStringDecoder.path();
    }

    @Override
    public StringBuffer getRequestURL() {
        return new StringBuffer(getScheme()).append("://").append(getServerName()).append(':').append(getServerPort())
                .append(queryStringDecoder.path());
    }

    @Override
    public String getServletPath() {
        throw reject();
    }

    @Override
    public HttpSession getSession(boolean b) {
        throw reject();
    }

    @Override
    public HttpSession getSession() {
        throw reject();
    }

    @Override
    public boolean isRequestedSessionIdValid() {
        throw reject();
    }

    @Override
    public boolean isRequestedSessionIdFromCookie() {
        throw reject();
    }

    @Override
    public boolean isRequestedSessionIdFromURL() {
        throw reject();
    }

    @Override
    public boolean isRequestedSessionIdFromUrl() {
        throw reject();
    }

    @Override
    public boolean authenticate(HttpServletResponse httpServletResponse) throws IOException, ServletException {
        throw reject();
    }

    @Override
    public void login(String s, String s1) throws ServletException {
        throw reject();
    }

    @Override
    public void logout() throws ServletException {
        throw reject();
    }

    @Override
    public Collection<Part> getParts() throws IOException, ServletException {
        throw reject();
    }

    @Override
    public Part getPart(String s) throws IOException, ServletException {
        throw reject();
    }

    @Override
    public Object getAttribute(String s) {
        throw reject();
    }

    @Override
    public Enumeration<String> getAttributeNames() {
        throw reject();
    }

    @Override
    public String getCharacterEncoding() {
        throw reject();
    }

    @Override
    public void setCharacterEncoding(String s) throws UnsupportedEncodingException {
        throw reject();
    }

    @Override
    public int getContentLength() {
        String contentLength=httpRequest.headers().get("Content-Length");
        // An absent or empty header counts as a zero-length body.
        if(StringUtils.isEmpty(contentLength)){
            return 0;
        }
        return Integer.parseInt(contentLength);
    }

    @Override
    public String getContentType() {
         return httpRequest.headers().get("Content-Type");
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
        // Each call wraps the same accumulated body buffer in a new stream.
        return new NettyHttpServletInputStream(byteBuf);
    }

    @Override
    public String getParameter(String s) {
        // First value for the name, or null when the name is absent or has no values.
        List<String> params=parameters().get(s);
        if(params!=null && params.size()>0){
            return params.get(0);
        }
        return null;
    }

    @Override
    public Enumeration<String> getParameterNames() {
        if(queryStringDecoder==null){
            return null;
        }
        // Names come in the order of parameters(): query keys first, then form keys.
        Set<String> names=parameters().keySet();
        return new CollectionEnumeration<String>(names);
    }

    @Override
    public String[] getParameterValues(String s) {
        List<String> values=parameters().get(s);
        if(values==null){
            // An absent name gives an empty array rather than null.
            return new String[0];
        }
        return values.toArray(new String[0]);
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        // A HashMap, so the insertion order of parameters() is lost; the arrays are fresh copies.
        Map<String,String[]> params=new HashMap<String,String[]>();
        for(Map.Entry<String,List<String>> entry:parameters().entrySet()){
            params.put(entry.getKey(), entry.getValue().toArray(new String[0]));
        }

        return params;
    }

    @Override
    public String getProtocol() {
        return httpRequest.getProtocolVersion().text();
    }

    @Override
    public String getScheme() {
        // Derived from the version's protocol name, e.g. HTTP/1.1 gives "http".
        return httpRequest.getProtocolVersion().protocolName().toLowerCase();
    }

    @Override
    public String getServerName() {
        // Assumes the channel has an InetSocketAddress; getHostName may do a reverse name lookup.
        InetSocketAddress socketAddress=(InetSocketAddress)channel.localAddress();
        return socketAddress.getHostName();
    }

    @Override
    public int getServerPort() {
        InetSocketAddress socketAddress=(InetSocketAddress)channel.localAddress();
        return socketAddress.getPort();
    }

    @Override
    public BufferedReader getReader() throws IOException {
        // InputStreamReader without a charset decodes with the platform default charset.
        return new BufferedReader(new InputStreamReader(getInputStream()));
    }

    @Override
    public String getRemoteAddr() {
        InetSocketAddress socketAddress=(InetSocketAddress)channel.remoteAddress();
        // Numeric address text of the peer, not a resolved name.
        return socketAddress.getAddress().getHostAddress();
    }

    @Override
    public String getRemoteHost() {
        return getRemoteAddr();
    }

    @Override
    public void setAttribute(String s, Object o) {
        throw reject();
    }

    @Override
    public void removeAttribute(String s) {
        throw reject();
    }

    @Override
    public Locale getLocale() {
        throw reject();
    }

    @Override
    public Enumeration<Locale> getLocales() {
        throw reject();
    }

    @Override
    public boolean isSecure() {
        throw reject();
    }

    @Override
    public RequestDispatcher getRequestDispatcher(String s) {
        throw reject();
    }

    @Override
    public String getRealPath(String s) {
        throw reject();
    }

    @Override
    public int getRemotePort() {
        InetSocketAddress socketAddress=(InetSocketAddress)channel.remoteAddress();
        return socketAddress.getPort();
    }

    @Override
    public String getLocalName() {
        return getServerName();
    }

    @Override
    public String getLocalAddr() {
        InetSocketAddress socketAddress=(InetSocketAddress)channel.localAddress();
        return socketAddress.getAddress().getHostAddress();
    }

    @Override
    public int getLocalPort() {
        return getServerPort();
    }

    @Override
    public ServletContext getServletContext() {
        throw reject();
    }

    @Override
    public AsyncContext startAsync() throws IllegalStateException {
        throw reject();
    }

    @Override
    public AsyncContext startAsync(ServletRequest servletRequest, ServletResponse servletResponse) throws IllegalStateException {
        throw reject();
    }

    @Override
    public boolean isAsyncStarted() {
        throw reject();
    }

    @Override
    public boolean isAsyncSupported() {
        throw reject();
    }

    @Override
    public AsyncContext getAsyncContext() {
        throw reject();
    }

    @Override
    public DispatcherType getDispatcherType() {
        throw reject();
    }
}
