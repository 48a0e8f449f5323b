package de.syberix.spheon.jsoap;

import de.syberix.spheon.jsoap.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One XML element of a SOAP message: name, text value, attributes, own namespace declarations and
 * child entries. Entries form a tree below the Header or Body of an Envelope.
 */
public class Entry {

    /** The parent entry, null for a root. */
    private Entry parent=null;
    /** The qualified element name. */
    private String name;
    /** The text value. */
    private String value=null;
    /** Set when the entry carries a text value. */
    boolean hasValue=false;
    /** The child entries, null while there are none. */
    private List children=null;
    /** Qualified attribute names to values, without xmlns declarations. */
    private HashMap attributes=null;
    /** The namespaces declared on this element (prefix to URI, "" is the default namespace). */
    private HashMap namespaces=null;

    /**
     * Creates a new Entry and appends it to the children of the parent.
     * @param parent Parent entry, may be null.
     * @param name Qualified element name.
     */
    public Entry(Entry parent,String name) {
        // The parent field is set by addChild, not here; a null parent leaves a root.
        this.name=name;
        if (parent!=null) parent.addChild(this);
    }

    /**
     * Creates a new Entry with attributes and a text value.
     * @param attributes Attributes of the entry, may be null.
     */
    public Entry(Entry parent,String name,HashMap attributes,String value) {
        // The entry is appended to the parent before its attributes and value are set.
        this(parent,name);
        // The given map is kept as the attribute map, so later changes to it show in this entry.
        this.attributes=attributes;
        // A null value leaves hasValue false, so the element is written without text; "" still
        // counts as a value.
        if (value!=null) setValue(value);
    }

    /** Returns the qualified element name. */
    public String getName() {
        return name;
    }

    /** Returns the local part of the element name. */
    public String getLocal() {
        return Util.getLocal(getName());
    }

    /** Returns the prefix of the element name, "" if it has none. */
    public String getPrefix() {
        return Util.getPrefix(getName());
    }

    /** Returns the parent entry. */
    public Entry getParent() {
        return parent;
    }

    /** Sets the parent entry without adding this entry to the parent's children. */
    void setParent(Entry parent) {
        // Body uses this for its Fault, which it holds outside its children, so namespace and
        // prefix lookups still walk up through the body.
        this.parent=parent;
    }

    /** Returns the Envelope this entry belongs to, found through the parents. */
    public Envelope getEnvelope() {
        if (parent==null) return null;
        // Recurses to the root; a chain of plain Entries ends in null.
        return parent.getEnvelope();
    }

    /** Returns the prefix of the SOAP envelope namespace with its colon, e.g. "SOAP-ENV:". */
    String getSoapEnvNSPrefix() {
        Envelope env=getEnvelope();
        // Without an envelope the default prefix of a new Envelope is used.
        if (env==null) return "SOAP-ENV:";
        return env.getSoapEnvNSPrefix();
    }

    /** Returns the text value, null if none was set. */
    public String getValue() {
        return value;
    }

    /** Sets the text value. */
    public void setValue(String value) {
        this.value=value;
        hasValue=true;
    }

    /** Checks if the entry has a text value. */
    public boolean hasValue() {
        return hasValue;
    }

    /** Drops the text value. */
    public void noValue() {
        value=null;
        hasValue=false;
    }

    /** Returns the live list of child entries, null if there are none. */
    public List getChildren() {
        // Adding to this list directly skips the parent link that addChild sets.
        return children;
    }

    /** Replaces the list of child entries; null removes all. */
    public void setChildren(List children) {
        // Entries in the new list keep whatever parent field they had.
        this.children=children;
    }

    /** Returns the first child with the given qualified name, or null. */
    public Entry getChild(String name) {
        if (children==null) return null;
        for (int i=0;i<children.size();i++) {
            Entry e=(Entry)children.get(i);
            // name must not be null once there are children, since equals is called on it.
            if (name.equals(e.getName())) return e;
        }
        return null;
    }

    /** Returns the first child entry, or null. */
    public Entry getFirstChild() {
        if (children==null || children.size()==0) return null;
        return (Entry)children.get(0);
    }

    /** Appends a child entry and makes this entry its parent. */
    public void addChild(Entry child) {
        // The list is made lazily, so getChildren gives null until the first child is added.
        if (children==null) children=new ArrayList();
        children.add(child);
        // addChild does not remove the child from a former parent's list.
        child.parent=this;
    }

    /** Returns the attribute map, may be null. */
    public HashMap getAttributes() {
        return attributes;
    }

    /** Replaces the attribute map; null is accepted. */
    public void setAttributes(HashMap attributes) {
        this.attributes=attributes;
    }

    /** Returns the value of an attribute by its qualified name, null if absent or key is null. */
    public String getAttribute(String key) {
        if (attributes==null || key==null) return null;
        return (String)attributes.get(key);
    }

    /** Sets an attribute. */
    public void setAttribute(String key,String value) {
        if (attributes==null) attributes=new HashMap();
        // An existing key is overwritten. HashMap order means attributes are written in no fixed
        // order.
        attributes.put(key,value);
    }

    /**
     * Returns the qualified name of the attribute whose local name is localName, whatever its
     * prefix ("type" may give "xsi:type"), or null.
     */
    public String getFullAttribute(String localName) {
        if (attributes==null) return null;
        Iterator iter=attributes.keySet().iterator();
        while (iter.hasNext()) {
            String key=(String)iter.next();
            // With both "xsi:type" and "a:type" present, either one may be returned, depending on
            // HashMap order.
            if (Util.getLocal(key).equals(localName)) return key;
        }
        return null;
    }

    /** Returns the namespaces declared on this element, may be null. */
    public HashMap getEntryNamespaces() {
        return namespaces;
    }

