package aol;

import java.util.Hashtable;

/**
 * Describes one request and carries its result back to the caller through the callback.
 */
public class CommInfo
{
    private Hashtable m_head;
    private String m_heads = "";
    private final CallBack m_callback;
    private final String m_method;
    private final String m_para;
    private final String m_url;
    
    /**
     * A null callback drops every result; results for one request are delivered one at a time.
     */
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
    
    /**
     * Set by Communicator after a response arrives, so it stays empty until then.
     */
    public void setHeaders(final String m_heads) {
        this.m_heads = m_heads;
    }
    
    Hashtable getHeader() {
        return this.m_head;
    }
    
    void addHeader(final String s, final String s2) {
        this.m_head.put(s, s2);
    }
    
    public CommInfo(final String m_url, final String m_para, final CallBack m_callback, final int n) {
        this.m_url = m_url;
        this.m_para = m_para;
        this.m_head = new Hashtable();
        this.m_callback = m_callback;
        // Zero selects GET; any other value selects POST.
        if (n == 0) {
            this.m_method = "GET";
        }
        else {
            this.m_method = "POST";
        }
    }
}
