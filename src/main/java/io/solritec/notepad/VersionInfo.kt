/*
 * Pairs a device's hardware version with its software version.
 */
package io.solritec.notepad

data class VersionInfo(
    val hardware: Version,
    val software: Version
)
