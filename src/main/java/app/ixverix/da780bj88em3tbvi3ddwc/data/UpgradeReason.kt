package app.ixverix.da780bj88em3tbvi3ddwc.data

/** Why the paywall is being shown. */
sealed interface UpgradeReason {
    /** A blocked feature. */
    data class Feature(val feature: PlanFeature) : UpgradeReason

    /** A [limit] has been reached. */
    data class Limit(val limit: PlanLimit) : UpgradeReason

    /** No specific feature or limit triggered it. */
    data object Browse : UpgradeReason
}
