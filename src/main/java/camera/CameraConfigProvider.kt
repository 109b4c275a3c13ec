/*
 * Produces one of several values chosen by the integer kind, acting as a no-argument function
 * whose single invoke method dispatches on that number. Kind 6 reads a system property through
 * reflection, parses it as comma-separated longs and turns the set bits into a set of indices.
 * Kinds 7 and 8 build lists of stream combinations from StreamConfigFactory configs,
 * CombinationTables and CombinationOutlines. The remaining kinds return mode, registry or fix
 * objects, a brand check or a random number, and any unmatched kind falls back to DefaultProvider.
 */
package camera

import android.os.Build
import androidx.camera.core.internal.compat.quirk.BackportedFixQuirk
import combinations.CombinationTables
import configs.StreamConfigFactory
import defaults.DefaultProvider
import fixes.FixRegistry
import io.flutter.plugin.editing.a_2
import java.util.BitSet
import kotlin.random.Random
import modes.ModeState
import outline.CombinationOutlines
import registry.Registry
import streams.StreamCombination
import streams.StreamFormat
import streams.StreamSize
import streams.StreamUsages

class CameraConfigProvider(val kind: Int) : () -> Any? {
    /**
     * Always selects kind 6, so instances built this way return the parsed backported-fix index
     * set.
     */
    constructor(source: a_2) : this(6)

    /**
     * Each call builds a new value; nothing is cached between invocations.
     */
    override fun invoke(): Any? = when (kind) {
        // Yields a value from 65536 to 2147483647, since nextInt's bound is exclusive and
        // 2147418112 + 65536 = 2147483648.
        0 -> Random.nextInt(2147418112) + 65536
        1 -> ModeState(0)
        2 -> ModeState(1)
        3 -> Registry(1)
        4 -> ModeState(2)
        5 -> Build.BRAND == "google"
        6 -> {
            // Reads the hidden backported-fix property via reflection; stays empty when unavailable.
            var aliasList = ""
            try {
                val systemProperties = Class.forName("android.os.SystemProperties")
                aliasList = systemProperties.getMethod("get", String::class.java, String::class.java)
                    .invoke(systemProperties, "ro.build.backported_fixes.alias_bitset.long_list", "") as String
            } catch (e: Exception) {
            }
            // Parsing stops at the first token that is not a number.
            val longs = buildList(10) {
                // A missing property leaves the empty default, whose single empty token fails
                // toLong, so the list stays empty.
                for (token in aliasList.split(',')) {
                    try {
                        add(token.toLong())
                    } catch (e: NumberFormatException) {
                        break
                    }
                }
            }
            // Each long supplies 64 bits in little-endian order, so the list [5] sets bits 0 and 2
            // and the result is {0, 2}.
            val bitSet = BitSet.valueOf(longs.toLongArray())
            // size() counts allocated bits (64 per long), so it is zero only when no numbers were
            // parsed.
            val size = bitSet.size()
            if (size != 0) {
                buildSet(size) {
                    var index = 0
                    // Bit 0 is tested directly, and nextSetBit then jumps to the following set
                    // bit, returning -1 to end the loop once none remain.
                    while (index >= 0) {
                        if (bitSet.get(index)) add(index)
                        // Prevents index + 1 from overflowing when the last possible bit is set.
                        if (index == Int.MAX_VALUE) break
                        index = bitSet.nextSetBit(index + 1)
                    }
                }
            } else {
                emptySet<Int>()
            }
        }
        7 -> {
            // The read value is discarded; the access happens before any forSizes call.
            CombinationTables.tables
            arrayListOf(
                StreamCombination().apply {
                    add(StreamConfigFactory.create(StreamFormat.PRIV, StreamSize.S1080P_16_9, StreamUsages.standard))
                },
                StreamCombination().apply {
                    add(StreamConfigFactory.create(StreamFormat.PRIV, StreamSize.S720P_16_9, StreamUsages.standard))
                }
            ).apply {
                // Each call adds the table combinations for a size pair after the two single-PRIV
                // entries, so list order follows the call order.
                addAll(CombinationTables.forSizes(StreamSize.S1080P_16_9, StreamSize.MAXIMUM_16_9))
                addAll(CombinationTables.forSizes(StreamSize.S1080P_16_9, StreamSize.UHD))
                addAll(CombinationTables.forSizes(StreamSize.S1080P_16_9, StreamSize.S1440P_16_9))
                addAll(CombinationTables.forSizes(StreamSize.S1080P_16_9, StreamSize.S1080P_16_9))
                addAll(CombinationTables.forSizes(StreamSize.S720P_16_9, StreamSize.MAXIMUM_16_9))
                addAll(CombinationTables.forSizes(StreamSize.S720P_16_9, StreamSize.UHD))
                addAll(CombinationTables.forSizes(StreamSize.S720P_16_9, StreamSize.S1080P_16_9))
                addAll(CombinationTables.forSizes(StreamSize.X_VGA, StreamSize.MAXIMUM_4_3))
                addAll(CombinationTables.forSizes(StreamSize.S1080P_4_3, StreamSize.MAXIMUM_4_3))
            }
        }
        8 -> {
            val list = ArrayList<StreamCombination>()
            val first = StreamCombination()
            CombinationOutlines.addConfigPair(
                first,
                StreamConfigFactory.create(StreamFormat.PRIV, StreamSize.S1080P_16_9, StreamUsages.standard),
                StreamFormat.PRIV,
                StreamSize.S1080P_16_9,
                StreamUsages.standard
            )
            // The returned combination receives the next two PRIV configs and is added to list
            // explicitly.
            val second = CombinationOutlines.appendAndCreate(list, first)
            second.add(StreamConfigFactory.create(StreamFormat.PRIV, StreamSize.S1080P_16_9, StreamUsages.standard))
            second.add(StreamConfigFactory.create(StreamFormat.PRIV, StreamSize.S1440P_16_9, StreamUsages.standard))
            list.add(second)
            list.add(
                StreamCombination().apply {
                    add(StreamConfigFactory.create(StreamFormat.PRIV, StreamSize.S1080P_16_9, StreamUsages.standard))
                    add(StreamConfigFactory.create(StreamFormat.PRIV, StreamSize.UHD, StreamUsages.standard))
                }
            )
            val fourth = StreamCombination()
            fourth.add(StreamConfigFactory.create(StreamFormat.PRIV, StreamSize.S1080P_16_9, StreamUsages.standard))
            // Ends the fourth combination with a YUV 1080p config added after its PRIV 1080p
            // config.
            CombinationOutlines.addConfigPair(
                fourth,
                StreamConfigFactory.create(StreamFormat.YUV, StreamSize.S1080P_16_9, StreamUsages.standard),
                StreamFormat.PRIV,
                StreamSize.S1080P_16_9,
                StreamUsages.standard
            )
            list.add(fourth)
            list
        }
        9 -> {
            // The read value is discarded and only the access is performed before FixRegistry is
            // built.
            BackportedFixQuirk.a
            FixRegistry()
        }
        else -> DefaultProvider()
    }
}
