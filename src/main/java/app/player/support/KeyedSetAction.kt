/*
 * Acts on its argument according to branch, reading the four untyped constructor values as
 * branch-specific inputs. Branch 0 records a tag string in a set-valued entry of a TagMap, keeps a
 * running count under TagRepository.countKey and remembers the last tag. When that count would
 * reach 30, it first removes the string that sorts first across all set-valued entries. Any other
 * branch adds the pinned list to a lazy list scope as a range of items, with keys and content
 * built from that list.
 */
package app.player.support

import app.chat.TagKey
import app.chat.TagMap
import app.chat.messages.FeedItemContent
import app.chat.ChatRoomActions
import app.chat.ui3.ChannelItemKeyMapper
import app.lazylist.LazyListIntervalScope
import app.listkeys.KeyMapperHelper
import app.offlinecache.ui.IndexedItemInvoker
import app.persistent.ComposableBlock
import app.prefkeys.KeyFactory
import app.prefs.PrefReader
import app.state.StateHolder
import app.ui.screens.AppColors
import kotlin.Unit

class KeyedSetAction(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val branch: Int
) : Function1<Any?, Any?> {

    override fun invoke(p1: Any?): Any? {
        when (this.branch) {
            0 -> {
                val repo = this.first as TagRepository
                val tag = this.second as String
                val user = this.third as String
                val key = this.fourth as TagKey
                val tagMap = p1 as TagMap
                // If the tag equals the last one recorded, it is only moved. That happens when
                // repo.keyFor finds a linked key whose name differs from user: the tag is cleared
                // through repo.clearTag and then added to the set under key.
                if ((PrefReader.getOrDefault(tagMap, TagRepository.lastTagKey, "") as String) == tag) {
                    val linked = repo.keyFor(tagMap, tag)
                    if (linked != null && linked.name != user) {
                        synchronized(repo) {
                            repo.clearTag(tagMap, tag)
                            // A new HashSet is built from the stored collection, changed, and
                            // written back with setValue.
                            val set = HashSet(PrefReader.getOrDefault(tagMap, key, HashSet<String>()) as Collection<String>)
                            set.add(tag)
                            tagMap.setValue(key, set)
                        }
                    }
                } else {
                    var capacity = PrefReader.getOrDefault(tagMap, TagRepository.countKey, 0L) as Long
                    // Eviction runs only when the count plus one is exactly 30. A stored count of
                    // 29 triggers it, while 30 or more does not.
                    if (capacity + 1 == 30L) {
                        // Drop the smallest string found in any set-valued entry.
                        synchronized(repo) {
                            // The count is read again inside the lock, and the count after
                            // eviction is that value minus one.
                            val current = PrefReader.getOrDefault(tagMap, TagRepository.countKey, 0L) as Long
                            val entrySet = tagMap.asMap().entries
                            var minTag = ""
                            var minSet: Set<String> = HashSet()
                            var minString: String? = null

                            for (entry in entrySet) {
                                val value = entry.value
                                if (value is Set<*>) {
                                    val currentSet = value as Set<String>
                                    for (item in currentSet) {
                                        // Keeps the string that sorts first by compareTo, together
                                        // with its key's name and its set. On a tie the first one
                                        // seen stays.
                                        if (minString == null || minString.compareTo(item) > 0) {
                                            minString = item
                                            minTag = (entry.key as TagKey).name
                                            minSet = currentSet
                                        }
                                    }
                                }
                            }

                            // If no set-valued entry holds a string, minString stays null and
                            // removing it leaves the copied set unchanged.
                            val newSet = HashSet<String?>(minSet)
                            newSet.remove(minString)
                            tagMap.setValue(KeyFactory.setKey(minTag), newSet)
                            capacity = current - 1
                            tagMap.put(TagRepository.countKey, capacity)
                        }
                    }
                    val set = HashSet(PrefReader.getOrDefault(tagMap, key, HashSet<String>()) as Collection<String>)
                    val added = set.add(tag)
                    tagMap.setValue(key, set)
                    // The count grows only when the tag was not already in the set, so a duplicate
                    // leaves it as it was. For example, 28 becomes 29 for a new tag.
                    tagMap.put(TagRepository.countKey, if (added) capacity + 1 else capacity)
                    tagMap.put(TagRepository.lastTagKey, tag)
                }
                return null
            }
            else -> {
                val lazyScope = p1 as LazyListIntervalScope
                val pinned = this.first as List<*>
                val colors = this.second as AppColors
                val onTapPinned = this.third as Function1<*, *>
                val expanded = this.fourth as StateHolder

                // Adds one item per pinned entry. The key mapper, the helper and the content block
                // all receive the same pinned list.
                lazyScope.addItemRange(
                    pinned.size,
                    IndexedItemInvoker(ChannelItemKeyMapper(15), pinned, 12),
                    KeyMapperHelper(11, pinned),
                    ComposableBlock(
                        true,
                        -632812321,
                        FeedItemContent(pinned, colors, onTapPinned as ChatRoomActions, expanded, 0)
                    )
                )
                return Unit
            }
        }
    }
}
