/*
 * Holds one message's WS-Addressing blocks as eight typed XMLBeans documents, plus a table of
 * other header elements. Each block stays null until it is set, parsed, or first read through its
 * getter. The getters create an empty document on demand, while the xGet methods never create one
 * and return an empty string for an unset block. The xSet methods create the document and its
 * inner element when absent, then overwrite the string value, so they can be called repeatedly.
 * MessageHeaderFactory fills these fields in parse and reads them directly in marshall.
 */
package cgl.hpsearch.wsi.wsheaders;

import cgl.hpsearch.wsi.schemas.wsa.ActionDocument;
import cgl.hpsearch.wsi.schemas.wsa.AttributedURI;
import cgl.hpsearch.wsi.schemas.wsa.EndpointReferenceType;
import cgl.hpsearch.wsi.schemas.wsa.FaultToDocument;
import cgl.hpsearch.wsi.schemas.wsa.FromDocument;
import cgl.hpsearch.wsi.schemas.wsa.MessageIDDocument;
import cgl.hpsearch.wsi.schemas.wsa.RelatesToDocument;
import cgl.hpsearch.wsi.schemas.wsa.Relationship;
import cgl.hpsearch.wsi.schemas.wsa.ReplyAfterDocument;
import cgl.hpsearch.wsi.schemas.wsa.ReplyAfterType;
import cgl.hpsearch.wsi.schemas.wsa.ReplyToDocument;
import cgl.hpsearch.wsi.schemas.wsa.ToDocument;

import java.util.Hashtable;

/**
 * Holds the WS-Addressing header blocks of a message, plus any
 * other headers in nonWSA
 */
public class MessageHeaders {

    // MessageHeaderFactory.marshall reads these directly, so marshalling creates no unset block
    ActionDocument action = null;
    FromDocument from = null;
    ToDocument to = null;
    MessageIDDocument msgId = null;
    FaultToDocument faultTo = null;
    RelatesToDocument relatesTo = null;
    ReplyToDocument replyTo = null;
    ReplyAfterDocument replyAfter = null;
    // This is used to store any extension headers
    public Hashtable nonWSA = new Hashtable();

    /**
     * Fills every block that is still null with an empty document and leaves blocks already set
     * untouched. Afterwards all eight fields are non-null.
     */
    private void createNewHeaders() {
        if (action == null) {
            action = ActionDocument.Factory.newInstance();
        }
        if (from == null) {
            from = FromDocument.Factory.newInstance();
        }
        if (to == null) {
            to = ToDocument.Factory.newInstance();
        }
        if (msgId == null) {
            msgId = MessageIDDocument.Factory.newInstance();
        }
        if (faultTo == null) {
            faultTo = FaultToDocument.Factory.newInstance();
        }
        if (relatesTo == null) {
            relatesTo = RelatesToDocument.Factory.newInstance();
        }
        if (replyTo == null) {
            replyTo = ReplyToDocument.Factory.newInstance();
        }
        if (replyAfter == null) {
            replyAfter = ReplyAfterDocument.Factory.newInstance();
        }
    }

    /**
     * @return Returns a reference to the actionDocument
     */
    public final ActionDocument getAction() {
        // Reading through a getter creates the block, so marshall will then emit it even if
        // nothing is filled in. This holds for every getter below.
        if (action == null) {
            action = ActionDocument.Factory.newInstance();
        }
        return action;
    }

    /**
     * @param action sets the reference to the actionDocument
     */
    public final void setAction(ActionDocument action) {
        // Passing null clears the block: marshall then skips it, and the next getAction creates a
        // new empty one. The same holds for each setter.
        this.action = action;
    }


    /**
     * @return Returns the faultTo.
     */
    public final FaultToDocument getFaultTo() {
        if (faultTo == null) {
            faultTo = FaultToDocument.Factory.newInstance();
        }
        return faultTo;
    }

    /**
     * @param faultTo The faultTo to set. sets the reference to faultTo document
     */
    public final void setFaultTo(FaultToDocument faultTo) {
        this.faultTo = faultTo;
    }

    /**
     * @return Returns the from.
     */
    public final FromDocument getFrom() {
        // MessageHeaderFactory.getEndpointReference goes through this getter, so asking for the
        // reference of headers with no From block leaves an empty From block behind.
        if (from == null) {
            from = FromDocument.Factory.newInstance();
        }
        return from;
    }

    /**
     * @param from The from to set.
     */
    public final void setFrom(FromDocument from) {
        this.from = from;
    }

    /**
     * @return Returns the msgId.
     */
    public final MessageIDDocument getMsgId() {
        if (msgId == null) {
            msgId = MessageIDDocument.Factory.newInstance();
        }
        return msgId;
    }

    /**
     * @param msgId The msgId to set.
     */
    public final void setMsgId(MessageIDDocument msgId) {
        this.msgId = msgId;
    }

    /**
     * @return Returns the relatesTo.
     */
    public final RelatesToDocument getRelatesTo() {
        if (relatesTo == null) {
            relatesTo = RelatesToDocument.Factory.newInstance();
        }
        return relatesTo;
    }

    /**
     * @param relatesTo The relatesTo to set.
     */
    public final void setRelatesTo(RelatesToDocument relatesTo) {
        this.relatesTo = relatesTo;
    }

    /**
     * @return Returns the replyAfter.
     */
    public final ReplyAfterDocument getReplyAfter() {
        if (replyAfter == null) {
            replyAfter = ReplyAfterDocument.Factory.newInstance();
        }
        return replyAfter;
    }

    /**
     * @param replyAfter The replyAfter to set.
     */
    public final void setReplyAfter(ReplyAfterDocument replyAfter) {
        this.replyAfter = replyAfter;
    }

