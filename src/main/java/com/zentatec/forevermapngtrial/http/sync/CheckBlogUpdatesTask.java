/*
 * Fetches the blog's RSS feed for the selected language in the background, keeps only the text of
 * the first non-empty pubDate element, and on the UI thread saves that value in the preferences
 * under a language-specific key. onPreExecute builds the request, and doInBackground runs it and
 * feeds the body to a SAX parser driven by one shared static handler. onPostExecute stores the
 * result and refreshes the blog menu item of the current activity. A null result, as after a
 * non-200 status, leaves the preferences and the menu untouched.
 */
package com.zentatec.forevermapngtrial.http.sync;

import android.os.AsyncTask;

import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.ui.activity.BlogActivity;
import com.zentatec.forevermapngtrial.ui.activity.PreferencesBaseActivity;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Task used to check if there are any new articles on the blog rss feed
 * 
 */
public class CheckBlogUpdatesTask extends AsyncTask<Void, Void, String> {

	/**
	 * Flag used to inform if the task is called when the blog is opened (the
	 * fetched blog date is then also stored as the last blog open date)
	 */
	private boolean whenOpeningBlog;
	
    /**
     * Feed request
     */
    private HttpGet request;
	
	/**
	 * Constructor
	 */
	public CheckBlogUpdatesTask(boolean whenOpeningBlog) {
		 this.whenOpeningBlog = whenOpeningBlog;
       
	}
	
	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPreExecute()
	 */
	@Override
	protected void onPreExecute() {
	    super.onPreExecute();
	    
        // The language is read on the UI thread through the current activity and picks which blog
        // base URL the feed is taken from.
        String selectedLanguage = ((ForeverMapApplication) BaseActivity.currentActivity.getApplicationContext()).getApplicationPreferences().getStringPreference("selectedLanguage");
        
        // the build environment is fixed to production
        if (!"production".equals("production")) {
            request = new HttpGet(BlogActivity.getTestBlogURL(selectedLanguage) + "rss");
        } else {
            // The feed address is the blog base URL for that language with "rss" appended.
            request = new HttpGet(BlogActivity.getProductionBlogURL(selectedLanguage) + "rss");
        }
    }

    /* (non-Javadoc)
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    @Override
    protected String doInBackground(Void... params) {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        // The handler is a single static instance reused by every run; its startDocument clears
        // the state left by the previous parse.
        RSSFeedParseHandler parsingHandler = RSSFeedParseHandler.getInstance();
        try {
            HttpResponse response = httpClient.execute(request);
            // Any status other than 200 ends the task with null before parsing, so nothing is
            // stored.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                return null;
            }
            InputStream is = response.getEntity().getContent();

            SAXParser saxParser = SAXParserFactory.newInstance().newSAXParser();
            // The handler throws a SAXException as soon as the first non-empty pubDate closes, so
            // parsing normally ends through the catch below rather than at the end of the feed.
            saxParser.parse(is, parsingHandler);
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        // Reached after that deliberate stop as well as after a complete parse, so the date
        // collected so far is returned even though an exception was caught and printed.
        return parsingHandler.getLastPostPublishDate();
    }
    
    /* (non-Javadoc)
     * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
     */
    @Override
    protected void onPostExecute(String blogDate) {

		// Null means no date was obtained, and then nothing is written or refreshed.
		if (blogDate != null) {
			ForeverMapApplication forevermapApp = (ForeverMapApplication) BaseActivity.currentActivity
					.getApplicationContext();
			ApplicationPreferences preferences = forevermapApp
					.getApplicationPreferences();

			String selectedLanguage = preferences
					.getStringPreference("selectedLanguage");

			String lastBlogDateKey;

			// Only "de" gets its own key; every other language shares one, e.g. "fr" writes to
			// "lastBlogDate".
			if (selectedLanguage.equals("de")) {
				lastBlogDateKey = "lastDEBlogDate";
			} else {
				lastBlogDateKey = "lastBlogDate";
			}
			preferences.setPreference(lastBlogDateKey, blogDate);

			// When the check runs while the blog is being opened, the same value is also recorded
			// as the last open date, under the matching language key.
			if (this.whenOpeningBlog) {
				String lastBlogOpenDateKey;
				if (selectedLanguage.equals("de")) {
					lastBlogOpenDateKey = "lastDEBlogOpenDate";
				} else {
					lastBlogOpenDateKey = "lastBlogOpenDate";
				}
				preferences.setPreference(lastBlogOpenDateKey, blogDate);
			}
			// Both values are set first and then persisted with a single save.
			preferences.savePreferences();

			// The menu item is refreshed only when the current activity is one of the two types
			// offering updateBlogMenuItem; any other activity is left as it is.
			if (BaseActivity.currentActivity instanceof BaseActivity) {
				((BaseActivity) BaseActivity.currentActivity)
						.updateBlogMenuItem(ForeverMapUtils
						.areNewBlogArticlesAvailable(BaseActivity.currentActivity));
			} else if (BaseActivity.currentActivity instanceof PreferencesBaseActivity) {
				((PreferencesBaseActivity) BaseActivity.currentActivity)
						.updateBlogMenuItem(ForeverMapUtils
						.areNewBlogArticlesAvailable(BaseActivity.currentActivity));
			}
		}
	}

	 /**
     * Feed parse handler
     * 
     */
    private static class RSSFeedParseHandler extends DefaultHandler {

           
        /**
         * True only between a pubDate start tag and its end tag, so characters() collects no text
         * from other elements.
         */
        private boolean insideLastPostPublishDate;
	    
        private String lastPostPublishDate;

        /**
         * Created lazily on first use and then shared by every task.
         */
        private static RSSFeedParseHandler instance;
	    
        static RSSFeedParseHandler getInstance() {
            if (instance == null) {
                instance = new RSSFeedParseHandler();
            }
            return instance;
        }
	    
        String getLastPostPublishDate() {
            return lastPostPublishDate;
        }


        /* (non-Javadoc)
         * @see org.xml.sax.helpers.DefaultHandler#startDocument()
         */
        @Override
        public void startDocument() throws SAXException {
            insideLastPostPublishDate = false;
            lastPostPublishDate = null;
        }

        /* (non-Javadoc)
         * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
         */
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            
            // Tag names are compared case-insensitively, so "PUBDATE" matches as well.
            if (localName.equalsIgnoreCase("pubDate")) {
                insideLastPostPublishDate = true;
            }
        }

        /* (non-Javadoc)
         * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
         */
        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (localName.equalsIgnoreCase("pubDate")) {
                insideLastPostPublishDate = false;
                //here, we don't need to parse the entire feed, so just stop
                if (lastPostPublishDate != null) {
                    // Stopping only once text was collected means an empty pubDate does not end
                    // parsing, and the next pubDate is read instead.
                    throw new SAXException();
                }
            }
        }

        /* (non-Javadoc)
         * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
         */
        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            if (insideLastPostPublishDate) {
                String chunk = new String(ch, start, length);
                // SAX may deliver one element's text across several calls, so the chunks are
                // joined; e.g. "ab" followed by "cd" gives "abcd".
                lastPostPublishDate = lastPostPublishDate == null ? chunk : lastPostPublishDate + chunk;
            }
        }
    }
}
