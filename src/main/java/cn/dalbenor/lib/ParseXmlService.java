/*
 * Parses a stream into a DOM and maps each direct child element of the root to its trimmed text.
 */
package cn.dalbenor.lib;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the version XML: each element under the root gives name -> text, e.g.
 * <update><version_code>2</version_code><apk_url>...</apk_url></update>.
 */
class ParseXmlService {

    HashMap<String, String> parseXml(InputStream inStream) throws Exception {
        HashMap<String, String> hashMap = new HashMap<String, String>();

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        // Malformed XML makes parse throw, and the exception passes to the caller.
        Document document = builder.parse(inStream);
        Element root = document.getDocumentElement();
        NodeList childNodes = root.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node childNode = childNodes.item(i);
            // Text, comment and whitespace nodes between elements are skipped. A repeated name
            // keeps its last value, and a nested element's text is merged into its parent's.
            if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                hashMap.put(childNode.getNodeName(), childNode.getTextContent().trim());
            }
        }
        return hashMap;
    }
}
