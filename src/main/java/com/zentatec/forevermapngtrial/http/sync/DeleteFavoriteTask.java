/*
 * Asks the server to delete one favorite, identified by its server id, and keeps the local store
 * in step with the outcome. When the server confirms, the row is removed from the database and
 * from the FavoritesActivity map of pending deletions. Otherwise the favorite is marked as a
 * pending delete, put in that map keyed by its latitude and longitude, and saved. A 401 response
 * can start a login followed by one retry.
 */
package com.zentatec.forevermapngtrial.http.sync;

import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.database.RecentFavoriteDAO;
import com.zentatec.forevermapngtrial.http.ServerStatusResponse;
import com.zentatec.forevermapngtrial.model.RecentFavoriteItem;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.ui.activity.FavoritesActivity;
import com.zentatec.ngx.SKPosition;

import org.apache.http.HttpResponse;

/**
 * Task which deletes a bookmark from server
 * 
 */
public class DeleteFavoriteTask extends SyncFavoritesTask {
	
    /** The reference to the application */
	private ForeverMapApplication mapApp = (ForeverMapApplication) BaseActivity.currentActivity.getApplicationContext();
	
	/** The RecentFavoriteItem to be deleted from server */
	private RecentFavoriteItem favorite;
	
	/** Tells if the favorite has been deleted on the server */
	private boolean deletedOnServer;

	/**
	 * Constructor
	 * 
	 * @param favorite the RecentFavoriteItem to be deleted
	 */
	public DeleteFavoriteTask(RecentFavoriteItem favorite, boolean allowLogin) {
		super(allowLogin);
		
		setRequestType("deleteBookmark");
		// The bookmark is identified on the server by its numeric server id, sent as text.
		addRequestParam("id", Integer.toString(favorite.getServerId()));
		
		this.favorite = favorite;
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(HttpResponse response) {
		RecentFavoriteDAO dao = mapApp.getRecentFavoriteDAO();		
		
		if (response != null) {
			if (statusCode == 200) {
			    
				if (apiCode == ServerStatusResponse.SERVER_RESPONSE_OK) {
					// Setting the flag keeps the pending-delete marking at the end of this method
					// from running.
					deletedOnServer = true;
					dao.deleteItemInDB(favorite);
					FavoritesActivity.deletedFavorites.remove(new SKPosition(favorite.getPlace().getLatitude(),
					        favorite.getPlace().getLongitude()));
				}
			} else if (statusCode == 401){
				
				if (isLoginAllowed()) {				
					new LoginTask() {
						@Override
						public void executeOnSuccessfulLogin() {
							// This callback runs only when the login task finishes, after this
							// onPostExecute has already passed the check below, so on the 401 path
							// the favorite is first marked as a pending delete and the retry then
							// deletes it.
							deletedOnServer = true;
							new DeleteFavoriteTask(favorite, false).run();
						}
						
						@Override
						public void executeOnFailedLogin() {
							//invalid credentials
							// set default user preferences
							UserAccountTask.setUserPreferencesToDefault();						
						}
					}.execute();
				}
			}
		}
		
		// Reached for every outcome other than a confirmed delete, including a null response, a
		// status other than 200 or 401, and a 401 without permission to log in.
		if (!deletedOnServer) {
			favorite.setChangeType(RecentFavoriteItem.CHANGE_TYPE_DELETE);					
			FavoritesActivity.deletedFavorites.put(new SKPosition(favorite.getPlace()
			        .getLatitude(), favorite.getPlace().getLongitude()), favorite);
			dao.updateFavoriteAttributes(favorite);
		}
	}
}
