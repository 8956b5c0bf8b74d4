// Stands in for the platform's description of a service instance.
package kd.bos.pigeon.core.support.instance;

public class ServiceInfo {

    private final String ip;
    private final int rpcPort;

    public ServiceInfo(String ip, int rpcPort) {
        this.ip = ip;
        this.rpcPort = rpcPort;
    }

    public String getInstanceId() {
        return ip + ":" + rpcPort;
    }

    public String getIp() {
        return ip;
    }

    public int getRpcPort() {
        return rpcPort;
    }
}
