// Stand-in for the NaradaBrokering client library's event producer, handed on to ActiveMQ. Only
// declared so far; its publishing members come with the first caller that publishes through it.
package cgl.narada.service.client;

public class EventProducer {
}
