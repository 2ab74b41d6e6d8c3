package com.zentatec.ngx.wikitravel;

import com.zentatec.ngx.MapRenderer;
import com.zentatec.ngx.search.SKSearchListener;

/**
 * SKWikiTravelManager class is meant to download and search articles
 * and to get the downloaded articles and packages
 *
 */
public class SKWikiTravelManager {

    /**
     * Value used for article search to check the proximity of the term
     */
    public static final byte SEARCH_MATCH_PROXIMITY = 0;
    /**
     * Value used for article search to check the existence of the term
     */
    public static final byte SEARCH_MATCH_CIWORD = 1;
    /**
     * Value used for article search to check the presence of the term
     */
    public static final byte SEARCH_MATCH_FULLY = 2;

    /**
     * Value used for article search, set to search all articles
     */
    public static final byte SEARCH_ARTICLE_ALL = 0;
    /**
     * Value used for article search, set to search installed articles
     */
    public static final byte SEARCH_ARTICLE_INSTALLED = 1;
    /**
     * Value used for article search, set to search for top installed articles
     */
    public static final byte SEARCH_ARTICLE_TOP_INSTALLED = 2;
    /**
     * Value used for article search, set to search for direct children
     */
    public static final byte SEARCH_CHILDREN_NUMBER_DIRECT = 0;
    /**
     * Value used for article search, set to search for total children
     */
    public static final byte SEARCH_CHILDREN_NUMBER_TOTAL = 1;

    /**
     * Shared renderer singleton, so every manager delegates to the same instance.
     */
    private MapRenderer mapRenderer;

    /**
     * Constructor
     *
     * @param wikiTravelListener the listener for the downloads
     * @param searchListener     the listener for the search
     */
    public SKWikiTravelManager(SKWikiTravelListener wikiTravelListener, SKSearchListener searchListener) {
        // The listeners are registered on the shared renderer rather than held by this manager.
        mapRenderer = MapRenderer.getInstance();
        mapRenderer.setWikiTravelListener(wikiTravelListener);
        mapRenderer.setSearchListener(searchListener);
    }

    /**
     * Add a package path to the manager
     *
     * @param path     path to the package
     * @param socrreId the socrre ID of the package
     * @param version  the version of the package
     * @return the result (true/false) of the add package call to MapRenderer
     */
    public boolean addPackage(String path, String socrreId, String version) {
        // The id is a String here, while cancelArticleLoad and getArticle take a long id.
        return mapRenderer.wikitraveladdpackage(path, socrreId, version);
    }

    /**
     * Calls MapRenderer in order to cancel the load of the specified article
     *
     * @param packagePath path to the package
     * @param socrreId    the socrre id of the article
     */
    public void cancelArticleLoad(String packagePath, long socrreId) {
        // Stops loading the article with this id from the given package.
        mapRenderer.cancelarticleload(packagePath, socrreId);
    }

    /**
     * Calls MapRenderer in order to cancel the download of the index file
     *
     * @param indexPath path to the index file
     */
    public void cancelDownloadIndexFile(String indexPath) {
        // Takes the same path that was given to downloadIndexFile.
        mapRenderer.canceldownloadwikitravelindex(indexPath);
    }

    /**
     * Calls MapRenderer to cancel the search
     */
    public void cancelSearch() {
        // Takes no search id, so it is not tied to any one search started with startSearch.
        mapRenderer.cancelsearch();
    }

    /**
     * Calls MapRenderer to delete the package specified by the path
     *
     * @param path path to the package
     * @return the result of the delete packages call for MapRenderer
     */
    public boolean deletePackage(String path) {
        return mapRenderer.wikitraveldeletepackage(path);
    }

    /**
     * Calls the download wikitravel index file from MapRenderer
     *
     * @param indexPath path to the index file
     * @return the result of the call for the MapRenderer
     */
    public boolean downloadIndexFile(String indexPath) {
        return mapRenderer.downloadwikitravelindex(indexPath);
    }

    /**
     * Gets the WikiTravel article, using the MapRenderer
     *
     * @param packagePath the path to the package
     * @param id          the id of the article, within the package
     * @return the article (WikiTravel info)
     */
    public SKWikiTravelArticle getArticle(String packagePath, long id) {
        // The id is looked up within the given package, so the same id in another package names a
        // different article.
        return mapRenderer.getwikitravelarticle(packagePath, id);
    }

    /**
     * Gets the list of installed index files
     *
     * @return list of paths to the installed index files
     */
    public String[] getInstalledIndexFiles() {
        return mapRenderer.getwikitravelinstalledindexes();
    }

    /**
     * Gets the package size to be downloaded
     *
     * @param packagePath path to the package
     * @param id          id of the package
     * @return size of the package to be downloaded
     */
    public int getPackageDownloadSize(String packagePath, long id) {
        // The size comes straight from the renderer.
        return mapRenderer.getwikitravelpackagedownloadsize(packagePath, id);
    }

    /**
     * Gets the packages for the language of the given index file
     *
     * @param indexFilePath the index file used to get the packages list
     * @return list of {@link com.zentatec.ngx.wikitravel.SKWikiTravelPackage}
     */
    public SKWikiTravelPackage[] getPackagesForLanguage(String indexFilePath) {
        // The result lists the packages for the language of this index file.
        return mapRenderer.wikitravelpackages(indexFilePath);
    }

    /**
     * Starts the search on the index file specified
     *
     * @param searchId       search id
     * @param indexFile      index file path
     * @param searchString   the string to search in the index
     * @param matchType      matchingType
     * @param articleMatch   articleMatch
     * @param childrenNumber childrenNumber
     * @return the result of the search call for MapRenderer
     */
    public int startSearch(long searchId, String indexFile, String searchString, int matchType, int articleMatch, int childrenNumber) {
        // matchType takes a SEARCH_MATCH_* value, articleMatch a SEARCH_ARTICLE_* value and
        // childrenNumber a SEARCH_CHILDREN_NUMBER_* value. All three are byte constants widened to
        // int. SEARCH_MATCH_PROXIMITY, SEARCH_ARTICLE_ALL and SEARCH_CHILDREN_NUMBER_DIRECT are
        // all 0, so a value passed in the wrong slot is not caught here.
        return mapRenderer.wikitravelsearch(searchId, indexFile, searchString, matchType, articleMatch, childrenNumber);
    }

}
