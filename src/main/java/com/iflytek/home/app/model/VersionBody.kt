/*
 * Carries a version number for JSON serialization, with platform defaulting to android when not
 * given.
 */
package com.iflytek.home.app.model

import com.google.gson.annotations.SerializedName

data class VersionBody(
  @SerializedName("version_number")
  val versionNumber: String?,
  val platform : String = "android"
)
