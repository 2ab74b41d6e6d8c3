package com.zentatec.ngx.tileaccess;

/**
 * An interface used for tile download callback.
 */
public interface SKTileAccessListener {

	/**
	 * Tile downloaded callback method.
	 * @param x x component of the tile coordinate.
	 * @param y y component of the tile coordinate.
	 * @param zoom zoom level of the tile.
	 */
	public void onTileDownloaded(int x, int y, int zoom);

}
