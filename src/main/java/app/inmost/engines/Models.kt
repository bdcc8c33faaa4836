package app.inmost.engines

import app.inmost.cloud.CloudSettings
import app.inmost.settings.AppPrefs

/**
 * The whole catalogue, built from the Metrics rows. Every engine row becomes a [VoiceModel].
 * One more row, [cloud], is not an engine and is added to [all] beside them.
 */
object Models {

  /** The model that counts as bundled; it also stands in when no other device model can answer. */
  const val BUNDLED_ID = "whisper-tiny-en"

  /** The base English Whisper row, which must exist in the catalogue. */
  const val BASE_ID = "whisper-base-en"

  /** The cloud dictation row. Not an engine. */
  const val CLOUD_ID = "cloud"

  /** Measured speed per engine id. Engines without a measurement are absent. */
  private val speed: Map<String, Double> = Metrics.rows
    .mapNotNull { row -> row.phoneSpeed?.let { row.id to it } }
    .toMap()

  /** Where each measured `speedX` came from. Rows with an empty source are left out. */
  private val speedFrom: Map<String, String> =
    Metrics.rows.mapNotNull { r -> r.phoneMeasuredOn.ifEmpty { null }?.let { r.id to it } }.toMap()

  /** Upstream publish dates. Rows with an empty date are left out. */
  private val publishDates: Map<String, String> =
    Metrics.rows.mapNotNull { r -> r.released.ifEmpty { null }?.let { r.id to it } }.toMap()

  /**
   * Row order is kept. The benchmark text stays empty unless the row has a word error rate, and
   * only BUNDLED_ID is marked bundled.
   */
  val engines: List<VoiceModel> = Metrics.rows.map { r ->
    VoiceModel(
      id = r.id,
      name = r.name,
      vendor = r.developer,
      family = r.arch,
      languages = r.languageName,
      languageCount = r.languageCount,
      license = r.license,
      byteCount = r.bytes,
      files = r.files,
      attribution = r.attribution,
      benchmark =
        if (r.wer != null) "${r.werSource}, ${r.werSet}, ${r.werDate}" else "",
      language = r.languageCode,
      bundled = r.id == BUNDLED_ID,
      source = r.modelBase,
      minTotalRamMb = r.ramMb,
    )
  }

  /**
   * Both lookups run when the object is initialised, so a missing row fails the first use of
   * Models, not a later lookup.
   */
  val bundled: VoiceModel = engines.firstOrNull { it.id == BUNDLED_ID }
    ?: throw IllegalStateException("no $BUNDLED_ID row in packages/models/catalog.json")
  val base: VoiceModel = engines.firstOrNull { it.id == BASE_ID }
    ?: throw IllegalStateException("no $BASE_ID row in packages/models/catalog.json")

  /**
   * This row has no files, so credits never list it. They also read Metrics.rows, not this list.
   */
  val cloud: VoiceModel = VoiceModel(id = CLOUD_ID, name = "Cloud dictation", vendor = "Inmost",
    family = "cloud", languages = "English", languageCount = 1, license = "",
    files = emptyList(), cloud = true)

  /**
   * Engines come first and cloud last. byId returns the first match, so an engine row with the
   * cloud id would win.
   */
  val all: List<VoiceModel> = engines + cloud

  /** The measured speed of an engine, or null when it was not measured. */
  internal fun speedOf(id: String): Double? = speed[id]

  /** The source of the speed figure, or an empty string. */
  internal fun speedSourceOf(id: String): String = speedFrom[id].orEmpty()

  /** The upstream publish date, or an empty string. */
  internal fun releasedOf(id: String): String = publishDates[id].orEmpty()

  /**
   * The one trade line per model id: the most accurate measured engine and the fastest measured
   * engine. When one engine is both, it is labelled only as the most accurate.
   */
  private val trades: Map<String, String> by lazy {
    // Only measured engines compete. The fallbacks inside the selectors are never reached after
    // the filters.
    val accurate = engines.filter { it.wordErrorRate != null }.minByOrNull { it.wordErrorRate ?: Double.MAX_VALUE }
    val fastest = engines.filter { it.speedX != null }.maxByOrNull { it.speedX ?: 0.0 }
    // The first two pairs drop out when one engine is both, and the third pair labels it "Most
    // accurate". The keys stay distinct.
    listOfNotNull(
      accurate?.takeIf { it.id != fastest?.id }?.let { it.id to "Most accurate" },
      fastest?.takeIf { it.id != accurate?.id }?.let { it.id to "Fastest" },
      accurate?.takeIf { it.id == fastest?.id }?.let { it.id to "Most accurate" },
    ).toMap()
  }

  /** The trade line a model's card shows, or null. */
  fun tradeOf(model: VoiceModel): String? = trades[model.id]

  fun byId(id: String?): VoiceModel? = all.firstOrNull { it.id == id }