    /**
     * @return Returns the replyTo.
     */
    public final ReplyToDocument getReplyTo() {
        if (replyTo == null) {
            replyTo = ReplyToDocument.Factory.newInstance();
        }
        return replyTo;
    }

    /**
     * @param replyTo The replyTo to set.
     */
    public final void setReplyTo(ReplyToDocument replyTo) {
        this.replyTo = replyTo;
    }

    /**
     * @return Returns the to.
     */
    public final ToDocument getTo() {
        if (to == null) {
            to = ToDocument.Factory.newInstance();
        }
        return to;
    }

    /**
     * @param to The to to set.
     */
    public final void setTo(ToDocument to) {
        this.to = to;
    }

    /**
     * Returns the empty string only when the MessageID block is unset. An existing block is read
     * through the string value of its MessageID element.
     */
    public String xGetMessageID() {
        if (msgId != null) {
            return msgId.getMessageID().getStringValue();
        }
        return "";
    }

    /**
     * Same pattern as xGetMessageID: the To element's text, or the empty string when the block is
     * unset.
     */
    public String xGetTo() {
        if (to != null) {
            return to.getTo().getStringValue();
        }
        return "";
    }

    /**
     * From holds an endpoint reference, so the value read is the Address inside it rather than the
     * element's own text.
     */
    public String xGetFrom() {
        if (from != null) {
            return from.getFrom().getAddress().getStringValue();
        }
        return "";
    }

    public String xGetAction() {
        if (action != null) {
            return action.getAction().getStringValue();
        }
        return "";
    }

    /**
     * Like xGetFrom, reads the Address inside the ReplyTo endpoint reference.
     */
    public String xGetReplyTo() {
        if (replyTo != null) {
            return replyTo.getReplyTo().getAddress().getStringValue();
        }
        return "";
    }

    public String xGetRelatesTo() {
        if (relatesTo != null) {
            return relatesTo.getRelatesTo().getStringValue();
        }
        return "";
    }

    public String xGetReplyAfter() {
        if (replyAfter != null) {
            return replyAfter.getReplyAfter().getStringValue();
        }
        return "";
    }

    /**
     * Creates the document and its MessageID element only when they are missing, then overwrites
     * the value. For example, xSetMessageID("a") followed by xSetMessageID("b") leaves a single
     * element whose value is b.
     */
    public void xSetMessageID(String value) {
        if (msgId == null) {
            msgId = MessageIDDocument.Factory.newInstance();
        }
        MessageIDDocument doc = msgId;
        AttributedURI uri = doc.getMessageID();
        if (uri == null) {
            uri = doc.addNewMessageID();
        }
        uri.setStringValue(value);
    }

    /**
     * Same create-if-missing then overwrite steps as xSetMessageID, applied to the To element.
     */
    public void xSetTo(String value) {
        if (to == null) {
            to = ToDocument.Factory.newInstance();
        }
        ToDocument doc = to;
        AttributedURI uri = doc.getTo();
        if (uri == null) {
            uri = doc.addNewTo();
        }
        uri.setStringValue(value);
    }

    /**
     * Reuses an existing Address and sets its value, so repeated calls overwrite rather than add.
     */
    public void xSetFrom(String value) {
        if (from == null) {
            from = FromDocument.Factory.newInstance();
        }
        FromDocument doc = from;
        // Two levels are filled in: the From endpoint reference, then its Address. Each is added
        // only when absent.
        EndpointReferenceType eprURI = doc.getFrom();
        if (eprURI == null) {
            eprURI = doc.addNewFrom();
        }
        AttributedURI uri = eprURI.getAddress();
        if (uri == null) {
            uri = eprURI.addNewAddress();
        }
        uri.setStringValue(value);
    }

    /**
     * Same create-if-missing then overwrite steps, applied to the Action element.
     */
    public void xSetAction(String value) {
        if (action == null) {
            action = ActionDocument.Factory.newInstance();
        }
        ActionDocument doc = action;
        AttributedURI uri = doc.getAction();
        if (uri == null) {
            uri = doc.addNewAction();
        }
        uri.setStringValue(value);
    }

    /**
     * Like xSetFrom, a repeated call overwrites the ReplyTo reference's Address.
     */
    public void xSetReplyTo(String value) {

        if (replyTo == null) {
            replyTo = ReplyToDocument.Factory.newInstance();
        }
        ReplyToDocument doc = replyTo;
        // Same two-level fill as xSetFrom: the ReplyTo reference first, then its Address.
        EndpointReferenceType eprURI = doc.getReplyTo();
        if (eprURI == null) {
            eprURI = doc.addNewReplyTo();
        }
        AttributedURI uri = eprURI.getAddress();
        if (uri == null) {
            uri = eprURI.addNewAddress();
        }
        uri.setStringValue(value);
    }

    public void xSetRelatesTo(String value) {

        if (relatesTo == null) {
            relatesTo = RelatesToDocument.Factory.newInstance();
        }
        RelatesToDocument doc = relatesTo;
        // RelatesTo holds a Relationship rather than an AttributedURI, but its value is still set
        // as the element's string content.
        Relationship uri = doc.getRelatesTo();
        if (uri == null) {
            uri = doc.addNewRelatesTo();
        }
        uri.setStringValue(value);
    }

    public void xSetReplyAfter(String value) {

        if (replyAfter == null) {
            replyAfter = ReplyAfterDocument.Factory.newInstance();
        }
        ReplyAfterDocument doc = replyAfter;
        // The value goes straight into the ReplyAfter element's text, the same way as for the
        // URI-valued blocks.
        ReplyAfterType eprURI = doc.getReplyAfter();
        if (eprURI == null) {
            eprURI = doc.addNewReplyAfter();
        }
        eprURI.setStringValue(value);
    }
}
