// Stands in for the platform's pigeon broadcast message: app id, bytes and the time it was queued.
package kd.bos.pigeon.core.data;

import java.io.Serializable;

public class PigeonBroadcastMessageDTO implements Serializable {

    private final String appId;
    private final byte[] message;
    private final long addTime;

    public PigeonBroadcastMessageDTO(String appId, byte[] message, long addTime) {
        this.appId = appId;
        this.message = message;
        this.addTime = addTime;
    }

    public String getAppId() {
        return appId;
    }

    public byte[] getMessage() {
        return message;
    }

    public long getAddTime() {
        return addTime;
    }
}
