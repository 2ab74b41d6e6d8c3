package com.zentatec.ngx.wikitravel;

/**
 * A WikiTravel package, as listed by {@link SKWikiTravelManager#getPackagesForLanguage(String)}.
 */
public class SKWikiTravelPackage {
}
