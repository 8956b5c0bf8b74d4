// Stands in for the platform's pigeon message statuses.
package kd.bos.pigeon.core.support;

public enum MessageStatus {
    READY, RETRY, SUCCESS, DISCARD, FAILED;

    public String getDesc() {
        return name();
    }
}
