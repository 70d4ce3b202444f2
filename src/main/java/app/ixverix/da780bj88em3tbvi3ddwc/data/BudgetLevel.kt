package app.ixverix.da780bj88em3tbvi3ddwc.data

/** Where spend sits against its cap. */
enum class BudgetLevel { NO_BUDGET, ON_TRACK, WARNING, OVER }
