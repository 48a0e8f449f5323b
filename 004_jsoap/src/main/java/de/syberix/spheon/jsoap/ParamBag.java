package de.syberix.spheon.jsoap;

import de.syberix.spheon.jsoap.transport.Attachment;
import de.syberix.spheon.jsoap.util.ObjectMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A bag of SOAP call/return Parameters.
 */
public class ParamBag {
    private SoapConfig soapConfig;
    /**
     * Parameters are kept in insertion order, which is the order setChildren writes them.
     */
    private List param;
    /**
     * Maps "cid:..." ids and content locations of attachments to their Parameter.
     */
    private HashMap idMap;
    private ObjectMap objMap;

    /**
     * Creates a new ParamBag
     */
    public ParamBag(SoapConfig soapConfig) {
        this.soapConfig=soapConfig;
        param=new ArrayList();
        idMap=new HashMap();
        objMap=new ObjectMap();
    }

    /**
     * Creates a new ParamBag and adds all MIME Attachments to the id/ContentLocation list.
     */
    public ParamBag(SoapConfig soapConfig,List attachments) {
        this(soapConfig);
        if (attachments==null) return;
        int cnt=attachments.size();
        Parameter p=null;
        for (int i=0;i<cnt;i++) {
            Attachment att=(Attachment)attachments.get(i);
            // Failures are swallowed. Names follow the position, e.g. "attachment0".
            try {p=new Parameter(soapConfig,"attachment"+i,att,Attachment.class);}
            catch (Exception x) {p=null;}
            if (att.getContentID()!=null) {
                String cid=att.getContentID();
                // A content ID without a colon gets "cid:", so "part1" and "cid:part1" map to the
                // same key.
                if (cid.indexOf(':')<0) cid="cid:"+cid;
                idMap.put(cid,p);
            }
            if (att.getContentLocation()!=null) {
                // The same parameter is also reachable by content location; a later attachment
                // with the same key replaces the earlier one.
                idMap.put(att.getContentLocation(),p);
            }
        }
    }

    /**
     * Adds an object to the ParamBag.
     * @param entry Entry with the parameter name set as Entry name and the parameter value as an object tree
     */
    public void addEntry(Entry entry) throws SoapException {
        addEntry(entry,null);
    }

    /**
     * Adds an object to the ParamBag.
     * @param entry Entry with the parameter name set as Entry name and the parameter value as an object tree
     * @param javaType Class type of the resolve object. If null the class type of the value object will be used.
     */
    public void addEntry(Entry entry,Class javaType) throws SoapException {
        // Collects ring references found while this entry is converted; they are resolved after
        // conversion.
        List graph=new ArrayList();

        Parameter para=null;
        try {
            para=new Parameter(soapConfig,entry,javaType,idMap,graph,null);
            // A parameter is only added when it is built without an exception.
            param.add(para);
        } catch (RingException x) {
            // A ring that reaches the bag cannot be linked later, because the parameter holding it
            // was never built; it reaches the caller like any other SoapException.
            throw x;
        } catch (SoapException x) {
            // SoapException reaches the caller; other exceptions drop the entry silently.
            throw x;
        } catch (Exception x) {
            // other failures are ignored
        }

        // Edges are applied even when the list is empty, in which case nothing happens.
        setGraphEdges(graph);
    }

    /**
     * Change the various graph ring reference in the ParamBag.
     */
    public void setGraphEdges(List graph) {
        int cnt=graph.size();
        for (int i=0;i<cnt;i++) {
            Parameter fromPara=((Edge)graph.get(i)).from;
            Parameter toPara=((Edge)graph.get(i)).to;
            String fname=((Edge)graph.get(i)).field;
            try {
                // The encoder is chosen by the source parameter's encoder class. A failing edge is
                // skipped so the remaining edges are still applied.
                soapConfig.getEncInstance(fromPara.getEncClassName()).setEdges(fromPara,toPara,fname);
            } catch (Exception x) {}
        }
    }

    /**
     * Adds an object to the ParamBag.
     * @param name Parameter name
     * @param value Parameter value
     * @param javaType Class type of the resolve object. If null the class type of the value object will be used.
     */
    public void addObject(String name,Object value,Class javaType) throws SoapException {
        param.add(new Parameter(soapConfig,name,value,javaType));
    }

    /**
     * Returns the paremter count.
     */
    public int size() {
        return param.size();
    }

    /**
     * Returns a Parameter of the ParamBag.
     */
    public Parameter getParameter(int pos) {
        // A position outside the list throws IndexOutOfBoundsException.
        return (Parameter)param.get(pos);
    }

    /**
     * Returns the pararameter name.
     */
    public String getName(int pos) {
        Parameter parameter=(Parameter)param.get(pos);
        if (parameter!=null) return parameter.getName();
        else return null;
    }

    /**
     * Gets the Class type of a paramter.
     * Returns null if the parameter type is unknown.
     */
    public Class getType(int pos) {
        Parameter para=(Parameter)param.get(pos);
        if (para!=null) return para.getType(); else return null;
    }

    /**
     * Returns the Parameter value object.
     * Returns a null pointer if there is no value or the value has not been resolved yet.
     */
    public Object get(int pos) {
        Parameter para=(Parameter)param.get(pos);
        if (para!=null) return para.getValue(); else return null;
    }

    /**
     * Returns the Parameter value object.
     * Returns a null pointer if there is no value or the value has not been resolved yet.
     */
    public Object getValue(int pos) {
        return get(pos);
    }

    /**
     * Resolves all Parameter object and convert it into serialised Entry Object Trees.
     */
    public void setChildren(Body bodyEntry) throws SoapException {
        Entry rootEntry=bodyEntry.getRootChild();
        // Nothing is written when the body has no root child.
        if (rootEntry==null) return;

        // The schema instance is derived once from the body namespaces and shared by all
        // parameters.
        String schemas=soapConfig.getSchemaInstance(bodyEntry.getNamespaces());
        int cnt=param.size();
        for (int i=0;i<cnt;i++) {
            Parameter para=(Parameter)param.get(i);
            // Every parameter is encoded under the root child with the same objMap, shared across
            // the whole bag.
            soapConfig.getEncEntry(rootEntry,para.getName(),para.getValue(),para.getType(),objMap,null,schemas);
        }
    }

    public String toString() {
        return "";
    }

    /**
     * Helper structure to change necessary ring graph entries in the serialised entries after the Parameter
     * class has defined all values for the Entry Object Trees.
     */
    public static class Edge {
        public Parameter from;
        public Parameter to;
        public String field;

        public Edge(Parameter from,Parameter to,String field) {
            this.from=from;
            this.to=to;
            this.field=field;
        }
    }

    /**
     * Helper class for references: holds the reference count and id of a serialised object.
     */
    public static class ObjectCount {
        /** Object reference count. */
        public int count;
        /** Reference id. */
        public String id;
        /** Reference prefix, "#" by default. */
        public String prefix;
        /** The first serialised Entry of the Object Tree. */
        public Entry firstEntry;
        /** Object generation flag. */
        public boolean gen;

        /**
         * Defaults: count 1, no id, prefix "#", gen false.
         */
        public ObjectCount() {
            this(1,null);
        }
        public ObjectCount(int count) {
            this(count,null);
        }
        public ObjectCount(int count,String id) {
            this.count=count;
            this.id=id;
            gen=false;
            prefix="#";
        }
    }
}
