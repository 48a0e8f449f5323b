/*
 * Presents a SparseArray's entries as a Set: iteration, size and clear go to the owner, while
 * contains and remove accept only tree nodes and act on their full coordinate key.
 */
package de.syberix.spheon.jsoap.util;

import java.util.AbstractSet;
import java.util.Iterator;

/**
 * EntrySet der SparseArray (zum internen Gebrauch). Iterator, contains, size
 * und clear werden an die SparseArray delegiert.
 * 
 */
class SparseArrayEntrySet extends AbstractSet {

  private final SparseArray owner;

  SparseArrayEntrySet(SparseArray owner) {
    this.owner = owner;
  }

  public Iterator iterator() {
    // Each call collects the owner's entries into a new list when the iterator is created.
    return owner.new SparseArrayIterator();
  }

  public boolean contains(Object o) {
    if (!(o instanceof SparseArray.SparseArrayNode))
      return false;
    return owner.exists(((SparseArray.SparseArrayNode) o).fullKey);
  }

  public boolean remove(Object o) {
    if (!contains(o))
      return false;
    owner.remove(((SparseArray.SparseArrayNode) o).fullKey);
    return true;
  }

  public int size() {
    return owner.status.count;
  }

  public void clear() {
    owner.clear();
  }
}
