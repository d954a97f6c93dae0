// Stand-in for PMWeather's StormType: a namespaced storm kind.
package dev.protomanly.pmweather.weather.storms;

public class StormType {
    public static final StormType SQUALL = new StormType("pmweather", "squall");
    public static final StormType CYCLONE = new StormType("pmweather", "cyclone");
    private final String namespace;
    private final String id;

    public StormType(String namespace, String id) {
        this.namespace = namespace;
        this.id = id;
    }

    public String getId() {
        return namespace + ":" + id;
    }
}
