// Stand-in for the message broker's client library's event, handed on to ActiveMQ: the body and
// properties of a received JMS message.
package cgl.narada.event;

import java.util.Hashtable;

public class NBEvent {
    private byte[] payload;
    private Hashtable properties;

    public NBEvent(byte[] payload, Hashtable properties) {
        this.payload = payload;
        this.properties = properties;
    }

    public byte[] getContentPayload() {
        return payload;
    }

    public Hashtable getEventProperties() {
        return properties;
    }
}
