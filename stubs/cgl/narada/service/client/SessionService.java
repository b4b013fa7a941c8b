// Stand-in for the message broker's client library's session service, handed on to ActiveMQ.
package cgl.narada.service.client;

public class SessionService {
    public static ClientService getClientService(int entityId) {
        return new ClientService(entityId);
    }
}
