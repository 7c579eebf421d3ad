/*
 * Runs HTTP requests one at a time on a background thread that the constructor starts. Callers
 * queue CommInfo objects with addRequest, and run takes them oldest first. openRequest sends each
 * one as GET or POST, gathers the response headers and at most 2000 body bytes, and reports
 * through the request's callback. The queue and the abort flag are shared between callers and the
 * worker under this object's monitor.
 */
package aol;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class Communicator implements Runnable
{
    /**
     * Pending requests in arrival order, guarded by this object's monitor together with
     * wait/notify.
     */
    private Vector m_requests;
    /**
     * Once set, the worker exits at its next check and successful results are no longer delivered.
     */
    private boolean m_abort;
    
    /**
     * The callback receives a byte array, null if reading the body failed, or the Exception raised
     * while connecting, sending or reading headers. The finally block closes the streams and the
     * connection whatever the outcome.
     */
    private void openRequest(final CommInfo commInfo) throws IOException {
        HttpConnection httpConnection = null;
        OutputStream outputStream = null;
        InputStream inputStream = null;
        String url = commInfo.getUrl();
        final String method = commInfo.getMethod();
        final Hashtable header = commInfo.getHeader();
        try {
            if (!method.equals("GET")) {
                if (!method.equals("POST")) {
                    return;
                }
                final String para = commInfo.getPara();
                // The body is the para in UTF-8, and Content-Length counts those bytes.
                final byte[] body = para.getBytes("UTF-8");
                final int length = body.length;
                httpConnection = (HttpConnection)Connector.open(url);
                httpConnection.setRequestMethod(method);
                final Enumeration keys = header.keys();
                while (keys.hasMoreElements()) {
                    final String key = (String)keys.nextElement();
                    httpConnection.setRequestProperty(key, (String)header.get(key));
                }
                httpConnection.setRequestProperty("Content-Length", Integer.toString(length));
                outputStream = httpConnection.openOutputStream();
                for (int i = 0; i < length; ++i) {
                    // "a=1" sends three bytes with Content-Length 3; each Chinese character sends
                    // three.
                    outputStream.write(body[i]);
                }
            }
            else {
                // For GET the parameters go in the query string, e.g. para "a=1" turns url "/p"
                // into "/p?a=1"; an empty para leaves the URL unchanged, and a null para throws
                // inside the try and is reported as an exception.
                if (commInfo.getPara().length() > 0) {
                    url = url + "?" + commInfo.getPara();
                }
                httpConnection = (HttpConnection)Connector.open(url);
                httpConnection.setRequestMethod(method);
                final Enumeration keys = header.keys();
                while (keys.hasMoreElements()) {
                    final String key = (String)keys.nextElement();
                    httpConnection.setRequestProperty(key, (String)header.get(key));
                }
            }
            // Opening the input stream moves the connection out of setup, so header fields and the
            // response code are only read after this call.
            inputStream = httpConnection.openInputStream();
            int index = 0;
            String headers = "";
            String key;
            // Keys are read by index from 0 until null, producing lines like
            // "Content-Type:text/html", and the status goes last, e.g. "response:200".
            while ((key = httpConnection.getHeaderFieldKey(index++)) != null) {
                headers = headers + key + ":" + httpConnection.getHeaderField(key) + "\n";
            }
            commInfo.setHeaders(headers + "response:" + httpConnection.getResponseCode());
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            byte[] byteArray;
            try {
                int b;
                int count = 0;
                // the body is cut off after 2000 bytes
                while ((b = inputStream.read()) != -1 && count++ < 2000) {
                    dataOutputStream.writeByte(b);
                }
                byteArray = byteArrayOutputStream.toByteArray();
            }
            catch (IOException ex) {
                byteArray = null;
            }
            finally {
                try {
                    if (dataOutputStream != null) {
                        dataOutputStream.close();
                    }
                }
                catch (IOException ex) {}
                try {
                    if (byteArrayOutputStream != null) {
                        byteArrayOutputStream.close();
                    }
                }
                catch (IOException ex) {}
            }
            // After abort, a finished body is dropped without a callback, while the exception path
            // below still reports.
            if (!this.m_abort) {
                commInfo.callBack(byteArray);
            }
            return;
        }
        catch (Exception ex) {
            commInfo.callBack(ex);
            return;
        }
        finally {
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
            if (httpConnection != null) {
                httpConnection.close();
            }
        }
    }
    
    /**
     * Appends to the queue and wakes the worker if it is waiting; any thread may call it.
     */
    public synchronized void addRequest(final CommInfo commInfo) {
        this.m_requests.addElement(commInfo);
        this.notify();
    }
    
    public void run() {
        while (!this.m_abort) {
            CommInfo commInfo;
            synchronized (this) {
                // Waiting in a loop rechecks the condition after every wake-up, including
                // interrupts, which are ignored here.
                while (this.m_requests.size() == 0 && !this.m_abort) {
                    try {
                        this.wait();
                    }
                    catch (InterruptedException ex) {}
                }
                if (this.m_abort) {
                    return;
                }
                // The head is removed inside the lock, and the request is sent outside it so that
                // addRequest and abort are not blocked during network I/O.
                commInfo = (CommInfo)this.m_requests.elementAt(0);
                this.m_requests.removeElementAt(0);
            }
            try {
                // An IOException can only escape openRequest from closing resources in its finally
                // block; it is ignored so the loop moves on to the next request.
                this.openRequest(commInfo);
            }
            catch (IOException ex) {}
        }
    }
    
    /**
     * Sets the flag and wakes the worker; a request already being sent still runs to completion,
     * and queued ones are never sent.
     */
    public synchronized void abort() {
        this.m_abort = true;
        this.notify();
    }
    
    public Communicator() {
        this.m_abort = false;
        this.m_requests = new Vector(5, 1);
        // The worker starts before the constructor returns, so requests can be added right away.
        new Thread(this).start();
    }
}
