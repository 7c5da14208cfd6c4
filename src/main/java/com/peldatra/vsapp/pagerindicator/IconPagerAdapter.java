package com.peldatra.vsapp.pagerindicator;

/**
 * Clients of the page indicator widget
 * should supply an instance of this class as the data source.
 */
public interface IconPagerAdapter
{

    /**
     * Get the number of pages in the data set.
     *
     * @return Number of pages available.
     */
    int getCount();

    /**
     * Get icon representing the page at {@code index} in the data set.
     *
     * @param index Index of page icon to retrieve.
     * @return Resource ID of the icon.
     */
    int getIconResId(int index);
}
