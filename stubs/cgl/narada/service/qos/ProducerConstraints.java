// Stand-in for the NaradaBrokering client library's producer constraints: only declared by the
// project, no member of it is called.
package cgl.narada.service.qos;

public class ProducerConstraints {
}
