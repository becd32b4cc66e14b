// Stand-in for ksoap2 (not served by any registry here): a small replacement with only the members
// that cn.dalbenor.lib.network.Webservice calls, doing real SOAP 1.2 over HTTP.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/** A named element in a namespace with its properties (name/value pairs), in order. */
public class SoapObject {
    final String _namespace;
    final String _name;
    final List<String> _propertyNames = new ArrayList<String>();
    final List<Object> _propertyValues = new ArrayList<Object>();

    public SoapObject(String namespace, String name) {
        _namespace = namespace;
        _name = name;
    }

    public SoapObject addProperty(String name, Object value) {
        _propertyNames.add(name);
        _propertyValues.add(value);
        return this;
    }
}
