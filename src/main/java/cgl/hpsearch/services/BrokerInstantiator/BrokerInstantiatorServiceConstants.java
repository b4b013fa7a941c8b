/*
 * String constants only: seven request actions sharing one prefix that ends in Actions/, and one
 * response action one level above it.
 */
package cgl.hpsearch.services.BrokerInstantiator;

/**
 * The wsa:Action values of the broker-instantiation service: one per request, and the one its
 * replies carry.
 */
public interface BrokerInstantiatorServiceConstants {
    public static final String ACTION_CREATE_BROKER = "http://www.hpsearch.org/schemas/2005/02/BrokerService/Actions/CreateBroker";
    public static final String ACTION_CONNECT_TO = "http://www.hpsearch.org/schemas/2005/02/BrokerService/Actions/ConnectTo";
    public static final String ACTION_GET_NODE_ADDRESS = "http://www.hpsearch.org/schemas/2005/02/BrokerService/Actions/GetNodeAddress";
    public static final String ACTION_GET_LINKS = "http://www.hpsearch.org/schemas/2005/02/BrokerService/Actions/GetLinks";
    public static final String ACTION_DELETE_LINK = "http://www.hpsearch.org/schemas/2005/02/BrokerService/Actions/DeleteLink";
    public static final String ACTION_DELETE_BROKER = "http://www.hpsearch.org/schemas/2005/02/BrokerService/Actions/DeleteBroker";
    public static final String ACTION_GET_BROKERS = "http://www.hpsearch.org/schemas/2005/02/BrokerService/Actions/GetBrokers";
    /**
     * A single value for every reply, so a reply's kind follows from its body rather than its
     * action.
     */
    public static final String ACTION_RESPONSE = "http://www.hpsearch.org/schemas/2005/02/BrokerService/Response";
}
