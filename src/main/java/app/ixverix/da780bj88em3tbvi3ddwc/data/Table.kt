package app.ixverix.da780bj88em3tbvi3ddwc.data

// MARK: - Derived models

data class Table(val name: String, val headers: List<String>, val rows: List<List<Cell>>)
