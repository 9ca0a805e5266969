/*
 * Three constant states: one hidden, and two for one visible side.
 */
package com.pelbevan.ex.videx;

enum ButtonsState {
    GONE,
    LEFT_VISIBLE,
    RIGHT_VISIBLE
}
