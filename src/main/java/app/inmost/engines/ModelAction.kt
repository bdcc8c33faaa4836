package app.inmost.engines

/** What can be done with a model: it is already active, it can be activated,
 *  it can be downloaded, or nothing. */
enum class ModelAction { ACTIVE, ACTIVATE, DOWNLOAD, NONE }