    /** Replaces the namespaces declared on this element; null is accepted. */
    public void setEntryNamespaces(HashMap namespaces) {
        this.namespaces=namespaces;
    }

    /**
     * Returns a new map of all namespaces in scope: the parent's first, then this element's own,
     * which win on a shared prefix.
     */
    public HashMap getNamespaces() {
        HashMap h=new HashMap();
        // The map is rebuilt from the root on each call, so cost grows with depth, and callers get
        // a copy.
        if (parent!=null) h.putAll(parent.getNamespaces());
        if (namespaces!=null) h.putAll(namespaces);
        return h;
    }

    /** Returns the namespace URI of a prefix in scope, or null. */
    public String getNamespace(String prefix) {
        return (String)getNamespaces().get(prefix);
    }

    /** Returns a prefix in scope that is bound to the URI, or null. */
    public String getNamespacePrefix(String uri) {
        Iterator iter=getNamespaces().entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry me=(Map.Entry)iter.next();
            // uri must not be null. When several prefixes are bound to the URI, HashMap order
            // decides which one is returned.
            if (uri.equals(me.getValue())) return (String)me.getKey();
        }
        return null;
    }

    /** Declares a namespace on this element; the prefix "" is the default namespace. */
    public void addNamespace(String prefix,String uri) {
        if (namespaces==null) namespaces=new HashMap();
        // Redeclaring a prefix replaces its URI.
        namespaces.put(prefix,uri);
    }

    /** Declares all pairs of the map on this element, keeping the element's own prefixes. */
    public void addNamespace(HashMap ns) {
        Iterator iter=ns.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry me=(Map.Entry)iter.next();
            // For example, own {m=urn:a} plus {m=urn:b, xsi=X} keeps m=urn:a and adds xsi.
            if (namespaces==null || !namespaces.containsKey(me.getKey())) addNamespace((String)me.getKey(),(String)me.getValue());
        }
    }

    /**
     * Resolves a multi-ref reference "#id" to the entry with that id attribute in the same tree,
     * or null.
     */
    public Entry getHref(String href) {
        if (href==null || !href.startsWith("#")) return null;
        // The search starts at the root, so an id anywhere in the tree is found, not only below
        // this entry.
        Entry root=this;
        while (root.getParent()!=null) root=root.getParent();
        // "#a1" looks up id "a1"; a value without "#" gives null.
        return root.findId(href.substring(1));
    }

    /** Searches this entry and its descendants for the id. */
    private Entry findId(String id) {
        // Pre-order, depth first: if ids repeat, the first one met wins.
        if (id.equals(getAttribute("id"))) return this;
        if (children==null) return null;
        for (int i=0;i<children.size();i++) {
            Entry e=((Entry)children.get(i)).findId(id);
            if (e!=null) return e;
        }
        return null;
    }

    /** Returns the first child whose mustUnderstand attribute is "1" or "true", or null. */
    public Entry mustUnderstandChild() {
        if (children==null) return null;
        for (int i=0;i<children.size();i++) {
            Entry e=(Entry)children.get(i);
            // A child without the attribute gives a null key, and getAttribute then returns null,
            // so that child is skipped.
            String mu=e.getAttribute(e.getFullAttribute("mustUnderstand"));
            // Surrounding whitespace is ignored; "0", "false" and any other value do not count.
            if (mu!=null && (mu.trim().equals("1") || mu.trim().equals("true"))) return e;
        }
        return null;
    }

    /**
     * Checks if the entry is wellformed: it has a name whose prefix is declared in scope.
     * @param recursive Checks all child entries too.
     */
    public boolean check(boolean recursive) {
        String n=getName();
        if (n==null || n.length()==0) return false;
        String prefix=Util.getPrefix(n);
        // An unprefixed name always passes; the default namespace need not be declared.
        if (prefix.length()>0 && getNamespace(prefix)==null) return false;
        if (recursive && children!=null) {
            for (int i=0;i<children.size();i++) {
                if (!((Entry)children.get(i)).check(true)) return false;
            }
        }
        return true;
    }

    /** Returns the namespace declarations and attributes of the start tag, each with a leading space. */
    String attrToString() {
        StringBuffer sb=new StringBuffer();
        Iterator iter;
        if (namespaces!=null) {
            iter=namespaces.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry me=(Map.Entry)iter.next();
                String prefix=(String)me.getKey();
                // The prefix "" is written as the default declaration xmlns="...".
                sb.append(prefix.length()==0 ? " xmlns" : " xmlns:"+Util.normalize(prefix));
                sb.append("=\""+Util.normalize((String)me.getValue())+"\"");
            }
        }
        if (attributes!=null) {
            iter=attributes.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry me=(Map.Entry)iter.next();
                // Namespace declarations come before attributes in the start tag.
                sb.append(" "+Util.normalize((String)me.getKey())+"=\""+Util.normalize((String)me.getValue())+"\"");
            }
        }
        return sb.toString();
    }

    /** Appends the XML of this entry and all child entries. */
    StringBuffer toStringBuffer(StringBuffer sb) {
        if (sb==null) sb=new StringBuffer();
        // Empty elements are written as a start and an end tag, never self-closed.
        sb.append("<"+getName()+attrToString()+">");
        // Text is written before the children when an entry has both.
        if (hasValue) sb.append(Util.normalize(value));
        if (children!=null) {
            for (int i=0;i<children.size();i++) ((Entry)children.get(i)).toStringBuffer(sb);
        }
        sb.append("</"+getName()+">");
        return sb;
    }

    /** Returns the XML form of the entry and all child entries. */
    public String toString() {return toStringBuffer(null).toString(); }
}
