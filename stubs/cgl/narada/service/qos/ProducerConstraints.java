// Stand-in for the message broker's client library's producer constraints: only declared by the
// project, no member of it is called.
package cgl.narada.service.qos;

public class ProducerConstraints {
}
