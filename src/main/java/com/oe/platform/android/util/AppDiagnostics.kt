/*
 * Gathers helpers for diagnostics and scene lookups: today's millisecond bounds, mappings from
 * device type ids to scene codes, and mappings from preset UniIds to AutoScene values. It also
 * captures thread dumps, files and throwables as text. The builder-taking methods append to the
 * caller's StringBuilder without clearing it, so anything already in it ends up in the result, and
 * dumpThreads also writes that text to a file. Failures in file work are absorbed and reported as
 * null or an empty string.
 */
package com.oe.platform.android.util

import android.content.Context
import android.util.Pair
import com.ws.up.frame.UniId
import com.ws.up.frame.network.NetworkConfig
import com.ws.up.frame.scene.AutoSceneManager.AutoScene
import com.ws.utils.logging.Logger
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.util.Calendar

class AppDiagnostics {

    companion object {
        fun getTodayRange(): Pair<Long, Long> {
            val calendar = Calendar.getInstance()
            val h = calendar.get(Calendar.HOUR_OF_DAY)
            val m = calendar.get(Calendar.MINUTE)
            val s = calendar.get(Calendar.SECOND)
            val ms = calendar.get(Calendar.MILLISECOND)
            // Midnight is found by subtracting the time elapsed today: at 10:30:15.250 that is
            // 37,815,250 ms taken from the current instant.
            val start = calendar.timeInMillis - ((h * 3600 + m * 60 + s) * 1000L + ms)
            // The end is inclusive: it is the last millisecond before the next midnight,
            // 86,399,999 ms after start.
            val end = start + 86400_000 - 1
            Logger.debug("KtUtils", "Today: $start ~ $end")
            return Pair(start, end)
        }

        fun mapDeviceType(sceneId: Int): Int = when {
            // The remote check runs first, so an id accepted by isRemote gets 0x22 even if it also
            // equals a sensor type; unmatched ids give 0.
            NetworkConfig.DeviceTypes.RemoteTypes.isRemote(sceneId) -> 0x22
            sceneId == NetworkConfig.DeviceTypes.SensorTypes.door -> 0x21
            sceneId == NetworkConfig.DeviceTypes.SensorTypes.pyroelectric -> 0x20
            sceneId == NetworkConfig.DeviceTypes.SensorTypes.flooding -> 0x2d
            sceneId == NetworkConfig.DeviceTypes.SensorTypes.coalGas || sceneId == NetworkConfig.DeviceTypes.SensorTypes.naturalGas -> 0x2b
            sceneId == NetworkConfig.DeviceTypes.SensorTypes.smog -> 0x2c
            else -> 0
        }

        /**
         * Checks against a new array on each call; the door and pyroelectric sensors are not in it,
         * so they have trigger codes but are not alarm types.
         */
        fun isBlockedType(sc: Int): Boolean = sc in getSceneIds()

        fun getSceneIds(): Array<Int> = arrayOf(
            NetworkConfig.DeviceTypes.SensorTypes.smog, NetworkConfig.DeviceTypes.SensorTypes.flooding,
            NetworkConfig.DeviceTypes.SensorTypes.coalGas, NetworkConfig.DeviceTypes.SensorTypes.naturalGas
        )

        /**
         * Both helpers return -1 when the value is absent, and the first index when it occurs more
         * than once.
         */
        fun indexOfInt(value: Int, array: IntArray): Int = array.indexOf(value)

        fun <T> indexOfObject(value: T, array: Array<out T>): Int = array.indexOf(value)

        /**
         * Index of the breath state whose rows equal the item's, or 0 (the first state) when
         * none does.
         */
        fun matchBreathIndex(item: Array<DoubleArray>, states: Array<Array<DoubleArray>>): Int {
            val index = states.indexOfFirst { it.size == item.size && it.indices.all { i -> it[i].contentEquals(item[i]) } }
            return if (index < 0) 0 else index
        }

        fun toAutoScene(id: UniId?): AutoScene? {
            // Null is returned for a null or non-preset id; a preset id not listed below yields
            // DEFAULT.
            return if (id != null && AutoScene.isPresetId(id)) {
                when (id) {
                    NetworkConfig.NetworkStatusConfig.presetId7 -> AutoScene.BATH
                    NetworkConfig.NetworkStatusConfig.presetId1 -> AutoScene.HOME
                    NetworkConfig.NetworkStatusConfig.presetId18 -> AutoScene.DATE
                    NetworkConfig.NetworkStatusConfig.presetId6 -> AutoScene.DINNER
                    NetworkConfig.NetworkStatusConfig.presetId2 -> AutoScene.LEAVE
                    NetworkConfig.NetworkStatusConfig.presetId5 -> AutoScene.NIGHTUP
                    NetworkConfig.NetworkStatusConfig.presetId4 -> AutoScene.UP
                    NetworkConfig.NetworkStatusConfig.presetId16 -> AutoScene.PARTY
                    NetworkConfig.NetworkStatusConfig.presetId32 -> AutoScene.READ
                    NetworkConfig.NetworkStatusConfig.presetId34 -> AutoScene.THINK
                    NetworkConfig.NetworkStatusConfig.presetId3 -> AutoScene.SLEEP
                    NetworkConfig.NetworkStatusConfig.presetId17 -> AutoScene.VIDEO
                    NetworkConfig.NetworkStatusConfig.presetId33 -> AutoScene.WORK
                    else -> AutoScene.DEFAULT
                }
            } else {
                null
            }
        }

        /**
         * Appends every thread's stack to the builder and returns the whole text; a copy is also
         * written to the app's "trace" directory, best effort.
         */
        fun appendThreadTrace(context: Context, builder: StringBuilder): String {
            dumpThreads(context, builder)
            return builder.toString()
        }

        fun dumpThreads(context: Context, builder: StringBuilder): String? {
            try {
                val threads = Thread.getAllStackTraces()
                for (thread in threads.keys) {
                    val elements = threads[thread]
                    builder.append("Thread name = ${thread.name}, id = ${thread.id}, state = ${thread.state.name}, group = ${thread.threadGroup}\n")
                    builder.append("Stack trace:\n")
                    elements?.forEach { builder.append("at ").append(it).append("\n") }
                    builder.append("\n")
                    builder.append("\n")
                }
                // Mode 0 is Context.MODE_PRIVATE. The file is named by the current epoch
                // milliseconds, and its path is returned only after the write completes.
                val dir = context.getDir("trace", 0)
                val path = "${dir.absolutePath}/${System.currentTimeMillis()}.txt"
                FileOutputStream(path).use { fileWriter ->
                    fileWriter.write(builder.toString().toByteArray())
                }
                return path
            } catch (e: Exception) {
            }
            // Reached when any exception occurs while collecting or writing, so callers must treat
            // null as meaning no file was written.
            return null
        }

        fun readReport(target: File?): String {
            if (target != null && target.exists()) {
                var reader: InputStreamReader? = null
                try {
                    reader = InputStreamReader(FileInputStream(target), Charsets.UTF_8)
                    return reader.readText()
                } catch (e: Throwable) {
                } finally {
                    try { reader?.close() } catch (_: Exception) {}
                }
            }
            // An empty string stands for a null or missing file as well as any read error, so
            // callers cannot tell an empty file from a failure.
            return ""
        }

        fun appendStackTrace(ta: Throwable, builder: StringBuilder): String {
            val stackTrace = ta.stackTrace
            // A null message is appended as the text "null"; each stack frame then follows on its
            // own line.
            builder.append(ta.localizedMessage)
            builder.append("\n")
            for (element in stackTrace) {
                builder.append(element)
                builder.append("\n")
            }
            return builder.toString()
        }
    }
}
