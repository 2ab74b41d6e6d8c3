package com.zentatec.ngx.wikitravel;

import java.util.Arrays;

/**
 * WikiTravel article class holding the path to the article content and
 * the paths to the downloaded images
 *
 */
public class SKWikiTravelArticle {

    /**
     * Identifies a situation when the article is not yet downloaded
     */
    public static final byte STATUS_NO_ARTICLE = 0;
    /**
     * Identifies a situation when only the images are missing, but the article is loaded
     */
    public static final byte STATUS_MISSING_ARTICLE_IMAGES = 1;
    /**
     * Identifies a situation when the article and its images are downloaded
     */
    public static final byte STATUS_COMPLETE_ARTICLE = 2;

    private String jsonPath;
    /**
     * Holds a copy of the array passed in, or null when none was given.
     */
    private String[] downloadedImages;
    /**
     * The value is expected to be one of the STATUS_* constants, but it is not checked.
     */
    private int articleDownloadStatus;

    /**
     * The constructor
     *
     * @param jsonPath path to the article content
     * @param url      paths to the downloaded images
     * @param status   status of the download for this article (complete, missing images, not available)
     */
    public SKWikiTravelArticle(String jsonPath, String[] url, int status) {
        super();
        this.jsonPath = jsonPath;
        this.articleDownloadStatus = status;
        // A null url leaves downloadedImages null. Otherwise the array is copied, so later changes
        // to the caller's array are not seen here.
        if (url != null) {
            this.downloadedImages = Arrays.copyOf(url, url.length);
        }
    }

    /**
     * Gets the status of this download
     *
     * @return status of this download
     */
    public int getArticleDownloadStatus() {
        return articleDownloadStatus;
    }

    /**
     * Gets the list of downloaded images
     *
     * @return list of downloaded images
     */
    public String[] getDownloadedImages() {
        // Returns the stored array itself, not a copy.
        return downloadedImages;
    }


    /**
     * Gets the path to the file containing the content of this article
     *
     * @return the path to the article content
     */
    public String getJsonPath() {
        return jsonPath;
    }

    /**
     * Sets the state of the download
     *
     * @param articleDownloadStatus the new state of the download
     */
    public void setArticleDownloadStatus(int articleDownloadStatus) {
        this.articleDownloadStatus = articleDownloadStatus;
    }

    /**
     * Sets the paths to the downloaded images
     *
     * @param downloadedImages paths to the downloaded images
     */
    public void setDownloadedImages(String[] downloadedImages) {
        // Passing null keeps the previous images instead of clearing them.
        if (downloadedImages != null) {
            this.downloadedImages = Arrays.copyOf(downloadedImages, downloadedImages.length);
        }
    }

    /**
     * Sets the path to the content of this article
     *
     * @param jsonPath the path to the content of this article
     */
    public void setJsonPath(String jsonPath) {
        this.jsonPath = jsonPath;
    }
}
