import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

/**
 * This class posts queued requests to the given URL on its own thread.
 */
public class HttpBytePoster implements Runnable
{
    private String url;    

    private volatile boolean aborted = false;

    /**
     * These three vectors are parallel: entry i of each belongs to the same request. They are
     * added to and removed from together under this object's lock.
     */
    private Vector requests = new Vector();
    private Vector listeners = new Vector();
    private Vector delayedFlags = new Vector();   // Vector of Integers
    int consecutiveErrors = 0;

    public static final int NORMAL = 0;
    public static final int DELAYED = 1;

    Integer normalInt = new Integer(NORMAL);
    Integer delayedInt = new Integer(DELAYED);

    /** 
     *	Sets the URL and creates a new thread which handles the posting.
     */
    public HttpBytePoster(String url)
    {
        this.url = url;
        new Thread(this).start();
    }


    /**
     * Method called from application to place a request. Request is added to send queue.
     * @param postData The byte array to be sent.
     * @param rl The object to be notified when response is received.
     */
    public synchronized void sendRequest(byte[] postData, HttpBytePosterListener rl)
    {
        sendRequest(postData, rl, NORMAL);
    }


    /**
     * Method called from application to place a request. Request is added to send queue.
     * @param postData The byte array to be sent.
     * @param rl The object to be notified when response is received.
     * @param delayed NORMAL to send postData, otherwise the data is asked from rl when sending.
     */
    public synchronized void sendRequest(byte[] postData, HttpBytePosterListener rl, int delayed)
    {
        requests.addElement(postData);
        listeners.addElement(rl);
        if (delayed == NORMAL) {
            delayedFlags.addElement(normalInt);
        } else {
            delayedFlags.addElement(delayedInt);
        }
        // Wakes the worker thread if it is waiting on an empty queue.
        notify();
    }
    


    /**
     * Waits until an object is inserted in the request queue.
     * Removes a request from the queue and sends it.
     */
    public void run()
    {
        while (!aborted) {

            HttpBytePosterListener requestListener;
            byte[] requestData = null;
            boolean delayed;

            synchronized (this) {
                while (true) {
                    // Waits until a request is queued; abort() wakes the thread and ends it here.
                    if (requests.size() == 0) {
                        try {
                            wait();
                        }
                        catch (InterruptedException ie) {}
                        if (aborted) {
                            return;
                        }
                    } else if (requests.size() > 0) {
                        break;
                    }
                }

                // Take the first request from the queue.
                requestListener = (HttpBytePosterListener)listeners.elementAt(0);
                requestData = (byte[])requests.elementAt(0);
                delayed = ((Integer)delayedFlags.elementAt(0)).intValue() != NORMAL;
                requests.removeElementAt(0);
                listeners.removeElementAt(0);
                delayedFlags.removeElementAt(0);
            }

            // A delayed entry's bytes are taken from the listener at this moment, once this
            // object's lock is released: the listener queues requests while holding its own lock.
            if (delayed) {
                requestData = requestListener.getDelayedRequest();
            }

            // An empty delayed batch is dropped without a POST and without a callback to the
            // listener.
            if (requestData == null || requestData.length <= 0) {
                continue;
            }

            post(requestData, requestListener);
        }
    }


    /**
     * Does the actual sending of the data and passes the response or the
     * error to the listener.
     * @param postData The data to be sent to server.
     */
    private void post(byte[] postData, HttpBytePosterListener requestListener) 
    {
        HttpConnection hc = null;
        InputStream is = null;
        ByteArrayOutputStream baos;
        OutputStream os = null;

        byte[] data = null;
        String errorString = null;
        int respCode = 0;
        long len;
        int ch;
        boolean error = false;

        try {
            hc = (HttpConnection)Connector.open(url, Connector.READ_WRITE, false);
            hc.setRequestMethod(HttpConnection.POST);
            hc.setRequestProperty("Content-type", "application/octet-stream");
            // Each request uses a new connection, closed in the finally block below.
            hc.setRequestProperty("Connection", "close");
            os = hc.openOutputStream();

            for (int i=0; i<postData.length; i++) {
                os.write(postData[i]);
            }
            respCode = hc.getResponseCode();
            // An error status is a failure, whatever body comes with it.
            if (respCode >= HttpConnection.HTTP_BAD_REQUEST) {
                throw new IOException("HTTP status " + respCode);
            }

            is = hc.openInputStream();
            // getLength() returns -1 when the length is unknown, so the buffer then starts at its
            // default size.
            len = hc.getLength();

            if (len > 0) {
                baos = new ByteArrayOutputStream((int)len);
            } else {
                baos = new ByteArrayOutputStream();
            }

            while ((ch = is.read()) != -1) {
                baos.write(ch);
            }
            data = baos.toByteArray();

            // If the server names a new URL in this header, every later post goes there.
            String newurl = hc.getHeaderField("X-RewrittenURL");
            if (newurl != null) {
                url = newurl;
            }
        }
        catch (IOException ioe) {
            error = true;
            // respCode is still 0 if the failure happened before the status was read. The text
            // skips the first 21 characters ("java.io.IOException: ") where there are as many.
            errorString = new StringBuffer().append(respCode).append(": ").append(ioe.getMessage()).append("\n").append(ioe.toString().substring(Math.min(21, ioe.toString().length()))).toString();
        }
        finally {
            if (is != null) {
                try { is.close(); } catch (IOException ioe) { }
            }
            if (os != null) {
                try { os.close(); } catch (IOException ioe) { }
            }
            if (hc != null) {
                try {hc.close(); } catch (IOException ioe) { }
            }
        }

        if (error) {
            // The error count is shared by all listeners and reset by any success. The listener
            // gets the count after this failure, starting at 1.
            consecutiveErrors++;
            requestListener.handleHttpError(errorString, postData, consecutiveErrors);
        } else {
            consecutiveErrors = 0;
            requestListener.receiveHttpResponse(data);
        }
    }


    /**
     * Signal thread to finish execution.
     */
    public void abort()
    {
        // The flag is set before notify() so the woken thread sees it. A post already running
        // finishes first.
        aborted = true;
        synchronized (this) {
            notify();
        }
    }

} // End HttpBytePoster class
