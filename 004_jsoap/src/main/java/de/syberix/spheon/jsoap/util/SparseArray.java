package de.syberix.spheon.jsoap.util;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Eine spragueArray ist dem Java-Typ Vector aehnlich. Allerdings werden nicht
 * zusammenhaengende Indizes in einem balancierten Binaerbaum zusammengehalten.
 * 
 */
public class SparseArray {

  /**
   * Outermost AVL tree for the first dimension; each node's value is either a stored value (last
   * dimension) or a nested SparseArray for the next dimension.
   */
  private SparseArrayNode root;
  /**
   * Set by SparseArrayNode insert and delete to report that the subtree just changed height;
   * callers up the recursion read it to decide whether to rebalance. Each array has its own flag.
   */
  private boolean heightChanged = false;
  /**
   * Shared by reference with every nested SparseArray, so bounds, totalDim and count are common to
   * the whole structure.
   */
  SparseArrayStatus status;
  private int dimension;
  /**
   * Built lazily by entrySet() and then reused; it reads live state, so it stays valid after
   * changes.
   */
  private transient Set entrySet = null;

  /**
   * Erzeugt ein SparseArray-Objekt.
   * 
   * @param upperBound
   *            die maximale Indexgroesse bei der ersten Dimension
   */
  public SparseArray(int upperBound) {
    this(0, upperBound);
  }

  /**
   * Erzeugt ein SparseArray-Objekt.
   * 
   * @param lowerBound
   *            der kleinste Indizeswert
   * @param upperBound
   *            die maximale Indexgroesse bei der ersten Dimension
   */
  public SparseArray(int lowerBound, int upperBound) {
    // A one-element bounds pair makes a one-dimensional array whose keys are int arrays of length
    // 1.
    this(new int[] { lowerBound }, new int[] { upperBound });
  }

  /**
   * Konstruktor für eine mehrdimensionale spragueArray.
   * 
   * @param upperBound
   *            Maximale Array-Groesse bei jeder Dimension
   */
  public SparseArray(int[] upperBound) {
    if (upperBound == null) {
      throw new IllegalArgumentException("Bound == null");
    }
    dimension = upperBound.length;
    // totalDim equals upperBound.length; get, set and remove reject keys of any other length.
    status = new SparseArrayStatus(dimension);
    status.lower = new int[upperBound.length];
    for (int i = 0; i < status.lower.length; i++) {
      status.lower[i] = 0;
    }
    // The caller's array is stored without a copy, and set with force false widens it in place.
    status.upper = upperBound;
    root = null;
  }

  /**
   * Konstruktor für eine mehrdimensionale spragueArray.
   * 
   * @param lowerBound
   *            Kleinste Indexgroesse bei jeder Dimension
   * @param upperBound
   *            Maximale Indexgroesse bei jeder Dimension
   */
  public SparseArray(int[] lowerBound, int[] upperBound) {
    if ((upperBound == null) || (lowerBound == null)) {
      throw new IllegalArgumentException("Bound == null");
    } else if (lowerBound.length != upperBound.length) {
      throw new IllegalArgumentException(
          "Dimension of lower und upper does not match");
    } else {
      dimension = upperBound.length;
      status = new SparseArrayStatus(dimension);

      // Both arrays are kept by reference; set with force false can change the caller's arrays.
      status.lower = lowerBound;
      status.upper = upperBound;
      root = null;
    }
  }

  /**
   * Konstruktor für eine Unter-spragueArray.
   * 
   * @param sas
   *            SpragueArray-Status
   */
  public SparseArray(SparseArrayStatus sas) {
    // This constructor leaves dimension at 0; nested arrays are reached only through the shared
    // status.
    status = sas;
    root = null;
  }

  /**
   * Resized the array to htis upper bounds (=biggest index per dim). But only
   * 0..upperBound (inclusive upperbounds) values are retained!
   */
  public void resize(int[] upperBound) {
    if (upperBound == null) {
      throw new IllegalArgumentException("Bound == null");
    }
    if (upperBound.length != this.dimension) {
      throw new IllegalArgumentException("Dimension does not match!");
    }
    // Resets every lower bound to 0, so entries with negative indices are dropped by
    // resizeCleanUp.
    status.lower = new int[upperBound.length];
    for (int i = 0; i < status.lower.length; i++) {
      status.lower[i] = 0;
    }
    status.upper = upperBound;
    resizeCleanUp();
  }

