/*
 * On/off settings for player features. A feature is effective only when it, and all its
 * prerequisites in turn, are configured on. with returns a new instance, and fromIds maps string
 * ids to features, throwing on unknown ones.
 */
package es.ixvevio.golfplayer

import java.util.Collections

class FeatureSwitches(
    overrides: Map<PlayerFeature, Boolean> = emptyMap()
) {
    private val values = overrides.toMap()

    // Sin ajuste explícito, la función se considera activada.
    fun configured(feature: PlayerFeature) = values[feature] ?: true

    fun isEnabled(feature: PlayerFeature): Boolean =
        configured(feature) && feature.prerequisites.all(::isEnabled)

    fun with(feature: PlayerFeature, enabled: Boolean) =
        FeatureSwitches(values + (feature to enabled))

    /**
     * Reports configured values, so a feature blocked by a prerequisite still shows true.
     */
    fun settings(): Map<PlayerFeature, Boolean> =
        Collections.unmodifiableMap(PlayerFeature.entries.associateWith(::configured))

    companion object {
        fun fromIds(values: Map<String, Boolean>): FeatureSwitches {
            val features = PlayerFeature.entries.associateBy { it.id }
            return FeatureSwitches(
                values.mapKeys { (id, _) ->
                    features[id] ?: throw IllegalArgumentException("Función desconocida: $id")
                }
            )
        }
    }
}
