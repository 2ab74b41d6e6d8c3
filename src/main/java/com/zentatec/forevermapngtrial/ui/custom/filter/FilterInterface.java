package com.zentatec.forevermapngtrial.ui.custom.filter;

/**
 * An item of a list that the user can filter by typing
 */
public interface FilterInterface {

    /**
     * @return the text the typed filter text is matched against
     */
    String getFilterName();
}
