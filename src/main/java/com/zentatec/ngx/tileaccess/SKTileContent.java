package com.zentatec.ngx.tileaccess;

import java.util.Arrays;

/**
 * Helps keeping the tile's content.
 */
public class SKTileContent {

    /**
     * Tile's path (starting from map directory) with generic placeholder for all style folders.
     */
    private String tilePath;
    /**
     * The actual tile content.
     */
    private byte[] content;

    /**
     * @param tilePath the path of the tile inside the package
     * @param content  the content of the tile
     */
    public SKTileContent(String tilePath, byte[] content) {
        this.tilePath = tilePath;
        // Null content leaves the field null. Non-null content is copied, so later writes to the
        // caller's array do not alter the stored tile.
        if (content != null) {
            this.content = Arrays.copyOf(content, content.length);
        }
    }


    /**
     * @return the content
     */
    public byte[] getContent() {
        return content;
    }

    /**
     * @return the tilePath
     */
    public String getTilePath() {
        return tilePath;
    }

    /**
     * @param content the content to set
     */
    public void setContent(byte[] content) {
        // Null keeps the previous content rather than clearing it. Non-null content is copied, as
        // in the constructor.
        if (content != null) {
            this.content = Arrays.copyOf(content, content.length);
        }
    }

    /**
     * @param tilePath the tilePath to set
     */
    public void setTilePath(String tilePath) {
        this.tilePath = tilePath;
    }
}
