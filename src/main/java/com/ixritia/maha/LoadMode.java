/*
 * The two load modes a Playlist carries: manual or automatic.
 */
package com.ixritia.maha;

enum LoadMode {
    MANUAL, AUTOMATIC
}
