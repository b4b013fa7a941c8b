// Stand-in for the message broker's client library's service exception, handed on to ActiveMQ.
package cgl.narada.service;

public class ServiceException extends Exception {
    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
