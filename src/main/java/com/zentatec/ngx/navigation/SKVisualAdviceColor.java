/*
 * Holds the four colour arrays used when drawing an advice. Each starts as a four-element array of
 * zeros. Setters store a copy of the given array and ignore null, so the previous value stays.
 * Getters return the stored array itself.
 */
package com.zentatec.ngx.navigation;

import java.util.Arrays;

/**
 * Class holding the color palette used when drawing advice (for default skin)
 */
public class SKVisualAdviceColor {

	/**
	 * default value = SKColor(0, 0, 0, 0);
	 */
	private float[] allowedStreetColor;

	/**
	 * default value = SKColor(0, 0, 0, 0);
	 */
	private float[] backgroundColor;

	/**
	 * default value = SKColor(0, 0, 0, 0);
	 */
	private float[] forbiddenStreetColor;

	/**
	 * default value = SKColor(0, 0, 0, 0);
	 */
	private float[] routeStreetColor;

	/**
	 * Every array gets its own zeroed instance, so changing one returned array never changes
	 * another field.
	 */
	public SKVisualAdviceColor() {
		allowedStreetColor = new float[]{0, 0, 0, 0};
		forbiddenStreetColor = new float[]{0, 0, 0, 0};
		routeStreetColor = new float[]{0, 0, 0, 0};
		backgroundColor = new float[]{0, 0, 0, 0};
	}

	/**
	 * The live array is returned, so a caller that writes into it changes this object's colour.
	 */
	public float[] getAllowedStreetColor() {
		return allowedStreetColor;
	}

	public float[] getBackgroundColor() {
		return backgroundColor;
	}

	public float[] getForbiddenStreetColor() {
		return forbiddenStreetColor;
	}

	public float[] getRouteStreetColor() {
		return routeStreetColor;
	}

	/**
	 * The length is not checked, so a shorter or longer array replaces the four-element default as
	 * given.
	 */
	public void setAllowedStreetColor(final float[] allowedStreetColor) {
		if (null != allowedStreetColor) {
			this.allowedStreetColor = Arrays.copyOf(allowedStreetColor, allowedStreetColor.length);
		}
	}

	public void setBackgroundColor(final float[] backgroundColor) {
		if (null != backgroundColor) {
			this.backgroundColor = Arrays.copyOf(backgroundColor, backgroundColor.length);
		}
	}

	public void setForbiddenStreetColor(final float[] forbiddenStreetColor) {
		if (null != forbiddenStreetColor) {
			this.forbiddenStreetColor = Arrays.copyOf(forbiddenStreetColor, forbiddenStreetColor.length);
		}
	}

	public void setRouteStreetColor(final float[] routeStreetColor) {
		if (null != routeStreetColor) {
			this.routeStreetColor = Arrays.copyOf(routeStreetColor, routeStreetColor.length);
		}
	}

}
