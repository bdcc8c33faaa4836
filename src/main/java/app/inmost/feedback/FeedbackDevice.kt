package app.inmost.feedback

import android.os.Build
import app.inmost.android.BuildConfig

/**
 * The app and device details that travel with a report.
 */
data class FeedbackDevice(
  val appVersion: String,
  val build: String,
  val osVersion: String,
  val architecture: String,
) {
  companion object {
    private const val UNKNOWN = "unknown"

    /** Longest length any of the fields may take. */
    private const val CAP = 40

    /** Describes this app and device, with [style] appended to the build field. */
    fun of(style: String): FeedbackDevice {
      val version = BuildConfig.VERSION_NAME.take(CAP)
      val build = buildField(BuildConfig.VERSION_CODE, BuildConfig.BUILD_STAMP, style)
      val device = "Android ${Build.VERSION.RELEASE} (${Build.MODEL})".take(CAP)
      val architecture = (Build.SUPPORTED_ABIS.firstOrNull() ?: UNKNOWN).take(CAP)
      return FeedbackDevice(version, build, device, architecture)
    }

    /** The build component: the code and stamp, shortened so that the style after them still fits the cap. */
    fun buildField(code: Int, stamp: String, style: String): String {
      // The 1 reserves the joining space so the result fits CAP: style "debug" leaves 34
      // characters for code and stamp. With an empty style, trim drops the trailing space.
      return ("$code $stamp".take((CAP - 1 - style.length).coerceAtLeast(0)) + " " + style).trim()
    }
  }
}
