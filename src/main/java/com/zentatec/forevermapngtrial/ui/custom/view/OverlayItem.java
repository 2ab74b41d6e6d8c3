package com.zentatec.forevermapngtrial.ui.custom.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.ui.activity.MapWorkflowActivity;
import com.zentatec.forevermapngtrial.ui.activity.OnboardAddressSearchActivity;
import com.zentatec.forevermapngtrial.ui.custom.adapter.GenericListAdapter;
import com.zentatec.forevermapngtrial.util.ComputingDistance;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.StringUtils;

/**
 * Custom view that draws a popup on the map
 * 
 */
public class OverlayItem extends View {
	
	private Paint nameTextPaint;
	private  Paint streetTextPaint;
	private  Path path;
	private  String[] nameText;
	private  String[] streetText;
	private  Bitmap leftImage;
	private  Bitmap rightImage;
	private  Paint boxInnerPaint;
	private  Paint boxBorderPaint;
	private RectF boundRect;
	private Context context;
	private int leftImageId;
	private float x;
	private float y;
	private float boxWidth;
	/**
	 * Static, so every OverlayItem shares one value; setPopUpImages overwrites it, and
	 * isNavigationClicked and draw read it for whichever popup is asked.
	 */
	private static float boxHeight;
	private float streetTextWidth, nameTextWidth;
	private  float marginForText;
	private float rating;
	private Bitmap ratingBarEmpty;
	private Bitmap ratingBarFull;
	private Bitmap ratingBarHalf;
	private boolean isInflated;
	private static float  imageMargin;
	private int deviceType;
	private double addToXCoordinate;
	private static final int DEVICE_TABLET_SMALL = 1;
	private static final int DEVICE_PHONE_NORMAL = 2;
	private static final int DEVICE_TABLET_MEDIUM = 3;
	private static final int DEVICE_TABLET_LARGE = 4;
	private int textSizeNameLarge;
	private int textSizeStreetLarge;
	private Paint triangleInnerPaint;
	private int padding;
	private Paint separatorPaint;
	private int screenWidth; 
	private ForeverMapApplication mapApp;
	
	
	public OverlayItem(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		init();
	}
	
