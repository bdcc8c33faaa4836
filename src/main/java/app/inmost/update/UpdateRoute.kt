package app.inmost.update

/** Which road an update takes: the Play Store, or the in-app download. */
enum class UpdateRoute { PLAY, DOWNLOAD }
