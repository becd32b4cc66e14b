// Stand-in for ksoap2 (not served by any registry here): a small replacement with only the members
// that cn.dalbenor.lib.network.Webservice calls, doing real SOAP 1.2 over HTTP.
package org.ksoap2;

/** The SOAP envelope: the body sent (bodyOut) and the body received (bodyIn, a SoapFault on a fault). */
public class SoapEnvelope {
    public static final int VER12 = 120;

    protected static final String ENV = "http://www.w3.org/2003/05/soap-envelope";

    public Object bodyOut;
    public Object bodyIn;

    /** Only SOAP 1.2 (VER12) is written and read. */
    public SoapEnvelope(int version) {}
}