  /**
   * Resized the array to htis bounds (=biggest index per dim). But only
   * lower..upper (inclusive bounds) values are retained!
   */
  public void resize(int[] lowerBound, int[] upperBound) {
    if ((upperBound == null) || (lowerBound == null)) {
      throw new IllegalArgumentException("Bound == null");
    }
    if (upperBound.length != this.dimension) {
      throw new IllegalArgumentException("Dimension does not match!");
    }
    if (lowerBound.length != upperBound.length) {
      throw new IllegalArgumentException(
          "Dimension of lower und upper does not match");
    }
    status.lower = lowerBound;
    status.upper = upperBound;
    resizeCleanUp();
  }

  private void resizeCleanUp() {
    // The iterator takes a snapshot of all entries in its constructor, so it has to be created
    // before root is cleared.
    Iterator it = this.entrySet().iterator();
    this.root = null;
    this.status.count = 0;
    while (it.hasNext()) {
      IteratorEntry node = (IteratorEntry) it.next();
      try {
        // Re-inserts each entry with force true, so entries outside the new bounds throw and are
        // silently dropped. Example: upper {2} keeps keys 0..2 and drops key 5.
        this.set((int[]) node.getKey(), node.getValue());
      } catch (Exception e) {

      }
    }
  }

  /**
   * Mit dieser Methode wird ein Wert unter dem angegebenen Index zurueckgelesen.
   * 
   * @param key
   *            Ein int-Index
   * @return den Wert an der Stelle key.
   * @throws ArrayIndexOutOfBoundsException
   *             Wenn key groesser als der festgelegte Maximalwert ist.
   */
  public Object get(int key) {
    return get(new int[] { key });
  }

  /**
   * Mit dieser Methode wird ein Wert an der angegebenen Koordinate zurueckgegeben
   * 
   * @param key
   *            ein Koordinatenarray
   * @return den Wert an der Koordinate key
   */
  public Object get(int[] key) {
    return get(key, 0);
  }

  /**
   * depth is the key position checked against this level; recursion hands the same full key to the
   * nested array with depth + 1.
   */
  private Object get(int[] key, int depth) {
    if (key == null) {
      throw new IllegalArgumentException("Null key");
    } else if (key.length != status.totalDim) {
      throw new IllegalArgumentException("Dimensions does not match");
    } else if (key[depth] > status.upper[depth]) {
      throw new ArrayIndexOutOfBoundsException();
    } else if (key[depth] < status.lower[depth]) {
      throw new ArrayIndexOutOfBoundsException();
    } else if (depth == (status.totalDim - 1)) {
      return find(key[depth]);
    } else {
      // Below the last dimension the stored value is a nested SparseArray; a missing index makes
      // find throw RuntimeException.
      return ((SparseArray) find(key[depth])).get(key, depth + 1);
    }
  }

  public boolean exists(int key) {
    return exists(new int[] { key });
  }

