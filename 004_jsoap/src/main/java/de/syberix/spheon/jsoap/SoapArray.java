package de.syberix.spheon.jsoap;

import de.syberix.spheon.jsoap.util.OffsetArray;
import de.syberix.spheon.jsoap.util.SparseArray;

import java.lang.reflect.Array;
import java.util.Iterator;

/**
 * A SOAP array: dense (OffsetArray), sparse (SparseArray) or nil. type is the element class, which
 * is SoapArray itself when the elements are arrays again; leafType is the innermost class and
 * depth the number of nested levels.
 */
public class SoapArray
{
  private Class type;
  private Class leafType;
  private int depth;
  /** 0 nil, 1 built from a Java array, 2 dense, 3 sparse. */
  private int arrayType;
  private OffsetArray offsetArray;
  private SparseArray sparseArray;

  /**
   * A nil array of one level of elementType.
   */
  public SoapArray(Class elementType)
  {
    this(1, elementType);
  }

  /**
   * A nil array of depth nested levels with leaf class leafType.
   */
  public SoapArray(int depth, Class leafType)
  {
    this.depth = depth;
    this.leafType = leafType;
    // For example, depth 2 with leaf int gives type SoapArray.class and leafType int.class.
    type = depth > 1 ? SoapArray.class : leafType;
    // Nil until a data constructor sets storage and a non-zero arrayType.
    arrayType = 0;
  }

  public SoapArray(Class elementType, OffsetArray data)
  {
    this(1, elementType, data);
  }

  /**
   * Dense storage. With depth greater than 1 the elements are SoapArrays.
   */
  public SoapArray(int depth, Class leafType, OffsetArray data)
  {
    this(depth, leafType);
    offsetArray = data;
    arrayType = 2;
  }

  public SoapArray(Class elementType, SparseArray data)
  {
    this(1, elementType, data);
  }

  /**
   * Sparse storage. With depth greater than 1 the elements are SoapArrays.
   */
  public SoapArray(int depth, Class leafType, SparseArray data)
  {
    this(depth, leafType);
    sparseArray = data;
    arrayType = 3;
  }

  /**
   * Wraps a Java array for sending; the bounds are 0 to length-1. A null array gives a nil array.
   */
  public SoapArray(Class elementType, Object[] values)
  {
    this(1, elementType);
    if (values != null)
    {
      // The upper bound is length-1: 3 values give {2}, and an empty array gives {-1}.
      offsetArray = new OffsetArray(new int[] {values.length - 1});
      offsetArray.setInternalArray(values);
      // Type 1 instead of 2 marks data from a Java array; a zero-length array is still not nil.
      arrayType = 1;
    }
  }

  public boolean isNull()
  {
    return arrayType == 0;
  }

  public int[] getUpper()
  {
    if (offsetArray != null)
      return offsetArray.getUpper();
    if (sparseArray != null)
      return sparseArray.getUpper();
    // A nil array has no bounds.
    return null;
  }

  public int[] getLower()
  {
    if (offsetArray != null)
      return offsetArray.getLower();
    if (sparseArray != null)
      return sparseArray.getLower();
    return null;
  }

  public Class getType()
  {
    return type;
  }

  public Class getLeafType()
  {
    return leafType;
  }

  public int getDepth()
  {
    return depth;
  }

  public int getArrayType()
  {
    return arrayType;
  }

  public OffsetArray getOffsetArray()
  {
    return offsetArray;
  }

  public SparseArray getSparseArray()
  {
    return sparseArray;
  }

  /**
   * A plain Java array with one dimension per bound; unset positions keep their default. Nested
   * SoapArrays are converted too, so depth 2 with leaf int gives an int[][]. A nil array gives
   * null.
   */
  public Object toArray()
  {
    if (isNull())
      return null;
    Class component = type;
    if (depth > 1)
      component = Array.newInstance(leafType, new int[depth - 1]).getClass();
    if (offsetArray != null)
    {
      if (depth < 2)
        return offsetArray.toArray(component);
      // Nested arrays are converted into a copy, so the stored SoapArrays stay unchanged.
      Object[] values = offsetArray.getInternalArray();
      Object[] converted = new Object[values.length];
      // Elements that are not SoapArrays, null included, are kept as they are.
      for (int i = 0; i < values.length; i ++)
        converted[i] = values[i] instanceof SoapArray ?
          ((SoapArray)values[i]).toArray() : values[i];
      OffsetArray oa = new OffsetArray(offsetArray.getLower(), offsetArray.getUpper());
      oa.setInternalArray(converted);
      return oa.toArray(component);
    }
    // A non-nil array without dense storage is sparse, so sparseArray is set here.
    if (depth < 2)
      return sparseArray.toArray(component);
    // The bounds are cloned, so the converted copy shares no bound array with this one.
    SparseArray sa = new SparseArray((int[])sparseArray.getLower().clone(),
      (int[])sparseArray.getUpper().clone());
    for (Iterator i = sparseArray.entrySet().iterator(); i.hasNext(); )
    {
      SparseArray.IteratorEntry e = (SparseArray.IteratorEntry)i.next();
      Object v = e.getValue();
      sa.set((int[])e.getKey(), v instanceof SoapArray ? ((SoapArray)v).toArray() : v, false);
    }
    return sa.toArray(component);
  }

  /**
   * The contents as a Java array for client code, or null for a nil array.
   */
  public Object getJavaArray()
  {
    return toArray();
  }
}
