package cgl.hpsearch.nb4ws.connector;

import cgl.narada.event.NBEvent;

/**
 * Receives what arrives on an NBConnector's topic.
 */
public interface ConnectorListener {
    /**
     * Called once for each event that NBConnector receives on its topic.
     */
    public void processEvent(NBEvent nbEvent);
}
