// Stand-in for ksoap2 (not served by any registry here): a small replacement with only the members
// that cn.dalbenor.lib.network.Webservice calls, doing real SOAP 1.2 over HTTP.
package org.ksoap2.serialization;

/** A simple value received, as text. */
public class SoapPrimitive {
    private final String _value;

    public SoapPrimitive(String value) {
        _value = value;
    }

    @Override
    public String toString() {
        return _value;
    }
}
