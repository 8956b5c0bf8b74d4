/*
 * Mutable holder for one vhost string, null until set.
 */
package kd.bos.mq.pigeon;

public class PigeonInfo {

    private String vhost;

    public String getVhost() {
        return vhost;
    }

    public void setVhost(String vhost) {
        this.vhost = vhost;
    }
}
