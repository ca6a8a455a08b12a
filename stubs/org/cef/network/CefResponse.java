// Stand-in for JCEF's CefResponse: status and MIME type a resource handler answers with.
package org.cef.network;

public class CefResponse {
    private int status;
    private String mimeType;

    public int getStatus() { return status; }

    public void setStatus(int status) { this.status = status; }

    public String getMimeType() { return mimeType; }

    public void setMimeType(String mimeType) { this.mimeType = mimeType; }
}
