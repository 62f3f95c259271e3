/*
 * Lists three focus states: no focus without ducking, no focus with ducking allowed, and focused.
 */
package com.ixritia.maha;

enum FocusState {
    NoFocusNoDuck, NoFocusCanDuck, Focused
}
