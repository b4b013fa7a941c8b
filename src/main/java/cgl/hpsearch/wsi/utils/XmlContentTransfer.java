package cgl.hpsearch.wsi.utils;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;

/**
 * Copies XML from one XmlObject into another, after the target's existing children.
 */
public class XmlContentTransfer {

    /**
     * Copies the child elements of from (for a document, its root element) as the last children
     * of to.
     */
    public static void copyAsLastChild(XmlObject from, XmlObject to) {
        XmlCursor src = from.newCursor();
        XmlCursor dest = to.newCursor();
        // The destination cursor sits on the end token of to, so copies land after its existing
        // children and in source order.
        dest.toEndToken();
        // If from has no child element, nothing is copied.
        if (src.toFirstChild()) {
            do {
                src.copyXml(dest);
            } while (src.toNextSibling());
        }
        // Both cursors are released even when nothing was copied.
        src.dispose();
        dest.dispose();
    }
}
