/*
 * Player operations; SEEK_TO is the only one.
 */
package com.ixritia.maha;

enum PlayerOperation {
    SEEK_TO
}
