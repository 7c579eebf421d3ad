/*
 * Describes one HTTP request for the Communicator queue: the target URL, the parameter string,
 * extra request headers and the callback to notify. After the response arrives it also holds the
 * response header text. The worker reads the getters while sending, then stores the headers with
 * setHeaders before invoking callBack, so a callback can read getHeaders.
 */
package aol;

import java.util.Hashtable;

public class CommInfo
{
    private Hashtable m_head;
    private String m_heads = "";
    private final CallBack m_callback;
    private final String m_method;
    private final String m_para;
    private final String m_url;
    
    synchronized void callBack(final Object o) {
        if (this.m_callback != null) {
            this.m_callback.callBack(o);
        }
    }
    
    String getPara() {
        return this.m_para;
    }
    
    String getMethod() {
        return this.m_method;
    }
    
    String getUrl() {
        return this.m_url;
    }
    
    public String getHeaders() {
        return this.m_heads;
    }
    
    public void setHeaders(final String heads) {
        this.m_heads = heads;
    }
    
    Hashtable getHeader() {
        return this.m_head;
    }
    
    void addHeader(final String key, final String value) {
        this.m_head.put(key, value);
    }
    
    public CommInfo(final String url, final String para, final CallBack callback, final int method) {
        this.m_url = url;
        this.m_para = para;
        this.m_head = new Hashtable();
        this.m_callback = callback;
        // Only 0 selects GET; every other value, such as 1 or -1, means POST.
        if (method == 0) {
            this.m_method = "GET";
        }
        else {
            this.m_method = "POST";
        }
    }
}
