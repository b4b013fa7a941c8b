package cgl.hpsearch.wsi.utils;

import cgl.hpsearch.wsi.schemas.wsa.EndpointReferenceType;

/**
 * A WS-Addressing endpoint reference, as taken from a message's From header.
 */
public class EndPointReference {

    /**
     * The reference is kept as given.
     */
    EndpointReferenceType epr;

    public EndPointReference(EndpointReferenceType epr) {
        this.epr = epr;
    }
}
