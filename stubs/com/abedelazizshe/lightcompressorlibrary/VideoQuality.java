/*
 * Stand-in for LightCompressor's VideoQuality (com.github.AbedElazizShe:LightCompressor, served
 * only from JitPack, not from Maven Central): the quality levels a caller may ask for.
 */
package com.abedelazizshe.lightcompressorlibrary;

public enum VideoQuality {
    VERY_HIGH, HIGH, MEDIUM, LOW, VERY_LOW
}
