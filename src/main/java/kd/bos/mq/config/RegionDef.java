/*
 * Holds a region element's name and appid, with a QueueDef for each queue element inside it.
 */
package kd.bos.mq.config;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RegionDef {

    private final String name;
    private final String appid;
    private final List<QueueDef> queues = new ArrayList<>();

    RegionDef(Element element) {
        name = UsageConfig.attribute(element, "name");
        appid = UsageConfig.attribute(element, "appid");
        // getElementsByTagName searches all descendants in document order, so a queue nested
        // deeper than a direct child is also included.
        NodeList queueList = element.getElementsByTagName("queue");
        for (int i = 0; i < queueList.getLength(); i++) {
            queues.add(new QueueDef((Element) queueList.item(i)));
        }
    }

    public String getName() {
        return name;
    }

    public String getAppid() {
        return appid;
    }

    /**
     * The live list is returned, not a copy.
     */
    public List<QueueDef> getQueues() {
        return queues;
    }

    @Override
    public String toString() {
        return name;
    }
}
