/*
 * Checks PZUtils helpers: SortedList stays ordered by its comparator through add, addAll and
 * remove, getAppEnv gives its result on this class path, and setBit changes single bits.
 */
package com.evtenia.speed;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PZUtilsTest {

    @Test
    public void sortedListKeepsOrderThroughAddAddAllAndRemove() {
        PZUtils.SortedList<Integer> list = new PZUtils.SortedList<Integer>();
        list.add(5);
        list.add(1);
        list.add(3);
        // Adding [4, 0] to [1, 3, 5] interleaves them into [0, 1, 3, 4, 5] rather than appending
        // them.
        list.addAll(Arrays.asList(4, 0));
        assertEquals(List.of(0, 1, 3, 4, 5), list);
        list.addAll(Arrays.asList(9, 2, 8, 6, 7));
        assertEquals(List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9), list);
        assertTrue(list.remove(Integer.valueOf(4)));
        // A second removal finds nothing and returns false.
        assertFalse(list.remove(Integer.valueOf(4)));
        assertEquals(List.of(0, 1, 2, 3, 5, 6, 7, 8, 9), list);
        assertEquals(3, list.containsElement(3));

        PZUtils.SortedList<String> reversed = new PZUtils.SortedList<String>(Collections.reverseOrder());
        reversed.addAll(Arrays.asList("b", "d", "a"));
        reversed.addAll(Arrays.asList("c", "f", "e", "h", "g"));
        assertEquals(List.of("h", "g", "f", "e", "d", "c", "b", "a"), reversed);
    }

    @Test
    public void appEnvListsNoHttpLibraryWhenNoneIsOnTheClassPath() {
        assertEquals("", PZUtils.getAppEnv());
    }

    @Test
    public void setBitSetsAndClearsOneBit() {
        // Bit indexes count from the least significant bit: 0x21 | 0x08 gives 0x29, and clearing
        // bit 7 of 0xFF gives 0x7F.
        assertEquals((byte) 0x29, PZUtils.setBit((byte) 0x21, 3, true));
        assertEquals((byte) 0x80, PZUtils.setBit((byte) 0, 7, true));
        assertEquals((byte) 0x7F, PZUtils.setBit((byte) 0xFF, 7, false));
    }
}