  /**
   * Any exception from get, including out of bounds or a wrong key length, counts as not existing.
   */
  public boolean exists(int[] key) {
    try {
      get(key);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Mit dieser Methode wird ein Wert an einer angegebenen Stelle in die
   * spragueArray geschrieben.
   * 
   * @param key
   *            Ein int-Index
   * @throws ArrayIndexOutOfBoundsException
   *             Wenn key groesser als der festgelegte Maximalwert ist.
   */
  public void set(int key, Object value) {
    set(new int[] { key }, value);
  }

  /**
   * Mit dieser Methode wird ein Wert an der angegebenen Koordinate gesetzt.
   * Liegt die Koordinate ausserhalb der Grenzen, wird eine
   * ArrayIndexOutOfBoundsException geworfen.
   * 
   * @param key
   *            Eine int-Koordinate (z.B. {0,1})
   */
  public void set(int[] key, Object value) {
    set(key, 0, value, true);
  }

  /**
   * Ist force false, werden die Grenzen bei Bedarf an key angepasst, statt
   * eine ArrayIndexOutOfBoundsException zu werfen.
   */
  public void set(int[] key, Object value, boolean force) {
    set(key, 0, value, force);
  }

  /**
   * With force true an out-of-range index throws; with force false the shared bounds grow to
   * include it.
   */
  private void set(int[] key, int depth, Object value, boolean force) {
    if (key == null) {
      throw new IllegalArgumentException("Null key");
    } else if (key.length != status.totalDim) {
      throw new IllegalArgumentException("Dimensions does not match");
    } else if (key[depth] > status.upper[depth]) {
      if (force) {
        throw new ArrayIndexOutOfBoundsException();
      } else {
        status.upper[depth] = key[depth];
      }
    }
    // This check is not chained to the upper check, so both bounds are tested whenever force is
    // false.
    if (key[depth] < status.lower[depth]) {
      if (force) {
        throw new ArrayIndexOutOfBoundsException();
      } else {
        status.lower[depth] = key[depth];
      }
    }
    if (depth == (status.totalDim - 1)) {
      // Inserting an existing index replaces the value, and count does not change.
      insert(key, depth, value);
    } else {
      try {
        ((SparseArray) find(key[depth])).set(key, depth + 1, value, force);
      } catch (ArrayIndexOutOfBoundsException x) {
        // Out of bounds in a deeper dimension under an existing index: the nested array is kept.
        throw x;
      } catch (Exception e) {
        // The new nested array gets the same status, so counts and bounds stay shared.
        SparseArray sas = new SparseArray(status);
        insert(key, depth, sas);
        try {
          sas.set(key, depth + 1, value, force);
        } catch (RuntimeException x1) {
          // Removes the empty nested array again if setting the deeper value fails, then rethrows.
          delete(key, depth);
          throw x1;
        }
      }
    }
  }

  /**
   * Loescht einen Wert an einer Koordinate
   * 
   * @param key
   *            eine Koordinate
   */
  public void remove(int key) {
    remove(new int[] { key });
  }

  /**
   * Loescht den Wert an einer (mehrdimensionalen) Koordinate.
   * 
   * @param key
   *            ein int-Array mit dem Index
   */
  public void remove(int[] key) {
    remove(key, 0);
  }

  /**
   * Missing or out-of-range keys do nothing; bounds are not checked here.
   */
  private void remove(int[] key, int depth) {
    if (key == null) {
      throw new IllegalArgumentException("Null key");
    } else if (key.length != status.totalDim) {
      throw new IllegalArgumentException("Dimensions does not match");
    } else if (depth == (status.totalDim - 1)) {
      delete(key, depth);
    } else {
      try {
        SparseArray sas = (SparseArray) find(key[depth]);
        sas.remove(key, (depth + 1));
        // Prunes a nested array that has become empty, so isEmpty on an upper level stays
        // accurate.
        if (sas.isEmpty()) {
          delete(key, depth);
        }
      } catch (Exception e) {

      }
    }
  }

  /**
   * Loescht das komplette SpragueArray.
   */
  public void clear() {
    // Tiefe Eintraege bleiben leider erhalten! Kann aber durch
    // Garbage-Collector geloescht werden.
    root = null;
    // Clears the shared count, so it also resets the count seen by every nested array.
    status.count = 0;
  }

  /**
   * Gibt die Anzahl der Dimensionen der Shell zurueck.
   */
  public int dimension() {
    return this.dimension;
  }

  /**
   * Gibt die Gesamtgroesse der Shell zurueck.
   */
  public int size() {
    // Counts only values at the last dimension, summed over all nested arrays.
    return status.count;
  }

  /**
   * gibt den Entry Set der spragueArray zurueck. Die Methode "remove" der
   * zurueckgelieferten Collection-Objektinstanz entfernt nur SparseArrayNode-Eintraege.
   */
  public Set entrySet() {
    if (entrySet == null)
      entrySet = new SparseArrayEntrySet(this);

    return entrySet;
  }

  // ##################################
  // ##
  // ## PRIVATE METHODEN
  // ##
  // ##################################

  /**
   * fuegt einen neuen Knoten in den Baum ein.
   * 
   * @param key
   *            Index
   * @param depth
   *            Tiefe (hilfe fuer key)
   */
  protected void insert(int[] key, int depth, Object value) {
    // Only leaf-level inserts are counted: countadd ignores any depth other than the last.
    if (isEmpty()) {
      root = new SparseArrayNode(key, depth, value, null, null, 0);
      status.countadd(depth);
    } else {
      // The root can change after rotations, so the returned subtree root must be stored.
      root = root.insert(key, depth, value);
    }
  }

  /**
   * Loescht einen Knoten aus dem Binaerbaum.
   * 
   * @param depth
   *            Tiefe des Eintrages in der Shell (Hilfe zum finden von key)
   */
  protected void delete(int[] key, int depth) {
    if (!isEmpty()) {
      // Removing from the tree can rotate it; the new root is taken from the return value.
      root = root.delete(key, depth);
    }
  }

  /**
   * Findet die key in der Liste und gibt sein gespeichertes value zurueck,
   * ansonsten wird eine runtime-Fehlermeldung geworfen.
   * 
   * @param key
   *            Schlssuereintrag
   * @return value
   */
  protected Object find(int key) {
    if (this.isEmpty()) {
      throw new RuntimeException("Not found.");
    } else {
      return root.find(key);
    }
  }

  /**
   * Gibt den Wurzelknoten des Baumes zurueck.
   */
  protected SparseArrayNode getRoot() {
    return root;
  }

  /**
   * 
   * @return Testet ob der Baum leer ist.
   */
  public boolean isEmpty() {
    return root == null;
  }

  /**
   * 
   * @return Die Untergrenze dieser Shell.
   */
  public int[] getLower() {
    return status.lower;
  }

  /**
   * 
   * @return Die Obergrenze dieser Shell.
   */
  public int[] getUpper() {
    return status.upper;
  }

  /**
   * 
   * @return Die Tiefe dieser Shell an bis zu einem Knoten mit leerer
   *         (nicht-SpragueArray) Struktur.
   */
  public int getDim() {
    return status.totalDim;
  }

  /**
   * 
   * @return Der groesste Eintrag der ersten Dimension der spragueArray.
   */
  public int getDimMax() {
    if (this.isEmpty()) {
      throw new RuntimeException("Empty!");
    } else {
      return root.findMax().key;
    }
  }

  /**
   * 
   * @return Der kleinste Eintrag der ersten Dimension der spragueArray.
   */
  public int getDimMin() {
    if (this.isEmpty()) {
      throw new RuntimeException("Empty!");
    } else {
      return root.findMin().key;
    }
  }

  /**
   * Wandelt die spragueArray in ein konventionelles Java-Array mit der Typisierung
   * componentType um. Nicht belegte Stellen bleiben mit dem Standardwert des
   * Typs gefuellt.
   * 
   * @return Java-Array mit dem Inhalt des SpragueArrays.
   */
  public Object toArray(Class componentType) {

    // Each dimension gets size upper + 1, with a negative upper treated as 0; lower bounds are
    // ignored, so keys below 0 cannot be written. Example: upper {2,3} gives a 3x4 array.
    int[] componentSize = new int[status.upper.length];

    for (int i = 0; i < status.upper.length; i++) {
      if (status.upper[i] < 0) {
        componentSize[i] = 0;
      } else {
        componentSize[i] = status.upper[i] + 1;
      }
    }

    Object oParent = java.lang.reflect.Array.newInstance(componentType,
        componentSize);

    // oIndex is one reused key array that fillArray changes in place as it walks the array.
    fillArray(oParent, 0, componentSize, new int[componentSize.length]);

    return oParent;
  }

  private void fillArray(Object oCurrent, int depth, int[] componentSize,
      int[] oIndex) {
    int i;
    for (i = 0; i < componentSize[depth]; i++) {
      oIndex[depth] = i;
      if (depth == componentSize.length - 1) {
        try {
          // Indices that are not set make get throw; they are skipped and keep the type default.
          java.lang.reflect.Array.set(oCurrent, i, this.get(oIndex));
        } catch (Exception ex) {
        }
      } else {
        Object oNext = java.lang.reflect.Array.get(oCurrent, i);
        fillArray(oNext, depth + 1, componentSize, oIndex);
      }
    }
  }

  /**
   * Gibt eine kompakte textuelle Darstellung zurueck.
   */
  public String toString() {
    if (this.isEmpty()) {
      return "{-empty-}";
    } else {
      return root.toString();
    }
  }

  // ##################################
  // ##
  // ## Iterator
  // ##
  // ##################################

  class SparseArrayIterator implements java.util.Iterator {

    private IteratorEntry next = null;

    public SparseArrayIterator() {
      inorder(root, 0);
    }

    /**
     * Visits right, node, left and prepends each entry, so the resulting list runs in ascending
     * key order.
     */
    private void inorder(SparseArrayNode p, int depth) {
      if (p == null) {
        return;
      }
      if (p.right != null) {
        inorder(p.right, depth);
      }
      if (depth == (status.totalDim - 1)) {
        // The entry key is the node's fullKey array, which is shared, not copied.
        next = new IteratorEntry(p.fullKey, p.value, this.next);
      } else {
        inorder(((SparseArray) p.value).getRoot(), depth + 1);
      }
      if (p.left != null) {
        inorder(p.left, depth);
      }
    }

    public boolean hasNext() {
      return (next != null);
    }

    public Object next() {
      IteratorEntry ret = null;
      if (next == null)
        throw new NoSuchElementException();
      else {
        ret = next;
        next = next.next();
        return ret;
      }
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }

  }

  /**
   * A read-only entry whose key is the full coordinate int array; entries are linked to form the
   * iterator's list.
   */
  public class IteratorEntry implements Map.Entry {
    private Object key;
    private Object value;
    private IteratorEntry next;

    public IteratorEntry(Object key, Object value, IteratorEntry next) {
      this.key = key;
      this.value = value;
      this.next = next;
    }

    public Object getKey() {
      return key;
    }

    public Object getValue() {
      return value;
    }

    public Object setValue(Object value) {
      throw new UnsupportedOperationException();
    }

    public boolean equals(Object o) {
      if (!(o instanceof IteratorEntry))
        return false;
      IteratorEntry e = (IteratorEntry) o;

      // Keys are arrays, so equals compares them by identity, not by content.
      return ((key == null ? e.getKey() == null : key.equals(e.getKey())) && (value == null ? e
          .getValue() == null : value.equals(e.getValue())));
    }

    public int hashCode() {
      return (key == null ? 0 : key.hashCode())
          ^ (value == null ? 0 : value.hashCode());
    }

    public IteratorEntry next() {
      return next;
    }

    public String toString() {
      StringBuffer key = new StringBuffer();
      for (int i = 0; i < java.lang.reflect.Array.getLength(this.key); i++) {
        key.append(new StringBuffer().append("[")
            .append(java.lang.reflect.Array.getInt(this.key, i)).append("]")
            .toString());
      }
      return new StringBuffer().append(key).append(" = ").append(value)
          .toString();
    }

    public int dimension() {
      return java.lang.reflect.Array.getLength(this.key);
    }

    /**
     * dim starts at 1: index(1) returns the first coordinate.
     */
    public int index(int dim) {
      if (dim < 1) {
        throw new IllegalArgumentException("index < 1");
      } else if (dim > dimension()) {
        throw new IllegalArgumentException("index > dimension");
      }

      return java.lang.reflect.Array.getInt(this.key, dim - 1);
    }
  }

  /**
   * SpragueArray-Status
   */
  public class SparseArrayStatus {
    /**
     * Gesamtanzahl aller eingetragenen Werte (in allen Subdimensionen)
     */
    public transient int count;
    /**
     * Anzahl aller Dimensionen
     */
    public int totalDim;
    /**
     * Untergrenze aller Index
     */
    public int[] lower;
    /**
     * Obergrenze aller Index
     */
    public int[] upper;

    /**
     * Konstruktor
     * 
     */
    public SparseArrayStatus(int totalDim) {
      this.totalDim = totalDim;
      this.count = 0;
    }

    /**
     * Counts only leaf values; inserting a nested array at a higher depth leaves count unchanged.
     */
    public void countadd(int depth) {
      if (depth == this.totalDim - 1)
        ++this.count;
    }

    public void countsub(int depth) {
      if (depth == this.totalDim - 1)
        --this.count;
    }

  }

  /**
   * Knoten des balancierten Baumes.
   */
  class SparseArrayNode {

    public int key;
    public int[] fullKey;
    public Object value; // Wert ist ein beliebiges Objekt, kann daher ein
                         // andere SparesArray sein = Multidimensional
    SparseArrayNode left;
    SparseArrayNode right;
    /**
     * AVL balance factor: right height minus left height, always -1, 0 or 1.
     */
    int balance;

    public SparseArrayNode(int fullKey[], int depth, Object value,
        SparseArrayNode l, SparseArrayNode r, int b) {
      this.key = fullKey[depth];
      this.fullKey = fullKey;
      this.value = value;
      this.left = l;
      this.right = r;
      this.balance = b;
    }

    public SparseArrayNode insert(int[] key, int depth, Object value) {
      SparseArrayNode node1;
      SparseArrayNode node2;
      int b;
      int k = key[depth];
      // A duplicate key only replaces the value; the height did not change, so the flag is cleared.
      if (k == this.key) {
        this.value = value;
        heightChanged = false;
        return this;
      }
      if (k < this.key) {
        if (left == null) {
          left = new SparseArrayNode(key, depth, value, null, null, 0);
          status.countadd(depth);
          --balance;
          // The flag reports growth when the new left child makes this node lean left.
          heightChanged = balance <= -1;
          return this;
        }
        left = left.insert(key, depth, value);
        if (!heightChanged) {
          return this;
        }
        switch (balance) {
          case 1:
            balance = 0;
            heightChanged = false;
            return this;

          case 0:
            balance = -1;
            return this;

          case -1:
            if (left.balance == -1) {
              node1 = rotateRight();
              node1.right.balance = 0;
            } else {
              // Double rotation (left-right). The balance of the middle node decides the balances
              // of the two nodes on either side.
              b = left.right.balance;
              left = left.rotateLeft();
              node1 = rotateRight();
              node1.right.balance = b != -1 ? 0 : 1;
              node1.left.balance = b != 1 ? 0 : -1;
            }
            node1.balance = 0;
            heightChanged = false;
            return node1;
        }
      }
      if (k > this.key) {
        if (right == null) {
          right = new SparseArrayNode(key, depth, value, null, null, 0);
          status.countadd(depth);
          ++balance;
          heightChanged = balance >= 1;
          return this;
        }
        right = right.insert(key, depth, value);
        if (!heightChanged) {
          return this;
        }
        switch (balance) {
          case -1:
            balance = 0;
            heightChanged = false;
            return this;

          case 0:
            balance = 1;
            return this;

          case 1:
            if (right.balance == 1) {
              node2 = rotateLeft();
              node2.left.balance = 0;
            } else {
              b = right.left.balance;
              right = right.rotateRight();
              node2 = rotateLeft();
              node2.right.balance = b != -1 ? 0 : 1;
              node2.left.balance = b != 1 ? 0 : -1;
            }
            node2.balance = 0;
            heightChanged = false;
            return node2;
        }
      }
      // Not reached: k is less than, equal to, or greater than this.key.
      return null;
    }

    public SparseArrayNode delete(int[] key, int depth) {
      SparseArrayNode p;
      int k = key[depth];
      if (k == this.key) {
        if (left == null) {
          heightChanged = true;
          status.countsub(depth);
          return right;
        }
        if (right == null) {
          heightChanged = true;
          status.countsub(depth);
          return left;
        }
        // A node with two children takes the content of its in-order predecessor, and that
        // predecessor is then removed from the left subtree.
        p = left.findMax();
        this.key = p.key;
        this.fullKey = p.fullKey;
        this.value = p.value;
        // Works because findMax gives a node whose key is the largest in the left subtree, so the
        // delete finds it there.
        left = left.delete(p.fullKey, depth);
        if (heightChanged) {
          return rebalanceLeft();
        }
      }
      if (k < this.key) {
        if (left == null) {
          // Key not present: nothing shrank, so the flag is cleared.
          heightChanged = false;
          return this;
        }
        left = left.delete(key, depth);
        if (heightChanged) {
          return rebalanceLeft();
        }
      }
      if (k > this.key) {
        if (right == null) {
          heightChanged = false;
          return this;
        }
        right = right.delete(key, depth);
        if (heightChanged) {
          return rebalanceRight();
        }
      }
      return this;
    }

    public SparseArrayNode findMax() {
      if (right == null) {
        return this;
      } else {
        return right.findMax();
      }
    }

    public SparseArrayNode findMin() {
      if (left == null) {
        return this;
      } else {
        return left.findMin();
      }
    }

    private SparseArrayNode rotateLeft() {
      SparseArrayNode p = right;
      right = right.left;
      p.left = this;
      return p;
    }

    private SparseArrayNode rotateRight() {
      SparseArrayNode p = left;
      left = left.right;
      p.right = this;
      return p;
    }

    private SparseArrayNode rebalanceRight() // right subtree shortened
    {
      int b1;
      SparseArrayNode p1;
      SparseArrayNode p2;
      switch (balance) {
        case -1:
          b1 = left.balance;
          // A single rotation is enough when the left child is not right-heavy. If it was
          // balanced, the height does not shrink, so the flag is cleared.
          if (b1 <= 0) {
            p1 = rotateRight();
            if (b1 == 0) {
              heightChanged = false;
              p1.balance = 1;
              return p1;
            } else {
              balance = 0;
              p1.balance = 0;
              return p1;
            }
          }
          b1 = left.right.balance;
          left = left.rotateLeft();
          p2 = rotateRight();
          p2.balance = 0;
          p2.left.balance = b1 != 1 ? 0 : -1;
          p2.right.balance = b1 != -1 ? 0 : 1;
          return p2;

        case 0:
          heightChanged = false;
          balance = -1;
          return this;

        case 1:
          balance = 0;
          return this;
      }
      return null;
    }

    private SparseArrayNode rebalanceLeft() // left subtree shortened
    {
      int b1;
      SparseArrayNode p1;
      SparseArrayNode p2;
      switch (balance) {
        case -1:
          balance = 0;
          return this;

        case 0:
          heightChanged = false;
          balance = 1;
          return this;

        case 1:
          b1 = right.balance;
          // Mirror case of rebalanceRight: a single left rotation when the right child is not
          // left-heavy.
          if (b1 >= 0) {
            p1 = rotateLeft();
            if (b1 == 0) {
              heightChanged = false;
              p1.balance = -1;
              return p1;
            } else {
              balance = 0;
              p1.balance = 0;
              return p1;
            }
          }
          b1 = right.left.balance;
          right = right.rotateRight();
          p2 = rotateLeft();
          p2.balance = 0;
          p2.right.balance = b1 != -1 ? 0 : 1;
          p2.left.balance = b1 != 1 ? 0 : -1;
          return p2;
      }
      return null;
    }

    // Sucht den mit dem speziellen Schluessen und gibt dessen Wert zureck.
    public Object find(int skey) {
      if (skey == this.key) {
        return this.value;
      } else if (skey < this.key) {
        if (left == null) {
          throw new RuntimeException("Not found.");
        } else {
          return left.find(skey);
        }
      } else if (skey > this.key) {
        if (right == null) {
          throw new RuntimeException("Not found.");
        } else {
          return right.find(skey);
        }
      } else {
        // Not reached, since all three comparisons are covered above.
        return null;
      }
    }

    // Reine Textuelle Darstellung des Balancierten Baumes.
    public String toString() {
      StringBuffer out = new StringBuffer();
      out.append(" {");
      if (left != null) {
        out.append(left.toString());
      }
      out.append(new StringBuffer().append("[").append(key).append(">").append(value)
          .append("]").toString());
      if (right != null) {
        out.append(right.toString());
      }
      out.append("} ");
      return out.toString();
    }
  }

}
