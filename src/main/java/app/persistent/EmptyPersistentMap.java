/*
 * Serves as a persistent hash map from StateRecordHolder keys to MapValue values, built on a trie,
 * and also acts as a CompositionContext. Each lookup checks the argument's type before delegating
 * to the parent map, so a key of any other type, including null, misses instead of failing a cast.
 */
package app.persistent;

import app.state.MapValue;
import app.state.CompositionContext;
import app.state.StateRecordHolder;

import immutable.TrieNode;

import immutable.AbstractPersistentHashMap;

import java.util.Map;

public final class EmptyPersistentMap extends AbstractPersistentHashMap implements CompositionContext {
    /**
     * Shared starting instance over the empty trie node with a size of 0.
     */
    public static final EmptyPersistentMap EMPTY = new EmptyPersistentMap(TrieNode.EMPTY, 0);

    public EmptyPersistentMap(TrieNode trieNode, int size) {
        super(trieNode, size);
    }

    @Override
    public final boolean containsKey(Object obj) {
        return (obj instanceof StateRecordHolder) && super.containsKey((StateRecordHolder) obj);
    }

    @Override
    public final boolean containsValue(Object obj) {
        return (obj instanceof MapValue) && super.containsValue((MapValue) obj);
    }

    @Override
    public final Object get(Object obj) {
        if (obj instanceof StateRecordHolder) {
            return (MapValue) super.get((StateRecordHolder) obj);
        }
        return null;
    }

    @Override
    public final Object getOrDefault(Object obj, Object defaultValue) {
        // A key that is not a StateRecordHolder returns defaultValue unchecked; otherwise
        // defaultValue is cast to MapValue, which throws for any other type.
        return !(obj instanceof StateRecordHolder) ? defaultValue : (MapValue) super.getOrDefault((StateRecordHolder) obj, (MapValue) defaultValue);
    }
}
