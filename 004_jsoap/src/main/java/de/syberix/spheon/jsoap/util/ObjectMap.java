/*
 * An identity-keyed hash map that chains colliding entries per bucket and also gives each entry a
 * string id when it is created. get, getId, containsKey, put and remove all find a bucket from the
 * key's hashCode and then match keys with ==, so two equal but distinct objects count as different
 * keys. put grows the table through rehash once the entry count reaches the threshold, and the
 * entry constructor draws ids from the map's shared idCount.
 */
package de.syberix.spheon.jsoap.util;

public class ObjectMap {

  private transient ObjectMapEntry[] table;
  private transient int count;
  /**
   * Counter shared by all entries and advanced in the ObjectMapEntry constructor; neither remove
   * nor clear resets it, so later entries get higher numbers.
   */
  private int idCount;
  private float loadFactor;
  private int threshold;

  public ObjectMap(final int initialCapacity, final float loadFactor) {
    if (initialCapacity < 0) {
      throw new IllegalArgumentException("Illegal Initial Capacity: " + initialCapacity);
    }
    if ((loadFactor <= 0) || Float.isNaN(loadFactor)) {
      throw new IllegalArgumentException("Illegal Load factor: " + loadFactor);
    }
    // A zero capacity becomes 1 so that the modulo in every bucket lookup never divides by zero.
    final int capacity = (initialCapacity == 0) ? 1 : initialCapacity;
    this.table = new ObjectMapEntry[capacity];
    this.loadFactor = loadFactor;
    // With the defaults, 101 * 0.75 truncates to a threshold of 75.
    this.threshold = (int) (capacity * loadFactor);
    this.count = 0;
    this.idCount = 0;
  }

  public ObjectMap(final int initialCapacity) {
    this(initialCapacity, 0.75f);
  }

  public ObjectMap() {
    this(101, 0.75f);
  }

  public Object get(final Object key) {
    if (key == null) return null;
    final int hash = key.hashCode();
    // Masking off the sign bit keeps a negative hashCode from producing a negative bucket index.
    final int index = (hash & 0x7FFFFFFF) % table.length;
    for (ObjectMapEntry e = table[index]; e != null; e = e.next) {
      // Keys are matched by reference, so the key must be the very object that was put.
      if (e.key == key) {
        return e.value;
      }
    }
    return null;
  }

  /**
   * Returns the id fixed when the entry was created; replacing a value with put keeps the old id.
   */
  public String getId(final Object key) {
    if (key == null) return null;
    final int hash = key.hashCode();
    final int index = (hash & 0x7FFFFFFF) % table.length;
    for (ObjectMapEntry e = table[index]; e != null; e = e.next) {
      if (e.key == key) {
        return e.id;
      }
    }
    return null;
  }

  /**
   * Keys come out in bucket order, which changes after a rehash, not in insertion order.
   */
  public Object[] getKeys() {
    final Object[] keys = new Object[count];
    for (int i = 0, j = 0; i < table.length; i++) {
      ObjectMapEntry e = table[i];
      while (e != null) {
        keys[j++] = e.key;
        e = e.next;
      }
    }
    return keys;
  }

  public boolean containsKey(final Object key) {
    if (key == null) {
      return false;
    }
    final int hash = key.hashCode();
    final int index = (hash & 0x7FFFFFFF) % table.length;
    for (ObjectMapEntry e = table[index]; e != null; e = e.next) {
      if (e.key == key) {
        return true;
      }
    }
    return false;
  }

  public Object put(final Object key, final Object value) {
    if (key == null) {
      return null;
    }
    Object old;
    int hash = key.hashCode();
    int index = (hash & 0x7FFFFFFF) % table.length;
    for (ObjectMapEntry e = table[index]; e != null; e = e.next) {
      if (e.key == key) {
        old = e.value;
        e.value = value;
        return old;
      }
    }
    // Only a new key can trigger growth, because replacing a value returns earlier; the index is
    // recomputed because rehash changes table.length.
    if (count >= threshold) {
      rehash();
      hash = key.hashCode();
      index = (hash & 0x7FFFFFFF) % table.length;
    }
    // The new entry is prepended to the bucket's chain.
    final ObjectMapEntry e = new ObjectMapEntry(key, value, table[index]);
    table[index] = e;
    count++;
    return null;
  }

  private void rehash() {
    final int oldCapacity = table.length;
    final ObjectMapEntry[] oldTable = table;
    // Capacity 101 becomes 203 and the threshold becomes (int) (203 * 0.75) = 152.
    final int newCapacity = oldCapacity * 2 + 1;
    final ObjectMapEntry[] newTable = new ObjectMapEntry[newCapacity];
    int index;
    ObjectMapEntry e;
    ObjectMapEntry old;
    for (int i = 0; i < oldCapacity; i++) {
      e = oldTable[i];
      while (e != null) {
        // Each entry is moved rather than copied, and it is pushed onto the front of its new
        // chain, so entries sharing a bucket end up in reverse order.
        index = (e.key.hashCode() & 0x7FFFFFFF) % newTable.length;
        old = e.next;
        e.next = newTable[index];
        newTable[index] = e;
        e = old;
      }
    }
    table = newTable;
    threshold = (int) (table.length * loadFactor);
  }

  public Object remove(final Object key) {
    if (key == null) {
      return null;
    }
    Object old;
    final int hash = key.hashCode();
    final int index = (hash & 0x7FFFFFFF) % table.length;
    ObjectMapEntry e = table[index];
    ObjectMapEntry prev = null;
    while (e != null) {
      if (e.key == key) {
        old = e.value;
        if (prev == null) {
          table[index] = e.next;
        }
        else {
          prev.next = e.next;
        }
        count--;
        old = null;
        return e.value;
      }
      prev = e;
      e = e.next;
    }
    return null;
  }

  /**
   * The table keeps its grown capacity, and idCount keeps counting.
   */
  public void clear() {
    for (int i = 0; i < table.length; i++) {
      table[i] = null;
    }
    count = 0;
  }

  public int size() {
    return count;
  }

  public boolean isEmpty() {
    return count == 0;
  }

  int capacity() {
    return table.length;
  }

  float loadFactor() {
    return loadFactor;
  }

  public String toString() {
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < table.length; i++) {
      ObjectMapEntry e = table[i];
      while (e != null) {
        buffer.append(", " + e.toString());
        e = e.next;
      }
    }
    // An empty map gives "{}"; otherwise the leading ", " of the first entry is cut off.
    if (buffer.length() < 2) {
      buffer = new StringBuffer("{}");
    }
    else {
      buffer = new StringBuffer("{" + buffer.toString().substring(2) + "}");
    }
    return buffer.toString();
  }

  private class ObjectMapEntry {

    public Object key;
    public Object value;
    public ObjectMapEntry next;
    public String id;

    public ObjectMapEntry(final Object key, final Object value, final ObjectMapEntry next) {
      this.key = key;
      this.value = value;
      this.next = next;
      // The id is the running number followed by the hex hashCode: number 0 with hashCode 255
      // gives "0ff".
      this.id = idCount++ + Integer.toHexString(key.hashCode());
    }

    public String toString() {
      return key.toString() + "=" + value;
    }

  }

}
