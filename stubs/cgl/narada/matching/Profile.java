// Stand-in for the message broker's client library's subscription profile, handed on to ActiveMQ:
// a profile names the topic subscribed to.
package cgl.narada.matching;

public class Profile {
    private String topic;

    public Profile(String topic) {
        this.topic = topic;
    }

    public String getTopic() {
        return topic;
    }
}
