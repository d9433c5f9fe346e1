package com.evtazo.joyspace.home.service.impl

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Unknown keys in incoming JSON are skipped instead of failing the whole read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class PerfectlyClearParams {
    /**
     * With no explicit name, this binds to the JSON key "enableOptimize"; an absent key leaves it
     * false.
     */
    var enableOptimize: Boolean = false

    /**
     * Explicit names keep the prefixed keys exact, because bean naming would lower-case the
     * leading capitals, e.g. "bVibrancy" to "bvibrancy".
     */
    @JsonProperty("bAbnormalTintRemoval")
    var bAbnormalTintRemoval: Boolean = false

    @JsonProperty("eTint")
    var eTint: Int = 0

    @JsonProperty("fTintScale")
    var fTintScale: Float = 0.toFloat()

    @JsonProperty("iBlackEnhancement")
    var iBlackEnhancement: Int = 0

    @JsonProperty("bVibrancy")
    var bVibrancy: Boolean = false

    @JsonProperty("iVibrancy")
    var iVibrancy: Int = 0

    @JsonProperty("iStrength")
    var iStrength: Int = 0

    @JsonProperty("bContrast")
    var bContrast: Boolean = false

    @JsonProperty("eContrast")
    var eContrast: Int = 0

    @JsonProperty("iContrast")
    var iContrast: Int = 0

    @JsonProperty("eBias")
    var eBias: Int = 0

    @JsonProperty("fBiasScale")
    var fBiasScale: Float = 0.toFloat()

    @JsonProperty("bSharpen")
    var bSharpen: Boolean = false

    @JsonProperty("fImageRatio")
    var fImageRatio: Float = 0.toFloat()

    @JsonProperty("bUseAutomaticStrengthSelection")
    var bUseAutomaticStrengthSelection: Boolean = false

    @JsonProperty("eAggressiveness")
    var eAggressiveness: Int = 0

    @JsonProperty("iMaxStrength")
    var iMaxStrength: Int = 0

    @JsonProperty("bSkinTone")
    var bSkinTone: Boolean = false

    @JsonProperty("fSkinTone")
    var fSkinTone: Float = 0.toFloat()

    @JsonProperty("bLightDiffusion")
    var bLightDiffusion: Boolean = false

    @JsonProperty("bDCF")
    var bDCF: Boolean = false

    @JsonProperty("eDCFMode")
    var eDCFMode: Int = 0
}
