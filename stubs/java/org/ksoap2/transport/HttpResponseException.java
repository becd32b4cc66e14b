// Stand-in for ksoap2 (not served by any registry here): a small replacement with only the members
// that cn.dalbenor.lib.network.Webservice calls, doing real SOAP 1.2 over HTTP.
package org.ksoap2.transport;

import java.io.IOException;

/** The server answered with an HTTP error status. */
public class HttpResponseException extends IOException {

    public HttpResponseException(String message) {
        super(message);
    }
}
