/*
 * Receives two lists, split by whether items are in cache, once ready.
 */
package com.ixritia.maha;

import java.util.List;

public interface ListsCallback {   
    void onListsReady(List inCache, List notInCache);
}
