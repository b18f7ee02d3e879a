/*
 * The two screen orientations the moment module distinguishes.
 */
package com.taptap.sdk.moment.model

enum class Orientation {
  PORTRAIT,
  LANDSCAPE,
}
