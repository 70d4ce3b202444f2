package app.ixverix.da780bj88em3tbvi3ddwc.cloud

/** Итог `setup`/`unlock`. */
sealed interface SetupResult {
    /** Создана новая облачная учётка; код восстановления надо показать пользователю. */
    data class Created(val recoveryCode: String) : SetupResult
    /** Учётка разблокирована. */
    data object Unlocked : SetupResult
    /** Нужна разблокировка на этом устройстве. */
    data object NeedsUnlock : SetupResult
    /** Неверный мастер/код восстановления. */
    data object WrongSecret : SetupResult
    /** Не удалось выполнить операцию. */
    data class Failed(val error: CloudError, val code: String = "") : SetupResult
}
