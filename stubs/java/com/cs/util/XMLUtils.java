/*
 * Stand-in for the host library's DOM helpers (not in this repository). A name given to the "2"
 * methods may be a dotted path of child names, such as "resXml.row".
 */
package com.cs.util;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUtils {

    /** The first element below parent with that name, at any depth; null if none. */
    public static Node getElementByTagName(Node parent, String name) {
        if (!(parent instanceof Element)) {
            return null;
        }
        return ((Element) parent).getElementsByTagName(name).item(0);
    }

    /** The element at the dotted path of child names below parent; null if none. */
    public static Node getElementByTagName2(Node parent, String path) {
        Node n = parent;
        for (String name : path.split("\\.")) {
            n = child(n, name);
        }
        return n;
    }

    /** Every child named as the path's last name, under the element at the rest of the path. */
    public static NodeList getElementsByTagName2(Element parent, String path) {
        if (parent == null) {
            return null;
        }
        int dot = path.lastIndexOf('.');
        Node n = dot < 0 ? parent : getElementByTagName2(parent, path.substring(0, dot));
        final ArrayList<Node> list = new ArrayList<Node>();
        for (Node c = n == null ? null : n.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeName().equals(path.substring(dot + 1))) {
                list.add(c);
            }
        }
        return new NodeList() {
            public Node item(int i) {
                return i < list.size() ? list.get(i) : null;
            }

            public int getLength() {
                return list.size();
            }
        };
    }

    public static String getNodeValue(Node node) {
        return node == null ? null : node.getTextContent();
    }

    /** The text of the first child with that name; null if there is none. */
    public static String getChildNodeValue(Node node, String name) {
        return getNodeValue(child(node, name));
    }

    public static void setChildNodeValue(Node node, String name, String value) {
        Node c = child(node, name);
        if (c == null) {
            c = node.appendChild(node.getOwnerDocument().createElement(name));
        }
        c.setTextContent(value);
    }

    static Node child(Node parent, String name) {
        for (Node c = parent == null ? null : parent.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeName().equals(name)) {
                return c;
            }
        }
        return null;
    }
}
