package com.zentatec.forevermapngtrial.http.sync;

import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.database.RecentFavoriteDAO;
import com.zentatec.forevermapngtrial.http.ServerStatusResponse;
import com.zentatec.forevermapngtrial.model.RecentFavoriteItem;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class UpdateFavoriteTask extends SyncFavoritesTask {

	private boolean updatedItem;
	private RecentFavoriteItem favorite;

	/**
	 * Create a new update bookmark task
	 * 
	 * @param fav
	 *            RecentFavoriteItem object to be updated
	 * @param allowRelogin
	 *            Allow new request to be made if user is not logged in anymore
	 */
	public UpdateFavoriteTask(RecentFavoriteItem fav, boolean allowRelogin) {
		super(allowRelogin);
		this.favorite = fav;
		setRequestType(CSP_UPDATE_BOOKMARK);
		addRequestParam("id", Integer.toString(fav.getServerId()));
		// JSONObject.quote escapes the name, so He said "hi" becomes {"name":"He said \"hi\""}.
		addRequestParam("change",
				"{\"name\":" + JSONObject.quote(fav.getPlace().getDisplayedName()) + "}");
	}

	@Override
	protected void onPostExecute(HttpResponse response) {
		RecentFavoriteDAO recentFavoriteDAO = ((ForeverMapApplication) BaseActivity.currentActivity
				.getApplicationContext()).getRecentFavoriteDAO();
		if (response != null) {
			if (statusCode == 200) {
				if (apiCode == ServerStatusResponse.SERVER_RESPONSE_OK) {
					// item updated successfully on server
					updatedItem = true;
					// Holds the server's copy of the favorite. Only its timestamp is copied back,
					// stored as a string.
					RecentFavoriteItem editedFavorite = parser.getFavorite();
					// store server timestamp
					favorite.setTimestamp(Long.toString(editedFavorite
							.getTimestamp()));
					// reset change flag locally
					favorite.setChangeType(RecentFavoriteItem.CHANGE_TYPE_NONE);
					// apply change locally
					recentFavoriteDAO.updateFavoriteAttributes(favorite);
				}
			} else if (statusCode == 401 && isLoginAllowed()) {
				// session expired, let's login again and try again
				new LoginTask() {
					@Override
					public void executeOnSuccessfulLogin() {
						updatedItem = true;
						new UpdateFavoriteTask(favorite, false).run();
					}

					@Override
					public void executeOnFailedLogin() {
						UserAccountTask.setUserPreferencesToDefault();
					}
				}.execute();
			}
		}
		// A favorite whose change type is already 1 keeps it. Every other unsuccessful outcome
		// marks it as 3 and saves it.
		if (!updatedItem
				&& favorite.getChangeType() != RecentFavoriteItem.CHANGE_TYPE_CREATE) {
			// if change request was unsuccessful (no internet, api error etc),
			// mark favorite as updated for next attempt
			favorite.setChangeType(RecentFavoriteItem.CHANGE_TYPE_UPDATE);
			recentFavoriteDAO.updateFavoriteAttributes(favorite);
		}
	}

}
