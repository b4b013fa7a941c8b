/*
 * Static builders, one per request, with no shared state. Each makes a new XMLBeans document, adds
 * its one root element through the generated addNew method, copies its arguments into that
 * element's fields, and returns the document for the caller to place in a message body. None
 * checks its arguments; strings go in as given.
 */
package cgl.hpsearch.services.BrokerInstantiator;

import cgl.hpsearch.schema.services.BrokerInstantiator.ConnectToDocument;
import cgl.hpsearch.schema.services.BrokerInstantiator.CreateBrokerDocument;
import cgl.hpsearch.schema.services.BrokerInstantiator.DeleteLinkDocument;
import cgl.hpsearch.schema.services.BrokerInstantiator.GetBrokersDocument;
import cgl.hpsearch.schema.services.BrokerInstantiator.GetLinksDocument;
import cgl.hpsearch.schema.services.BrokerInstantiator.KillBrokerDocument;
import cgl.hpsearch.schema.services.BrokerInstantiator.RequestNodeAddressDocument;

/**
 * Builds the body of each request to the broker-instantiation service.
 */
public class BrokerServiceMessageCreator {

    /**
     * An empty path asks the service for its default broker configuration.
     */
    public static CreateBrokerDocument create_CreateBrokerRequest(String configPath) {
        CreateBrokerDocument doc = CreateBrokerDocument.Factory.newInstance();
        // The path is stored as given, so the empty-path meaning rests on the service reading it.
        doc.addNewCreateBroker().setConfigPath(configPath);
        return doc;
    }

    public static ConnectToDocument create_ConnectToRequest(String host, String port, String medium, String configPath) {
        ConnectToDocument doc = ConnectToDocument.Factory.newInstance();
        // Host, port and medium all travel as strings; the port is not parsed here.
        ConnectToDocument.ConnectTo c = doc.addNewConnectTo();
        c.setHost(host);
        c.setPort(port);
        c.setMedium(medium);
        c.setConfigPath(configPath);
        return doc;
    }

    /**
     * Both the link id and the level are stored as strings.
     */
    public static RequestNodeAddressDocument create_RequestNodeAddress(String link, String level) {
        RequestNodeAddressDocument doc = RequestNodeAddressDocument.Factory.newInstance();
        RequestNodeAddressDocument.RequestNodeAddress r = doc.addNewRequestNodeAddress();
        r.setLinkID(link);
        r.setLevel(level);
        return doc;
    }

    public static GetLinksDocument create_GetLinks() {
        GetLinksDocument doc = GetLinksDocument.Factory.newInstance();
        // An empty element: its name alone is the request.
        doc.addNewGetLinks();
        return doc;
    }

    public static DeleteLinkDocument create_RemoveLink(String link) {
        DeleteLinkDocument doc = DeleteLinkDocument.Factory.newInstance();
        // Builds a DeleteLink element carrying only the link id.
        doc.addNewDeleteLink().setLinkID(link);
        return doc;
    }

    public static KillBrokerDocument create_KillBroker(String brokerID) {
        KillBrokerDocument doc = KillBrokerDocument.Factory.newInstance();
        // Builds a KillBroker element carrying only the broker id.
        doc.addNewKillBroker().setBrokerID(brokerID);
        return doc;
    }

    public static GetBrokersDocument create_GetBrokers() {
        GetBrokersDocument doc = GetBrokersDocument.Factory.newInstance();
        // Another empty element, like GetLinks.
        doc.addNewGetBrokers();
        return doc;
    }
}
