package com.file.android.rar.andro.file.manager.rar.zip.twentyone;

/**
 * Lets a fragment's host open contextual search with a preset query.
 */
public interface FragmentListener {
    /**
     * Tells the fragment to show the contextual search.
     *
     * @param initialQuery  the query for the search
     */
    void showSearch(String initialQuery);
}
