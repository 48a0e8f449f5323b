package de.syberix.spheon.jsoap.util;

import java.lang.reflect.Array;

/**
 * Array with arbitrary lower and upper bounds per dimension, stored in one flat row-major array
 * where the last dimension varies fastest.
 */
public class OffsetArray {

  /**
   * Holds the array data of all dimensions in one flat array.
   */
  private transient Object[] ary;

  /** Number of dimensions the array will have. */
  private int dimension;

  /** Lower indices for each dimension. */
  private int[] lower;

  /** Upper indices for each dimension. */
  private int[] upper;

  /**
   * Constructs one dimensional array with the applied upper bound and a
   * lower bound of 0.
   */
  public OffsetArray(final int upper) {
    this(0, upper);
  }

  /**
   * Constructs one dimensional array with the applied lower and upper
   * bounds.
   */
  public OffsetArray(final int lower, final int upper) {
    this(new int[] { lower }, new int[] { upper });
  }

  /**
   * Constructs multi dimensional array with the number of bounds implied
   * by the length of <code>upper[]</code>, the lower bounds are 0.
   */
  public OffsetArray(final int[] upper) {
    if (upper == null) {
      throw new IllegalArgumentException("Bound == null");
    }

    this.lower = new int[upper.length];
    for (int i = 0; i < lower.length; i++) {
      this.lower[i] = 0;
    }

    this.upper = upper;
    newArray();
  }

  /**
   * Constructs multi dimensional array with the number of bounds implied
   * by the length of <code>lower[]</code> and <code>upper[]</code>.
   */
  public OffsetArray(final int[] lower, final int[] upper) {
    if ((upper == null) || (lower == null)) {
      throw new IllegalArgumentException("Bound == null");
    }

    if (lower.length != upper.length) {
      throw new IllegalArgumentException("Dimension of lower und upper does not match");
    }

    this.lower = lower;
    this.upper = upper;
    newArray();
  }

  /**
   * Constructs <code>ary</code>, the flat array holding all elements.
   */
  private void newArray() {
    dimension = lower.length;
    int size = 1;

    for (int i = 0; i < dimension; i++) {
      // A dimension with lower greater than upper is skipped here, so it does not shrink the size
      // to zero; calcIndex still rejects every index in it.
      if (lower[i] <= upper[i]) {
        size *= ((upper[i] - lower[i]) + 1);
      }
    }

    ary = new Object[size];
  }

  /**
   * One dimensional check the existence of a specified key.
   */
  public boolean exists(final int i) {
    return exists(new int[] { i });
  }

  /**
   * Multi dimensional check the existence of a specified key.
   */
  public boolean exists(final int[] i) {
    // Any failure of get, including out-of-bounds or a wrong dimension count, is reported as not
    // existing.
    boolean back = true;
    try {
      get(i);
    }
    catch (final Exception _ex) {
      back = false;
    }
    return back;
  }

  /**
   * One dimensional put a object into the array.
   */
  public void set(final int i, final Object value) {
    set(new int[] { i }, value);
  }

  /**
   * Multi dimensional put a object into the array.
   */
  public void set(final int[] i, final Object value) {
    if (i == null) {
      throw new IllegalArgumentException("Null key");
    }
    if (i.length != dimension) {
      throw new IllegalArgumentException("Dimensions does not match");
    }
    ary[calcIndex(i)] = value;
  }

  /**
   * One dimensional get a object from the specified key.
   */
  public Object get(final int i) {
    return get(new int[] { i });
  }

  /**
   * Multi dimensional get a object from the specified key.
   */
  public Object get(final int[] i) {
    if (i == null) {
      throw new IllegalArgumentException("Null key");
    }
    if (i.length != dimension) {
      throw new IllegalArgumentException("Dimensions does not match");
    }
    return ary[calcIndex(i)];
  }

  /**
   * Multi dimensional calculate the one dimensional index in the
   * internal flat array.
   */
  private int calcIndex(final int[] i) {
    int index = 0;
    int factor = 1;
    final int[] remainder = new int[i.length];

    // Walks from the last dimension so its stride is 1; e.g. bounds [0..1][0..2] map index {1,2}
    // to 1*3 + 2 = 5.
    for (int a = dimension - 1; a >= 0; a--) {
      // Bounds are checked per dimension here, since the flat index alone could land inside the
      // array for an invalid combination.
      if (lower[a] > i[a]) {
        throw new ArrayIndexOutOfBoundsException("lower (" + lower[a] + ") > index[" + a
            + "] (" + i[a] + ")");
      }
      if (upper[a] < i[a]) {
        throw new ArrayIndexOutOfBoundsException("upper (" + upper[a] + ") < index[" + a
            + "] (" + i[a] + ")");
      }
      remainder[a] = i[a] - lower[a];
      index += (i[a] - lower[a]) * factor;
      factor *= ((upper[a] - lower[a]) + 1);
    }

    return index;
  }

  public int dimension() {
    return dimension;
  }

  /**
   * The bound arrays are returned as held, so changing them alters indexing of the existing flat
   * array.
   */
  public int[] getLower() {
    return lower;
  }

  public int[] getUpper() {
    return upper;
  }

  public int[] getLength() {
    final int[] length = new int[upper.length];
    for (int i = 0; i < upper.length; i++) {
      length[i] = (upper[i] - lower[i]) + 1;
    }
    return length;
  }

  public Object[] getInternalArray() {
    return ary;
  }

  /**
   * The given array is not checked against the bounds; it must hold the product of the dimension
   * lengths.
   */
  public void setInternalArray(final Object[] ary) {
    this.ary = ary;
  }

  public Object toArray(final Class componentType) {
    Object array;
    final int[] length = new int[upper.length];
    // The Java array always starts at 0 and reaches up to the upper bound, so positions below a
    // lower bound stay at their default.
    for (int i = 0; i < upper.length; i++) {
      if (upper[i] < 0) {
        length[i] = 0;
      }
      else {
        length[i] = upper[i] + 1;
      }
    }

    array = Array.newInstance(componentType, length);
    fillArray(array, 0, length, new int[length.length]);
    return array;
  }

  private void fillArray(final Object array, final int level, final int[] length,
      final int[] index) {
    for (int i = 0; i < length[level]; i++) {
      index[level] = i;
      if (level == (length.length - 1)) {
        try {
          Array.set(array, i, get(index));
        }
        catch (final Exception e) {
          // positions outside the bounds stay unset
        }
      }
      else {
        // Array.newInstance built every nested level, so each sub-array exists before the
        // recursion fills it.
        final Object subArray = Array.get(array, i);
        fillArray(subArray, level + 1, length, index);
      }
    }
  }

}
