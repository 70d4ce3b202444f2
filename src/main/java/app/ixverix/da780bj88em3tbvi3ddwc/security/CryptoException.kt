package app.ixverix.da780bj88em3tbvi3ddwc.security

/** Thrown when sealed data cannot be opened — wrong key, wrong AAD, or tampered bytes. */
class CryptoException(message: String, cause: Throwable? = null) : Exception(message, cause)