  /**
   * Why this engine is withheld from this device, or null when it is offered. An engine with a
   * memory floor is withheld when the phone's total RAM is at or below that floor. A RAM reading
   * of zero is not evidence either way, so the engine stays offered.
   */
  fun hiddenReason(model: VoiceModel, totalRamBytes: Long): String? {
    // A model with no floor is never withheld for memory.
    val floor = model.minTotalRamMb ?: return null
    // This floors to whole MiB, so 4_294_967_296 bytes gives 4096.
    val phoneMb = totalRamBytes / (1L shl 20)
    // A reading under 1 MiB also floors to 0 and counts as unknown. With a floor of 4096, a phone
    // reading exactly 4096 MiB is withheld.
    if (phoneMb > 0L && phoneMb <= floor) {
      // Integer division here, so a floor of 3072 prints "3 GB" and 1500 prints "1 GB".
      return "${model.name} needs more than ${floor / 1024} GB of memory, so it is not offered " +
        "on this phone."
    }
    return null
  }

  /**
   * Why the selector withholds a row from this phone, or null when it is offered: an engine too
   * heavy for this phone's memory, or cloud dictation without an id to ask with.
   */
  fun reason(model: VoiceModel, totalRamBytes: Long, hasCloud: Boolean): String? =
    if (model.cloud) {
      if (hasCloud) null else "Cloud dictation has no id to ask with on this phone."
    } else {
      hiddenReason(model, totalRamBytes)
    }

  /**
   * The on-device engine that answers. The saved model is used when it is bundled or installed;
   * otherwise, or when the saved choice is cloud or unknown, the bundled model stands in.
   */
  fun deviceOf(prefs: AppPrefs, store: ModelStore): VoiceModel {
    // A null, removed or unknown saved id falls back to the bundled model.
    val chosen = byId(prefs.model) ?: bundled
    return when {
      // Cloud is never an on-device engine.
      chosen.cloud -> bundled
      // The bundled model needs no install check.
      chosen.bundled || store.installed(chosen) -> chosen
      else -> bundled
    }
  }

  /** Cloud while the cloud settings allow a request, otherwise the on-device engine. */
  fun activeId(prefs: AppPrefs, cloud: CloudSettings, store: ModelStore): String =
    if (cloud.allowsRequest()) CLOUD_ID else deviceOf(prefs, store).id

  /** Whether the model reads READY / INSTALLABLE / UNAVAILABLE on this device. Cloud is never installed. */
  fun status(model: VoiceModel, installed: Boolean, hasCloud: Boolean, totalRamBytes: Long): ModelStatus = when {
    // Withholding is checked first, so a withheld model reads UNAVAILABLE even when installed.
    reason(model, totalRamBytes, hasCloud) != null -> ModelStatus.UNAVAILABLE
    model.cloud || model.bundled || installed -> ModelStatus.READY
    else -> ModelStatus.INSTALLABLE
  }

  /**
   * What the model's primary slot offers. Every model resolves to exactly one of these, possibly
   * [ModelAction.NONE].
   */
  fun action(
    model: VoiceModel,
    installed: Boolean,
    activeId: String,
    hasCloud: Boolean,
    totalRamBytes: Long,
  ): ModelAction = when {
    reason(model, totalRamBytes, hasCloud) != null -> ModelAction.NONE
    // A matching id alone is not enough. An uninstalled engine whose id equals activeId gets
    // DOWNLOAD.
    model.id == activeId && (model.cloud || model.bundled || installed) -> ModelAction.ACTIVE
    !model.cloud && !model.bundled && !installed -> ModelAction.DOWNLOAD
    else -> ModelAction.ACTIVATE
  }

  /**
   * Why this model's switch may not run right now, or null when it may. While a dictation is
   * running, only the active model's action is allowed.
   */
  fun refusal(action: ModelAction, dictating: Boolean): String? =
    if (dictating && action != ModelAction.ACTIVE) "A dictation is running. Finish it, then switch." else null

  /** How much room a model's files take, rounded to the nearest MiB. */
  fun sizeLabel(bytes: Long): String =
    if (bytes <= 0L) "Nothing on this phone" else "${(bytes + (1L shl 19)) shr 20} MiB"

  /** The license facts the settings screen prints. */
  fun credits(): List<String> {
    // Rows sharing one license and one vendor collapse into a single line.
    val rows = Metrics.rows.filter { it.files.isNotEmpty() && it.license.isNotEmpty() }
    // Sorting after grouping makes the output independent of row order. Each line reads like "A,
    // B, by V: L."
    val lines = rows.groupBy { it.license to it.developer }.map { (key, group) ->
      "${group.joinToString(", ") { it.name }}, by ${key.second}: ${key.first}."
    }.sorted()
    // Attributions follow in row order, unsorted, and include rows skipped above for lacking files
    // or a license.
    return lines + Metrics.rows.mapNotNull { it.attribution.ifEmpty { null } }
  }
}
