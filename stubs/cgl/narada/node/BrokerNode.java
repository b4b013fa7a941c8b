// Stand-in for the message broker, handed on to ActiveMQ: an embedded, non-persistent
// ActiveMQ broker listening on all local addresses.
package cgl.narada.node;

import org.apache.activemq.broker.Broker;
import org.apache.activemq.broker.BrokerFilter;
import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.ProducerBrokerExchange;
import org.apache.activemq.command.ActiveMQBytesMessage;
import org.apache.activemq.command.ActiveMQTextMessage;
import org.apache.activemq.command.Message;
import org.apache.log4j.Logger;

public class BrokerNode {
    static Logger log = Logger.getLogger("BrokerNode");

    /**
     * Starts a broker on tcp://0.0.0.0:port. Receivers dispatch on JMSType, so each text or bytes
     * message that arrives without one gets "TextMessage" or "BytesMessage".
     */
    public static BrokerService start(int port) throws Exception {
        BrokerService broker = new BrokerService();
        broker.setBrokerName("BrokerNode-" + port);
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.setPlugins(new BrokerPlugin[]{new BrokerPlugin() {
            public Broker installPlugin(Broker next) {
                return new BrokerFilter(next) {
                    public void send(ProducerBrokerExchange exchange, Message message) throws Exception {
                        if (message.getType() == null) {
                            if (message instanceof ActiveMQTextMessage) {
                                message.setType("TextMessage");
                            } else if (message instanceof ActiveMQBytesMessage) {
                                message.setType("BytesMessage");
                            }
                        }
                        super.send(exchange, message);
                    }
                };
            }
        }});
        broker.addConnector("tcp://0.0.0.0:" + port);
        broker.start();
        broker.waitUntilStarted();
        log.info("Broker listening on tcp://0.0.0.0:" + port);
        return broker;
    }

    /** Optional argument: the port, default 3045. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 3045;
        start(port).waitUntilStopped();
    }
}
