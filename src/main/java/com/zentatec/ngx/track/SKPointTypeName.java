package com.zentatec.ngx.track;

/**
 * The type and the name of a collection of points in a track file.
 */
public class SKPointTypeName {

    private String type;

    private String name;

    public SKPointTypeName(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
