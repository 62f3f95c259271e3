/*
 * Two states: not cancelled, or cancelled.
 */
package com.ixritia.maha;

enum CancelState {
    NONE, CANCELLED
}
