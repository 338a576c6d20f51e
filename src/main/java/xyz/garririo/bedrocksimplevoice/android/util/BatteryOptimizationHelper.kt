/*
 * Checks whether Android exempts this app from battery optimization, opens the matching system
 * settings screens, and picks manufacturer-specific instructions for keeping background use
 * unrestricted. The settings openers form a fallback chain: openAppDetailsSettings falls back to
 * openBatteryOptimizationSettings, which tries three intents from most specific to most general
 * and stops at the first that starts. getCurrentOemGuidance reads only Build.MANUFACTURER and
 * returns German and English texts in one OemBatteryGuidance value. The object keeps no state, so
 * its methods can be called in any order.
 */
package xyz.garririo.bedrocksimplevoice.android.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

/**
 * Helper zum Prüfen und Öffnen der Android-Akku- und Hintergrundnutzungs-Einstellungen.
 */
object BatteryOptimizationHelper {

    /**
     * Prüft, ob die App vom Akkuoptimierungs-Doze-Modus ausgenommen ist.
     * Gibt `true` zurück, wenn die Optimierung ignoriert wird (= App darf immer im Hintergrund laufen).
     * Fallback: gibt `true` zurück, wenn kein PowerManager verfügbar ist, und `false` bei einem Fehler.
     */
    fun isIgnoringBatteryOptimizations(context: Context): Boolean {
        // Any exception while querying is mapped to false, so an unreadable state is reported as
        // not exempt.
        return try {
            // If the service is absent or not a PowerManager, as? yields null and the early return
            // reports true, the opposite of the exception case.
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
                ?: return true
            powerManager.isIgnoringBatteryOptimizations(context.packageName)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Öffnet die Akkuoptimierungs-Einstellungsseite.
     * Versucht mehrere Fallback-Intents nacheinander, bis einer gestartet werden kann.
     */
    fun openBatteryOptimizationSettings(context: Context) {
        val intents = listOf(
            // Direkte Ausnahmeliste für Akkuoptimierung
            Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).apply {
                // NEW_TASK is set on every candidate because the given context need not be an
                // Activity, and starting an activity from a non-Activity context requires this
                // flag.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            },
            // App-spezifische Einstellungen
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                // The package-scheme URI names this app, so the details screen opens for it; the
                // fragment part is null.
                data = Uri.fromParts("package", context.packageName, null)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            },
            // Allgemeine Einstellungsseite als letzter Fallback
            Intent(Settings.ACTION_SETTINGS).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        )

        // A candidate whose startActivity throws, for example when no app handles the action, is
        // skipped; break ends the loop after the first success, so at most one screen opens. If
        // all three throw, nothing opens and the caller gets no error.
        for (intent in intents) {
            try {
                context.startActivity(intent)
                break
            } catch (_: Exception) {
                // Intent nicht verfügbar, nächsten versuchen
            }
        }
    }

    /**
     * Öffnet die App-spezifischen Einstellungen; bei einem Fehler die Akkuoptimierungs-Einstellungen.
     */
    fun openAppDetailsSettings(context: Context) {
        // If starting the details screen throws, the fallback's second candidate is this same
        // intent, so it is tried once more after the battery exemption list.
        try {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.fromParts("package", context.packageName, null)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (_: Exception) {
            openBatteryOptimizationSettings(context)
        }
    }

    /**
     * Liefert OEM-spezifische Anleitungen für Hintergrund- und Akkuoptimierungen.
     */
    fun getCurrentOemGuidance(): OemBatteryGuidance {
        // The elvis covers a null manufacturer value with the label "Android"; trimming keeps
        // stray spaces out of the name shown in the generic titles.
        val manufacturer = (Build.MANUFACTURER ?: "Android").trim()
        // Matching uses a lowercase copy with substring tests, so "Samsung" and "SAMSUNG" both hit
        // the first branch, while the original casing is kept for display.
        val normalized = manufacturer.lowercase()

        // Branches are checked top to bottom and the first match wins; e.g. "Xiaomi" lowercases to
        // "xiaomi" and takes the second branch, while an unlisted maker such as "Motorola" reaches
        // else and gets the title "Android Battery Optimization (Motorola)".
        return when {
            "samsung" in normalized -> OemBatteryGuidance(
                manufacturerName = "Samsung (One UI)",
                titleDe = "Samsung One UI Hintergrundschutz",
                stepsDe = buildString {
                    // appendLine ends step one with a newline while the last step uses append, so
                    // two-step texts have no trailing line break.
                    appendLine("1. Öffne App-Info → Akku → wähle „Nicht eingeschränkt“.")
                    append("2. Deaktiviere unter Gerätewartung → Akku → Grenzen der Hintergrundnutzung das Versetzen dieser App in den Standby.")
                },
                titleEn = "Samsung One UI Background Protection",
                stepsEn = buildString {
                    appendLine("1. Open App Info → Battery → select 'Unrestricted'.")
                    append("2. In Device Care → Battery → Background usage limits, add Bedrock Simple Voice to 'Never auto sleeping apps'.")
                }
            )

            "xiaomi" in normalized || "redmi" in normalized || "poco" in normalized -> OemBatteryGuidance(
                manufacturerName = "Xiaomi / Redmi / POCO (HyperOS / MIUI)",
                titleDe = "Xiaomi HyperOS / MIUI Hintergrundschutz",
                stepsDe = buildString {
                    appendLine("1. Öffne App-Info → Energiesparmodus → wähle „Keine Beschränkungen“.")
                    append("2. Aktiviere optional „Autostart im Hintergrund“, damit Minecraft im Vordergrund den Sprachdienst nicht pausiert.")
                },
                titleEn = "Xiaomi HyperOS / MIUI Background Protection",
                stepsEn = buildString {
                    appendLine("1. Open App Info → Battery saver → select 'No restrictions'.")
                    append("2. Enable 'Background autostart' if prompted so switching to Minecraft does not suspend voice chat.")
                }
            )

            "oneplus" in normalized || "oppo" in normalized || "realme" in normalized -> OemBatteryGuidance(
                manufacturerName = "OnePlus / OPPO / Realme",
                titleDe = "OnePlus / OxygenOS Hintergrundschutz",
                stepsDe = buildString {
                    appendLine("1. Öffne App-Info → Akkunutzung → erlaube „Hintergrundaktivität zulassen“.")
                    append("2. Deaktiviere die Akkuoptimierung für Bedrock Simple Voice.")
                },
                titleEn = "OnePlus / OxygenOS Background Protection",
                stepsEn = buildString {
                    appendLine("1. Open App Info → Battery usage → enable 'Allow background activity'.")
                    append("2. Set battery optimization to 'Don't optimize' for Bedrock Simple Voice.")
                }
            )

            "google" in normalized -> OemBatteryGuidance(
                manufacturerName = "Google Pixel",
                titleDe = "Google Pixel Hintergrundbetrieb",
                stepsDe = buildString {
                    // Single-step branches use only append, so their text contains no line break.
                    append("Öffne App-Info → Akkunutzung der App → aktiviere „Hintergrundnutzung zulassen“ und wähle „Uneingeschränkt“, falls der Voicechat bei langen Minecraft-Sessions läuft.")
                },
                titleEn = "Google Pixel Background Operation",
                stepsEn = buildString {
                    append("Open App Info → App battery usage → enable 'Allow background usage' and choose 'Unrestricted' for uninterrupted Minecraft sessions.")
                }
            )

            else -> OemBatteryGuidance(
                manufacturerName = manufacturer,
                titleDe = "Android-Akkuoptimierung ($manufacturer)",
                stepsDe = buildString {
                    append("Öffne die App-Info → Akku und stelle die Hintergrundnutzung auf „Nicht eingeschränkt“, damit Android den Voicechat beim Spielen von Minecraft oder bei gesperrtem Bildschirm nicht pausiert.")
                },
                titleEn = "Android Battery Optimization ($manufacturer)",
                stepsEn = buildString {
                    append("Open App Info → Battery and set background usage to 'Unrestricted' so Android keeps voice chat active while playing Minecraft or when the screen is locked.")
                }
            )
        }
    }

    /**
     * Strukturierte OEM-Anleitung für Benutzerhinweise.
     */
    data class OemBatteryGuidance(
        val manufacturerName: String,
        val titleDe: String,
        val stepsDe: String,
        val titleEn: String,
        val stepsEn: String
    )
}
