package de.syberix.spheon.jsoap.util;

import static org.junit.Assert.*;

import org.junit.Test;

/** The store behind sparse SOAP arrays. */
public class SparseArrayTest {

    @Test
    public void treeStaysBalancedWhenSettingAgainOrRemovingMissing() {
        // Setting an index again right after an insert that made the tree grow.
        SparseArray sa=new SparseArray(10);
        // Inserting 2 then 1 makes the tree grow; setting 1 again must replace the value, not add
        // a node.
        sa.set(2,"a");
        sa.set(1,"b");
        sa.set(1,"c");
        assertEquals("c",sa.get(1));

        // Removing an index that is not there right after such an insert.
        sa=new SparseArray(10);
        sa.set(5,"5");
        sa.set(4,"4");
        // Index 3 was never set.
        sa.remove(3);
        sa.remove(4);
        sa.set(6,"6");
        sa.set(7,"7");
        assertEquals("5",sa.get(5));
        assertEquals("7",sa.get(7));
    }

    @Test
    public void outOfBoundsDeeperIndexKeepsTheNestedEntries() {
        SparseArray sa=new SparseArray(new int[] {3,3});
        sa.set(new int[] {1,1},"a");
        try {
            sa.set(new int[] {1,5},"b");
            fail("out of bounds accepted");
        } catch (ArrayIndexOutOfBoundsException x) {}
        assertEquals("a",sa.get(new int[] {1,1}));
        // The failed deeper set must leave the count at the one entry.
        assertEquals(1,sa.size());
    }

    @Test
    public void entrySetRemovesFromTheArray() {
        SparseArray sa=new SparseArray(10);
        sa.set(1,"a");
        // With one entry set, removing through the entry set must also drop index 1 from the
        // array.
        assertTrue(sa.entrySet().remove(sa.getRoot()));
        assertFalse(sa.exists(1));
        assertEquals(0,sa.size());
    }
}
