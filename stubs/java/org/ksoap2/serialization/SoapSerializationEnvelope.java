// Stand-in for ksoap2 (not served by any registry here): a small replacement with only the members
// that cn.dalbenor.lib.network.Webservice calls, doing real SOAP 1.2 over HTTP.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Writes the SoapObject in bodyOut as a SOAP 1.2 request and reads the response into bodyIn
 * (a SoapObject of the response element, or a SoapFault).
 */
public class SoapSerializationEnvelope extends SoapEnvelope {
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    /** .NET (ASMX) style: the parameters are in the method's namespace. */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    /**
     * The result: null when nothing came back or the response element holds no result (or an
     * empty one), else its first value (a SoapPrimitive); a received fault is thrown.
     */
    public Object getResponse() throws SoapFault {
        if (bodyIn == null) return null;
        if (bodyIn instanceof SoapFault) throw (SoapFault) bodyIn;
        SoapObject response = (SoapObject) bodyIn;
        if (response._propertyValues.isEmpty()) return null;
        // With several properties this stub gives only the first, unlike ksoap2, which returns
        // them all in a Vector.
        return response._propertyValues.get(0);
    }

    /** The request as XML text (UTF-8 when sent). */
    public String write() {
        SoapObject body = (SoapObject) bodyOut;
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<v:Envelope xmlns:i=\"").append(XSI).append("\" xmlns:v=\"").append(ENV).append("\">");
        sb.append("<v:Header />");
        sb.append("<v:Body>");
        if (dotNet) {
            sb.append('<').append(body._name).append(" xmlns=\"").append(escape(body._namespace)).append("\">");
        } else {
            sb.append("<n0:").append(body._name).append(" xmlns:n0=\"").append(escape(body._namespace)).append("\">");
        }
        for (int i = 0; i < body._propertyNames.size(); i++) {
            String name = body._propertyNames.get(i);
            Object value = body._propertyValues.get(i);
            if (value == null) {
                sb.append('<').append(name).append(" i:nil=\"true\" />");
            } else {
                sb.append('<').append(name).append('>').append(escape(value.toString()))
                        .append("</").append(name).append('>');
            }
        }
        sb.append(dotNet ? "</" + body._name + ">" : "</n0:" + body._name + ">");
        sb.append("</v:Body>");
        sb.append("</v:Envelope>");
        return sb.toString();
    }

    /** Reads a response envelope into bodyIn. */
    public void parse(InputStream in) throws IOException, XmlPullParserException {
        Document doc;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            doc = factory.newDocumentBuilder().parse(in);
        } catch (SAXException e) {
            throw new XmlPullParserException(e.getMessage());
        } catch (ParserConfigurationException e) {
            throw new XmlPullParserException(e.getMessage());
        }
        Element envelope = doc.getDocumentElement();
        Element body = child(envelope, "Body");
        if (!"Envelope".equals(envelope.getLocalName()) || body == null) {
            throw new XmlPullParserException("not a SOAP envelope: " + envelope.getNodeName());
        }
        List<Element> content = children(body);
        if (content.isEmpty()) {
            bodyIn = null;
            return;
        }
        Element first = content.get(0);
        if ("Fault".equals(first.getLocalName())) {
            bodyIn = readFault(first);
            return;
        }
        SoapObject response = new SoapObject(first.getNamespaceURI(), first.getLocalName());
        for (Element property : children(first)) {
            // A nested element becomes its flat text here, where ksoap2 reads it as a nested
            // SoapObject.
            String text = property.getTextContent();
            response.addProperty(property.getLocalName(), text.isEmpty()
                    ? null : new SoapPrimitive(text));
        }
        bodyIn = response;
    }

    /** A SOAP 1.2 fault: its Reason/Text becomes the message. */
    private static SoapFault readFault(Element fault) {
        Element reason = child(fault, "Reason");
        Element text = reason == null ? null : child(reason, "Text");
        return new SoapFault(text == null ? null : text.getTextContent());
    }

    private static Element child(Element parent, String localName) {
        for (Element e : children(parent)) {
            if (localName.equals(e.getLocalName())) return e;
        }
        return null;
    }

    private static List<Element> children(Element parent) {
        List<Element> result = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) result.add((Element) n);
        }
        return result;
    }

    private static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
