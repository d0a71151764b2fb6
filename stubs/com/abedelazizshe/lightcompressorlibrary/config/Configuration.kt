// Stand-in for LightCompressor's Configuration (LightCompressor is served by no registry here).
package com.abedelazizshe.lightcompressorlibrary.config

class Configuration(
    val isMinBitrateCheckEnabled: Boolean = true,
    val videoHeight: Double? = null,
    val videoWidth: Double? = null
)
