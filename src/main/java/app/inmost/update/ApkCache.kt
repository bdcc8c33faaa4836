package app.inmost.update

import android.content.Context

import java.io.File

/**
 * Где лежит скачанный APK до установки: папка обновлений в кэше приложения.
 */
internal object ApkCache {

    /**
     * Subfolders that are not empty are left in place, because delete fails on them.
     */
    private const val DIR = "updates"

    /** Куда класть скачанный файл. Папка создаётся при каждом вызове, если её нет. */
    fun file(context: Context): File =
        File(File(context.cacheDir, DIR).apply { mkdirs() }, "Inmost.apk")

    /** Удаляет все файлы из папки обновлений. */
    fun sweep(context: Context) {
        // listFiles returns null when the folder is missing, so sweep then does nothing.
        File(context.cacheDir, DIR).listFiles()?.forEach { it.delete() }
    }
}
