// Stand-in for the message broker's client library's event listener, handed on to ActiveMQ.
package cgl.narada.service.client;

import cgl.narada.event.NBEvent;

public interface NBEventListener {
    void onEvent(NBEvent nbEvent);
}
