/*
 * Four player states: Stopped, Preparing, Playing and Paused.
 */
package com.ixritia.maha;

enum PlayerState {
    Stopped, Preparing, Playing, Paused
}
