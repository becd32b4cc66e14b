// Stand-in for ksoap2 (not served by any registry here): a small replacement with only the members
// that cn.dalbenor.lib.network.Webservice calls, doing real SOAP 1.2 over HTTP.
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Posts the envelope to the service URL over HttpURLConnection and reads the answer into it. */
public class HttpTransportSE {
    /** ksoap2's default connect and read timeout, in milliseconds. */
    private static final int TIMEOUT = 20000;

    private final String _url;

    public HttpTransportSE(String url) {
        _url = url;
    }

    /**
     * Sends envelope.bodyOut and sets envelope.bodyIn. A SOAP fault (HTTP 500 with a fault body)
     * is kept in bodyIn for getResponse to throw; any other HTTP error status throws
     * HttpResponseException.
     */
    public void call(String soapAction, SoapEnvelope envelope) throws HttpResponseException, IOException, XmlPullParserException {
        SoapSerializationEnvelope soapEnvelope = (SoapSerializationEnvelope) envelope;
        byte[] request = soapEnvelope.write().getBytes(StandardCharsets.UTF_8);
        String contentType = "application/soap+xml;charset=utf-8";
        if (soapAction != null) {
            contentType += ";action=\"" + soapAction + "\"";
        }

        HttpURLConnection conn = (HttpURLConnection) new URL(_url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            conn.setFixedLengthStreamingMode(request.length);
            OutputStream out = conn.getOutputStream();
            out.write(request);
            out.close();

            int status = conn.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_ACCEPTED) {
                InputStream in = conn.getInputStream();
                try {
                    soapEnvelope.parse(in);
                } finally {
                    in.close();
                }
                return;
            }
            // A SOAP 1.2 fault comes with status 500; any other error body is not an envelope.
            InputStream err = conn.getErrorStream();
            if (status == HttpURLConnection.HTTP_INTERNAL_ERROR && err != null) {
                try {
                    soapEnvelope.parse(err);
                } catch (XmlPullParserException e) {
                    soapEnvelope.bodyIn = null;
                } finally {
                    err.close();
                }
                if (soapEnvelope.bodyIn instanceof SoapFault) return;
            } else if (err != null) {
                err.close();
            }
            throw new HttpResponseException("HTTP request failed, HTTP status: " + status);
        } finally {
            conn.disconnect();
        }
    }
}
