/*
 * Tests LogStoreMap as a read-only java.util.Map view of a Clojure map whose keyword keys appear
 * as plain strings. It covers lookups, key and entry sets, size, emptiness, values, equality and
 * hash code regardless of pair order, and refusal of put.
 */
package ZalsaTia;

import static org.junit.jupiter.api.Assertions.*;

import clojure.lang.Keyword;
import clojure.lang.PersistentArrayMap;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;

class LogStoreMapTest {

    /**
     * Turns alternating name/value arguments into a Clojure map by interning each name at an even
     * index as a keyword; it overwrites the caller's array in place.
     */
    static Object clojureMap(Object... keysAndValues) {
        for (int i = 0; i < keysAndValues.length; i += 2)
            keysAndValues[i] = Keyword.intern((String) keysAndValues[i]);
        return new PersistentArrayMap(keysAndValues);
    }

    @Test
    void viewsAClojureMapWithStringKeys() {
        var view = new LogStoreMap(clojureMap("MESSAGE", "hi there", "HOST", "alpha"));

        assertEquals("hi there", view.get("MESSAGE"));
        assertNull(view.get("PROGRAM"));
        assertTrue(view.containsKey("HOST"));
        assertFalse(view.containsKey("PROGRAM"));
        assertEquals(Set.of("MESSAGE", "HOST"), view.keySet());
        assertEquals(Set.of(Map.entry("MESSAGE", "hi there"), Map.entry("HOST", "alpha")), view.entrySet());
        assertEquals(2, view.size());
        assertFalse(view.isEmpty());
        assertTrue(new LogStoreMap(clojureMap()).isEmpty());
        assertTrue(view.values().containsAll(Set.of("hi there", "alpha")));
        assertTrue(view.containsValue("alpha"));

        // The same pairs in another order must compare equal and hash alike.
        var same = new LogStoreMap(clojureMap("HOST", "alpha", "MESSAGE", "hi there"));
        assertEquals(view, same);
        assertEquals(view.hashCode(), same.hashCode());
        assertNotEquals(view, new LogStoreMap(clojureMap("MESSAGE", "other")));

        assertThrows(UnsupportedOperationException.class, () -> view.put("HOST", "beta"));
    }
}
