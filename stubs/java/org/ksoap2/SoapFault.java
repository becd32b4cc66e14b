// Stand-in for ksoap2 (not served by any registry here): a small replacement with only the members
// that cn.dalbenor.lib.network.Webservice calls, doing real SOAP 1.2 over HTTP.
package org.ksoap2;

import java.io.IOException;

/** A fault returned by the service; getMessage() gives its reason (faultstring). */
public class SoapFault extends IOException {

    public SoapFault(String faultstring) {
        super(faultstring);
    }
}
