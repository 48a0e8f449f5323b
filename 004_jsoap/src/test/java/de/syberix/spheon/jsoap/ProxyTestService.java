/*
 * Gives the plain service methods that the proxy and RPC tests call remotely, each computing its
 * result from its arguments alone.
 */
package de.syberix.spheon.jsoap;

import java.util.Hashtable;

/**
 * The service behind the ProxyHelper and Java2WSDL tests: simple, struct, bean, array and map
 * parameters and results, a void method and one that fails.
 */
public class ProxyTestService
{
  public static class Point
  {
    public int x;
    public int y;

    public boolean equals(Object o)
    {
      // Compares field by field, so a Point decoded from a message equals the one that was sent.
      return o instanceof Point && ((Point)o).x == x && ((Point)o).y == y;
    }
  }

  public static class Person
  {
    private String name;
    private int age;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getAge() { return age; }
    public void setAge(int age) { this.age = age; }

    public boolean equals(Object o)
    {
      return o instanceof Person && ((Person)o).age == age && name.equals(((Person)o).name);
    }
  }

  public int add(int a, int b)
  {
    return a + b;
  }

  public Point move(Point p, int dx)
  {
    // A new Point is returned and the argument is left as it was; (3,7) moved by 10 gives (13,7).
    Point q = new Point();
    q.x = p.x + dx;
    q.y = p.y;
    return q;
  }

  public Person older(Person p, int years)
  {
    Person q = new Person();
    q.setName(p.getName().toUpperCase());
    q.setAge(p.getAge() + years);
    return q;
  }

  public int[] twice(int[] v)
  {
    int[] r = new int[v.length];
    for (int i = 0; i < v.length; i ++)
      r[i] = 2 * v[i];
    return r;
  }

  public Hashtable tally(String[] words)
  {
    Hashtable t = new Hashtable();
    for (int i = 0; i < words.length; i ++)
    {
      // A word not yet seen reads as null and starts at 1, and each repeat adds one, so a, b, a
      // yields a=2 and b=1.
      Integer n = (Integer)t.get(words[i]);
      t.put(words[i], Integer.valueOf(n == null ? 1 : n.intValue() + 1));
    }
    return t;
  }

  public String shout(String text)
  {
    return text.toUpperCase();
  }

  public String fail(String why)
  {
    // Always throws, with the given text as the message.
    throw new IllegalStateException(why);
  }

  public void ping()
  {
  }

  int hidden()
  {
    return 0;
  }
}