	/**
	 * Check if a point is on the clickable part of the popup
	 * @param mapPopup The overlay item
	 * @param xClicked The X coordinate of the clicked point
	 * @param yClicked The Y coordinate of the clicked point
	 * @return boolean value which specifies if the clicked point belongs to the clickable part of the popup
	 */
	public static boolean isPopupClicked(OverlayItem mapPopup, float xClicked, float yClicked)
	{
		// boundRect exists from init but is only filled in draw, so before the first draw it is
		// all zeros and no tap can hit it.
		if (mapPopup.isInflated() && mapPopup.getBounds()!= null) {
			final float left = mapPopup.getBounds().left;
			final float top = mapPopup.getBounds().top;
			final float right = mapPopup.getBounds().right;
			final float bootom = mapPopup.getBounds().bottom;
			
			if(xClicked > left  && xClicked <= right ) {
				if (yClicked >= top && yClicked <= bootom) {
						return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Check if a point is on the navigation part of the popup
	 * @param mapPopup The overlay item
	 * @param xClicked The X coordinate of the clicked point
	 * @param yClicked The Y coordinate of the clicked point
	 * @return boolean value which specifies if the clicked point belongs to the navigation part of the popup
	 */
	public static boolean isNavigationClicked(OverlayItem mapPopup, float xClicked, float yClicked)
	{
		if (mapPopup.isInflated() && mapPopup.getBounds()!= null) {
			final float left = mapPopup.getBounds().left;
			final float top = mapPopup.getBounds().top;
			// The navigation zone is a square of side boxHeight at the box's left edge, covering
			// the left image plus its two margins. Left edge is exclusive, right edge inclusive.
			final float right = mapPopup.getBounds().left + boxHeight;
			final float bootom = mapPopup.getBounds().bottom;
			
			if(xClicked > left  && xClicked <= right ) {
				if (yClicked >= top && yClicked <= bootom) {
						return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Initialize variables
	 */
	private void init()
	{
		// Any screen size other than these four leaves deviceType at 0, so neither switch matches
		// and text sizes and padding stay 0.
		if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			deviceType = DEVICE_TABLET_SMALL;
		} else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
			deviceType = DEVICE_PHONE_NORMAL;
		} else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			deviceType = DEVICE_TABLET_MEDIUM;
		} else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			deviceType = DEVICE_TABLET_LARGE;
		}
		
		mapApp = (ForeverMapApplication) context.getApplicationContext();
		nameTextPaint = new Paint();
		nameTextPaint.setColor(Color.WHITE);
		nameTextPaint.setAntiAlias(true);
		nameTextPaint.setTextAlign(Paint.Align.LEFT);
		nameTextPaint.setTypeface(mapApp.getTypeFace());
		
		streetTextPaint = new Paint();
		streetTextPaint.setColor(Color.WHITE);
		streetTextPaint.setAntiAlias(true);
		streetTextPaint.setTextAlign(Paint.Align.LEFT);
		streetTextPaint.setTypeface(mapApp.getTypeFace());
		
		switch (deviceType) {
			case DEVICE_TABLET_SMALL:
				textSizeNameLarge = (int) ForeverMapUtils.dipToPix(20, context);
				textSizeStreetLarge = (int) ForeverMapUtils.dipToPix(16, context);
				break;
			case DEVICE_PHONE_NORMAL:
				textSizeNameLarge = (int) ForeverMapUtils.dipToPix(18, context);
				textSizeStreetLarge = (int) ForeverMapUtils.dipToPix(14, context);
				break;
			case DEVICE_TABLET_MEDIUM:
				textSizeNameLarge = (int) ForeverMapUtils.dipToPix(23, context);
				textSizeStreetLarge = (int) ForeverMapUtils.dipToPix(19, context);
				break;
			case DEVICE_TABLET_LARGE:
				textSizeNameLarge = (int) ForeverMapUtils.dipToPix(22, context);
				textSizeStreetLarge = (int) ForeverMapUtils.dipToPix(18, context);
				break;
		}
		
		streetTextPaint.setTextSize(textSizeStreetLarge);
		nameTextPaint.setTextSize(textSizeNameLarge);
		
		boxInnerPaint = new Paint();
		// ARGB all zero and then alpha 200 gives black at about 78% opacity (200/255).
		boxInnerPaint.setARGB(0, 0, 0, 0);
		boxInnerPaint.setAlpha(200);
		boxInnerPaint.setAntiAlias(true);
		
		boxBorderPaint = new Paint();
		boxBorderPaint.setARGB(255, 16, 16, 15);
		boxBorderPaint.setAntiAlias(true);
		boxBorderPaint.setStyle(Paint.Style.STROKE);
		boxBorderPaint.setStrokeWidth(2);
		
		triangleInnerPaint = new Paint();
		triangleInnerPaint.setARGB(255, 16, 16, 15);
		triangleInnerPaint.setAntiAlias(true);
		
		separatorPaint = new Paint();
		separatorPaint.setARGB(255, 16, 16, 15);
		separatorPaint.setAntiAlias(true);
		separatorPaint.setStyle(Paint.Style.STROKE);
		separatorPaint.setStrokeWidth(2);
		
		boundRect = new RectF();

		path = new Path();
		path.setFillType(Path.FillType.EVEN_ODD);
		
		switch (deviceType) {
			case DEVICE_TABLET_SMALL:
				padding = 6;
				break;
			case DEVICE_PHONE_NORMAL:
				separatorPaint.setStrokeWidth(1);
				padding = 4;
				break;
			case DEVICE_TABLET_MEDIUM:
				separatorPaint.setStrokeWidth(1);
				padding = 8;
				break;
			case DEVICE_TABLET_LARGE:
				padding = 6;
				break;
		}
	}
	
	@Override
	public void draw(Canvas canvas)
	{
		super.draw(canvas);
		
		// Only the box is shifted by addToXCoordinate; the triangle stays at x.
		final float left = x + (float) addToXCoordinate;
		// The box bottom sits 10px above the anchor and the triangle is 11px tall, so they overlap
		// by 1px and leave no gap; getBoxHeight adds the same 11.
		final float top = y - 10 - boxHeight;
		final float right = x + (float) addToXCoordinate + boxWidth;
		final float bottom = y - 10;

		boundRect.set(left, top, right, bottom);
		// Fill first, then border, so the stroke stays on top of the fill.
		canvas.drawRoundRect(boundRect, 10, 10, boxInnerPaint);
		canvas.drawRoundRect(boundRect, 10, 10, boxBorderPaint);
		// draw the triangle under the point
		path.reset();
		path.moveTo(x, y);
		path.lineTo(x + 10, y - 11);
		path.lineTo(x - 10, y - 11);
		path.lineTo(x, y);
		path.close();
		canvas.drawPath(path, triangleInnerPaint);
		
		float separatorX = left;
		int searchResultType = -1;
		if (BaseActivity.currentActivity instanceof MapWorkflowActivity) {
			searchResultType = ((MapWorkflowActivity) BaseActivity.currentActivity).getTappedSearchResultType();
		}
		// TripAdvisor result: draw the rating bar
		if (searchResultType == 4) {
			// Needs setPopUpImages(..., 4) to have run, since only that decodes ratingBarFull,
			// ratingBarHalf and ratingBarEmpty. The type comes from the current activity, not from
			// setText.
			rating = mapApp.getSearchResultOnSamePosition(MapWorkflowActivity.poiTapped).getTripAdvisorExtraInfo().getRating();
			int ratingint = (int)rating;
			boolean lasthalf = false;
			// Full dots go in slots 0 to ratingint-1, and a half dot goes in slot ratingint when
			// the fraction is at least 0.5. Example: 3.7 gives 3 full and a half in slot 3.
			if (rating > ratingint && rating % 1 >= 0.5) {
				lasthalf = true;
			}
			for(int i = ratingint ; i > 0 ; i --) {
				// Dots start after the left image and three margins, and are centred on the line a
				// quarter of the box height above the bottom.
				canvas.drawBitmap(ratingBarFull, left + leftImage.getWidth() + imageMargin + imageMargin + imageMargin + ratingBarFull.getWidth() * (i-1),
						bottom - boxHeight / 4 - ratingBarFull.getHeight() / 2, null);
			}
			if (lasthalf) {
				canvas.drawBitmap(ratingBarHalf, left + leftImage.getWidth() + imageMargin + imageMargin + imageMargin + ratingBarFull.getWidth() * ratingint,
						bottom - boxHeight / 4 - ratingBarFull.getHeight() / 2, null);
			}
			
			for(int i = lasthalf ? ratingint + 1 : ratingint ; i < 5 ; i ++) {
				canvas.drawBitmap(ratingBarEmpty, left + leftImage.getWidth() + imageMargin + imageMargin + imageMargin + ratingBarFull.getWidth() * i, 
						bottom - boxHeight / 4 - ratingBarFull.getHeight() / 2, null);
			}
			
			// Width is re-measured without the rating bar. A non-zero value makes the name use the
			// top line below.
			streetTextWidth = streetTextPaint.measureText(streetText[0], 0, streetText[0].length()) + imageMargin;
			separatorX += leftImage.getWidth() + imageMargin + ratingBarFull.getWidth() * 5 + imageMargin + imageMargin + imageMargin;

		} else {
			// draw separator line between the left image and the text
			separatorX += leftImage.getWidth() + imageMargin + imageMargin + imageMargin;
			path.reset();
			// The separator sits at left + image width + 2 margins, midway between the image end
			// (1 margin) and the text start (3 margins), and is inset by padding top and bottom.
			path.moveTo(leftImage.getWidth() + left + (imageMargin * 2) - 1, top + padding);
			path.lineTo(leftImage.getWidth() + left + (imageMargin * 2) - 1, bottom - padding);
			path.close();
			canvas.drawPath(path, separatorPaint);
		}
		
		// draw left image
		canvas.drawBitmap(leftImage, left + imageMargin, bottom - (boxHeight / 2) - (leftImage.getHeight() / 2), null);
		
		// draw text
		if (nameText != null) {
			// Zero street width (an empty street string) centres the name vertically; otherwise
			// the name takes the top line, marginForText below the box top.
			if(streetTextWidth != 0) {
				// A second entry means the name was split by wrapping, so only the first part is
				// drawn, followed by "...".
				if (nameText.length > 1 && nameText[1] != null) {
					canvas.drawText(nameText[0] + "...", leftImage.getWidth() + left + imageMargin + imageMargin + imageMargin, top - nameTextPaint.ascent() + marginForText, nameTextPaint);
				} else {
					canvas.drawText(nameText[0], leftImage.getWidth() + left + imageMargin + imageMargin + imageMargin, top - nameTextPaint.ascent() + marginForText, nameTextPaint);
				}
			} else {
				if (nameText.length > 1 && nameText[1] != null) {
					canvas.drawText(nameText[0] + "...", leftImage.getWidth() + left + imageMargin + imageMargin + imageMargin, top + (boxHeight / 2) + (nameTextPaint.getFontSpacing() / 4), nameTextPaint);
				} else {
					canvas.drawText(nameText[0], leftImage.getWidth() + left + imageMargin + imageMargin + imageMargin, top + (boxHeight / 2) + (nameTextPaint.getFontSpacing() / 4), nameTextPaint);
				}
			}
		}
		
		// The street line is drawn only when the street measured non-empty; with an empty name it is centred vertically.
		if(streetTextWidth != 0) {
			if (nameTextWidth != 0) {
				if (streetText.length > 1 && streetText[1] != null) {
					// The street baseline is one name font spacing below the name line, plus the
					// street ascent.
					canvas.drawText(streetText[0] + "...", separatorX, (top + marginForText + nameTextPaint.getFontSpacing() + Math.abs(streetTextPaint.ascent())), streetTextPaint);
				} else {
					canvas.drawText(streetText[0], separatorX, (top + marginForText + nameTextPaint.getFontSpacing() + Math.abs(streetTextPaint.ascent())), streetTextPaint);
				}
			} else {
				if (streetText.length > 1 && streetText[1] != null) {
					canvas.drawText(streetText[0] + "...", separatorX, top + (boxHeight / 2) + (streetTextPaint.getFontSpacing() / 4), streetTextPaint);
				} else {
					canvas.drawText(streetText[0], separatorX, top + (boxHeight / 2) + (streetTextPaint.getFontSpacing() / 4), streetTextPaint);
				}
			}
		}
		// draw right image
		canvas.drawBitmap(rightImage, right - rightImage.getWidth() - imageMargin, bottom - boxHeight / 2 - rightImage.getHeight() / 2, null);
	}
	
	/**
	 * Set the texts of the popup and compute its width
	 * @param nameString The name of the place for which the popup is displayed
	 * @param streetString The street 
	 * @param searchResultType The type of the search result
	 */
	public void setText(String nameString, String streetString, int searchResultType)
	{
		boolean setBoxWidthByName = true;
		nameText = new String[] { nameString };
		streetText = new String[] { streetString };
		
		final int leftImageWidth = leftImage.getWidth();
		final int rightImageWidth = rightImage.getWidth();
		// The maximum box width is the screen width less 5%. Example: 1080 gives 54, so at most
		// 1026. With screenWidth still 0, every text overflows and boxWidth becomes 0.
		final int screenMargin = (screenWidth * 5) / 100;
		
		// TripAdvisor and Foursquare results replace the street with a distance line.
		if(searchResultType == 4 || searchResultType == 5) {
			
			String distance = ComputingDistance.convertAndformatDistance(mapApp.getSearchResultOnSamePosition(MapWorkflowActivity.poiTapped).getDistance(),
					BaseActivity.currentActivity);
			streetText = new String[] { "Distance: " + distance };
		}
		
		// calculate the width of the popup according to the text width
		nameTextWidth = nameTextPaint.measureText(nameText[0], 0, nameText[0].length());
		if (searchResultType == 4) {
			int ratingbarWidth = ratingBarFull.getWidth() * 5;
			streetTextWidth = streetTextPaint.measureText(streetText[0], 0, streetText[0].length()) + ratingbarWidth + imageMargin;
		} else {
			streetTextWidth = streetTextPaint.measureText(streetText[0], 0, streetText[0].length());
		}
		
		if (nameTextWidth > streetTextWidth) {
			setBoxWidthByName = true;
		} else {
			setBoxWidthByName = false;
		}
		// Five margins are added to the image widths. Example: name 300, images 60 and 40, margin
		// 16 give 480. Beyond the limit, the box is clamped and the name wrapped to the remaining
		// width.
		if (nameTextWidth + leftImageWidth + rightImageWidth + (imageMargin * 5) > screenWidth - screenMargin) {
			boxWidth = screenWidth - screenMargin;
			nameText = StringUtils.doWrapping(nameText, boxWidth - leftImageWidth - rightImageWidth - (imageMargin * 5), nameTextPaint);
		} else {
			if (setBoxWidthByName) {
					boxWidth = nameTextPaint.measureText(nameText[0]) + leftImageWidth + rightImageWidth + (imageMargin * 5);
			}
		}
		
		if(searchResultType == 4) {
			// For type 4 the box is clamped but the street line is not wrapped.
			if (streetTextWidth + leftImageWidth + rightImageWidth + (imageMargin * 6) + (ratingBarFull.getWidth() * 5) > screenWidth - screenMargin) {
				boxWidth = screenWidth - screenMargin;
			} else {
				// The street line sets the width only when it is the longer one, so the box
				// follows the longer line.
				if (!setBoxWidthByName) {
					boxWidth = streetTextPaint.measureText(streetText[0]) + leftImageWidth + rightImageWidth + (imageMargin * 7) + (ratingBarFull.getWidth() * 5);
				}
			}
		} else {
			if (streetTextWidth + leftImageWidth + rightImageWidth + (imageMargin * 5) > screenWidth - screenMargin) {
				boxWidth = screenWidth - screenMargin;
				streetText = StringUtils.doWrapping(streetText, boxWidth - leftImageWidth - rightImageWidth - (imageMargin * 5), streetTextPaint);
			} else {
				if (!setBoxWidthByName) {
					boxWidth = streetTextPaint.measureText(streetText[0]) + leftImageWidth + rightImageWidth + (imageMargin * 5);
				}
			}
		}
		
		requestLayout();
		invalidate();
	}
	
	/**
	 * Set coordinates on the screen for the popup
	 * @param x The X coordinate
	 * @param y The Y coordinate
	 * @param shouldBeUp Checks if the popup shouldn't fit the screen at current position
	 */
	public void setScreenCoordinates(float x, float y, boolean shouldBeUp)
	{
		final float density = context.getResources().getDisplayMetrics().density;
		// allow 15dp space between bottom of the popup and the tapped location
		final float deviceDeviation = density * 15;
		
		if (shouldBeUp) {
			// move the popup further up
			if (GenericListAdapter.isOnBoardActivity && OnboardAddressSearchActivity.comeFromList) {
				// Negative y moves up on screen. Example at density 2: 30px normally, 80px when
				// shouldBeUp, 40px for the onboard list.
				y -= 5 * density + deviceDeviation;
			} else {
				y -= 25 * density + deviceDeviation;
			}
		} else {
			y -= deviceDeviation;
		}
		
		this.x = x;
		this.y = y;
		requestLayout();
		invalidate();
	}
	
	/**
	 * Set the width of the screen
	 * @param width The screen width
	 */
	public void setScreenWidth(int width) 
	{
		this.screenWidth = width;
	}

	/**
	 * Check whether the popup is displayed or not
	 * @return true if popup is displayed , false if not
	 */
	public boolean isInflated()
	{
		return isInflated;
	}

	/**
	 * Method used to mark the popup as displayed or not
	 * @param isInflated true if the popup is displayed
	 */
	public void setInflated(boolean isInflated) 
	{
		this.isInflated = isInflated;
	}

	/**
	 * Method used to get the rectangle that represents the popup
	 * @return The rectangle that represents the popup
	 */
	public RectF getBounds()
	{
		return boundRect;
	}

	/**
	 * Method used to get the width of the popup
	 * @return The width of the popup
	 */
	public float getBoxWidth() 
	{
		return boxWidth;
	}

	/**
	 * Method used to get box height of the popup
	 * @return The height of the popup
	 */
	public float getBoxHeight()
	{
		return boxHeight + 11;
	}

	/**
	 * Specifies if the popup is shown on the screen or not
	 * @return true if the popup is fully contained on the screen
	 */
	public boolean fitsTheScreen() 
	{
		// Assumes the box is centred on x and ignores addToXCoordinate. Edges are strict: a box
		// touching either edge does not fit. Example: x 300 and width 200 fit only if screenWidth
		// > 400.
		float left = x - boxWidth / 2;

		if (left > 0 && left + boxWidth < screenWidth) {
			return true;
		}
		return false;
	}

	/**
	 * Set the rating of the search result
	 * @param rating the rating
	 */
	public void setRating(float rating)
	{
		this.rating = rating;
	}
	
	/**
	 * Set the left and right images for the popup
	 * @param showNaviRouteImage Whether the navigation/route image should be shown
	 * @param searchResultType The type of the search result
	 */
	public void setPopUpImages(boolean showNaviRouteImage, int searchResultType)
	{
		
		// popup with the navigation/route image
		if (showNaviRouteImage && searchResultType == -1) {
			// The left icon depends on ForeverMapUtils.isGoogleDevice.
			if (!ForeverMapUtils.isGoogleDevice()) {
				leftImageId = R.drawable.button_quickroute;
			} else {
				leftImageId = R.drawable.icon_map_popup_navigate;
			}
			
			rightImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_map_popup_arrow);
		} else {
			
			if (searchResultType == -1) {
				leftImageId = R.drawable.icon_210_popup_pin;
			} else {
				if(searchResultType == 4) {
					leftImageId = R.drawable.pop_up_tripadvisor;
					int ratingBarFullId = R.drawable.full_dot_tripadvisor_rating;
					ratingBarFull = BitmapFactory.decodeResource(context.getResources(), ratingBarFullId);
					int ratingBarEmptyId = R.drawable.empty_dot_tripadvisor_rating;
					ratingBarEmpty = BitmapFactory.decodeResource(context.getResources(), ratingBarEmptyId);
					int ratingBarHalfId = R.drawable.half_dot_tripadvisor_rating;
					ratingBarHalf = BitmapFactory.decodeResource(context.getResources(), ratingBarHalfId);
				} else {
					if (searchResultType == 5) {
						leftImageId = R.drawable.pop_up_foursquare;
					}
				}
			}
				
			if (searchResultType != -1) {
				// result popup
				rightImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_map_popup_arrow);
			} else {// regular popup
				rightImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_map_popup_check);
			}
		}
		
		// For a type other than -1, 4 or 5, leftImageId keeps the value from the previous call, or
		// 0 if it was never set.
		this.leftImage = BitmapFactory.decodeResource(context.getResources(), leftImageId);
		
		// Must run before setText and draw, which read imageMargin, boxHeight, leftImage and
		// rightImage.
		imageMargin = ForeverMapUtils.dipToPix(8, context);
		boxHeight = leftImage.getHeight() + (imageMargin * 2);
		// Spare vertical space is split into three equal gaps: above the name, between the lines
		// and below the street. Example: boxHeight 92, font spacings 30 and 23 give (92-30-23)/3 =
		// 13.
		marginForText = (boxHeight - nameTextPaint.getFontSpacing() - streetTextPaint.getFontSpacing()) / 3;
	}
	
	/**
	 * Method used to get the left image resource
	 * @return The left image resource
	 */
	public int getLeftImageId()
	{
		return leftImageId;
	}
	
	/**
	 * Add something to the X coordinate desired for the location where the popup should be drawn
	 * @param addToXCoordinate The increase 
	 */
	public void setAddToXCoordinate(double addToXCoordinate)
	{
		this.addToXCoordinate = addToXCoordinate;
	}
}
