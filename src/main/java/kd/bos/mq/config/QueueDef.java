/*
 * Holds one queue element's attributes, read once. A missing name, appid or consumer attribute
 * becomes null, and sequential is true only when its text is true in any letter case.
 */
package kd.bos.mq.config;

import org.w3c.dom.Element;

/**
 * A queue of the config; its name is the broker's queue name.
 */
public class QueueDef {

    private final String name;
    private String appid;
    private final String consumer;
    private final boolean sequential;

    QueueDef(Element element) {
        name = UsageConfig.attribute(element, "name");
        appid = UsageConfig.attribute(element, "appid");
        consumer = UsageConfig.attribute(element, "consumer");
        sequential = Boolean.parseBoolean(element.getAttribute("sequential"));
    }

    public String getName() {
        return name;
    }

    public String getAppid() {
        return appid;
    }

    /**
     * appid is the only field that can change after construction.
     */
    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getConsumer() {
        return consumer;
    }

    public boolean isSequential() {
        return sequential;
    }
}
