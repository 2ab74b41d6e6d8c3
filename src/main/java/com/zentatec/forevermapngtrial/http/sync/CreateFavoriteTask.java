/*
 * Sends one local favorite to the server as a createBookmark request and, on success, copies the
 * server-assigned id and timestamp back into the local record. The constructor sets the request
 * type and parameter on the SyncFavoritesTask base, which also supplies the statusCode and parser
 * read in onPostExecute. A 401 response can start a login followed by a single retry.
 */
package com.zentatec.forevermapngtrial.http.sync;

import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.database.RecentFavoriteDAO;
import com.zentatec.forevermapngtrial.http.ServerStatusResponse;
import com.zentatec.forevermapngtrial.model.RecentFavoriteItem;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.util.jsonparsing.FavoritesSyncParsingData;

import org.apache.http.HttpResponse;

/**
 * Task which creates a bookmark on the server
 * 
 */
public class CreateFavoriteTask extends SyncFavoritesTask {
    
	/** The reference to the application */
    private ForeverMapApplication mapApp = (ForeverMapApplication) BaseActivity.currentActivity.getApplicationContext();
    
    /** The recentFavoriteItem to be created on the server */
	private RecentFavoriteItem favorite;
    
	/**
	 * Constructor
	 * 
	 * @param favorite the RecentFavoriteItem to be created
	 */
	public CreateFavoriteTask(RecentFavoriteItem favorite, boolean allowLogin) {
		super(allowLogin);
		
		setRequestType("createBookmark");
		addRequestParam("bookmark",
				FavoritesSyncParsingData.toCSPString(favorite.getPlace()));
		
		this.favorite = favorite;
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(HttpResponse response) {
		RecentFavoriteDAO dao = mapApp.getRecentFavoriteDAO();		
		
		if (response != null) {
			
			// Only an HTTP 200 whose API code is OK changes the local record; other results leave
			// it as it was.
			if (statusCode == 200) {
			    
				if (parser.getResponseStatus().getApiCode() == ServerStatusResponse.SERVER_RESPONSE_OK) {
				    
				    RecentFavoriteItem parsedFavorite = parser.getFavorite();
					favorite.setServerId(parsedFavorite.getServerId());
					favorite.setTimestamp(Long.toString(parsedFavorite.getTimestamp()));
					// Marking the change type as none records that the local favorite now matches
					// the server.
					favorite.setChangeType(RecentFavoriteItem.CHANGE_TYPE_NONE);
					dao.updateFavoriteAttributes(favorite);					
				} 
			} else if (statusCode == 401){
				
				if (isLoginAllowed()) {				
					new LoginTask() {
						@Override
						public void executeOnSuccessfulLogin() {
							// The retry is started only after a successful login and is built with
							// allowLogin false rather than this task's value.
							new CreateFavoriteTask(favorite, false).run();
						}
						
						// A failed login resets the user preferences to their defaults, and the
						// favorite is not sent again.
						@Override
						public void executeOnFailedLogin() {
							//invalid credentials
							// get default user preferences
							UserAccountTask.setUserPreferencesToDefault();						
						}
					}.execute();
				}
			}
		}		
	}
}
