package app.inmost.rewrite

import android.content.Context
import android.os.PowerManager

/** The device's thermal status, or 0 when there is no power service. */
class PowerThermals(context: Context) : Thermals {

    /**
     * as? gives null instead of throwing, and status() then reads 0.
     */
    private val power = context.applicationContext.getSystemService(Context.POWER_SERVICE) as? PowerManager

    override fun status(): Int = power?.currentThermalStatus ?: 0
}
