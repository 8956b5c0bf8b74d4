// Stands in for the platform's instance settings: app split from the appSplit property.
package kd.bos.instance;

public class Instance {

    public static boolean isAppSplit() {
        return Boolean.getBoolean("appSplit");
    }
}
