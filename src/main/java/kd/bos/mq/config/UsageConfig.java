/*
 * Reads the config file afresh on every get() call and builds one RegionDef per region element.
 * RegionDef and QueueDef read their attributes through attribute().
 */
package kd.bos.mq.config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * The MQ config XML that mq.config names: mqconfig, its regions and their queues.
 */
public class UsageConfig {

    private final List<RegionDef> regions = new ArrayList<>();

    /**
     * null when mq.config is unset or names no file.
     */
    public static UsageConfig get() {
        String path = System.getProperty("mq.config");
        // A missing file is not an error; MQAppGroupListener, for one, treats null as nothing to
        // set up.
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        try {
            UsageConfig config = new UsageConfig();
            // Region elements anywhere in the document count. Any failure while parsing or
            // building regions is rethrown as KDException carrying the path.
            NodeList regionList = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path)).getElementsByTagName("region");
            for (int i = 0; i < regionList.getLength(); i++) {
                config.regions.add(new RegionDef((Element) regionList.item(i)));
            }
            return config;
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.mqException, "read mq config " + path + " error: " + e.getMessage());
        }
    }

    public List<RegionDef> getRegions() {
        return regions;
    }

    static String attribute(Element element, String name) {
        // getAttribute alone cannot tell an absent attribute from an empty one, so hasAttribute
        // decides.
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }
}
