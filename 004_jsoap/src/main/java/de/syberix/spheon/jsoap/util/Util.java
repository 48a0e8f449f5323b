package de.syberix.spheon.jsoap.util;

import de.syberix.spheon.jsoap.SoapConfig;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.util.HashMap;

/**
 * Static helpers for XML text, qualified names, UTF-8, MIME headers and array types.
 */
public class Util {

    /** Escapes &amp;, &lt;, &gt;, " and ' for XML text and attribute values; null gives "". */
    public static String normalize(String s) {
        if (s==null) return "";
        StringBuffer sb=new StringBuffer(s.length());
        for (int i=0;i<s.length();i++) {
            char c=s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Returns the text before the colon, "" if there is none ("xsd:int[3]" gives "xsd"). */
    public static String getPrefix(String qname) {
        int i=qname.indexOf(':');
        if (i<0) return "";
        return qname.substring(0,i);
    }

    /** Returns the text after the colon, or the whole name ("xsd:int[3]" gives "int[3]"). */
    public static String getLocal(String qname) {
        // indexOf gives -1 when there is no colon, so substring(0) keeps the whole name.
        return qname.substring(qname.indexOf(':')+1);
    }

    /** Returns the UTF-8 bytes of the string. */
    public static byte[] toUTF8(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // The platform always supports UTF-8, so this branch is not expected to run.
            return s.getBytes();
        }
    }

    /** Decodes UTF-8 bytes. */
    public static String fromUTF8(byte[] b) {
        try {
            return new String(b,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(b);
        }
    }

    /**
     * Returns the boundary parameter of a multipart Content-Type without quotes, or null. The
     * parameter name is matched in any case; the value keeps its case.
     */
    public static String getBoundary(String contentType) {
        if (contentType==null) return null;
        String lower=contentType.toLowerCase();
        // Searches the lower-cased copy but cuts the value from the original; both share the same
        // indices, so the boundary keeps its case.
        int i=lower.indexOf("boundary");
        if (i<0) return null;
        int p=i+8;
        while (p<lower.length() && lower.charAt(p)==' ') p++;
        if (p>=lower.length() || lower.charAt(p)!='=') return null;
        p++;
        while (p<lower.length() && lower.charAt(p)==' ') p++;
        if (p<lower.length() && lower.charAt(p)=='"') {
            // A quoted value ends at the next quote, and an unclosed quote gives null.
            int e=contentType.indexOf('"',p+1);
            if (e<0) return null;
            return contentType.substring(p+1,e);
        }
        // An unquoted value runs to the next semicolon or to the end: "multipart/related;
        // boundary=abc; type=x" gives "abc".
        int e=contentType.indexOf(';',p);
        if (e<0) e=contentType.length();
        return contentType.substring(p,e).trim();
    }

    /**
     * Reads MIME header lines from b[start] up to the first empty line. The names are put
     * lower-cased with their trimmed values into headers; a repeated name gets its values joined
     * by "; ".
     * @param end Bound of the data; no byte past b[end] is read.
     * @return the index of the first byte after the empty line, at most end if there is none.
     */
    public static int readHeader(byte[] b,int start,int end,HashMap headers) {
        // end is inclusive, so the scan covers b[start..end], clipped to the array length.
        int limit=Math.min(end+1,b.length);
        int pos=start;
        while (pos<limit) {
            int eol=pos;
            while (eol<limit && b[eol]!='\n') eol++;
            int le=eol;
            // Accepts both CRLF and bare LF line endings.
            if (le>pos && b[le-1]=='\r') le--;
            // An empty line ends the header.
            if (le==pos) return Math.min(eol+1,limit);
            StringBuffer sb=new StringBuffer();
            // Each byte becomes one char, so header bytes are never rejected as invalid UTF-8.
            for (int i=pos;i<le;i++) sb.append((char)(b[i]&0xff));
            String line=sb.toString();
            int c=line.indexOf(':');
            // Lines without a colon, or starting with one, are skipped.
            if (c>0) {
                String name=line.substring(0,c).trim().toLowerCase();
                String value=line.substring(c+1).trim();
                if (headers.get(name)!=null) value=headers.get(name)+"; "+value;
                headers.put(name,value);
            }
            pos=eol+1;
        }
        // Reached only when no empty line was found; the result is clipped to end.
        return Math.min(pos,end);
    }

    /** Returns a new array of newLength elements holding the old elements from index 0. */
    public static Object resizeArray(Object array,Class componentType,int newLength) {
        Object result=Array.newInstance(componentType,newLength);
        // Shrinking drops trailing elements; growing leaves the new ones at their default value, 0
        // or null.
        System.arraycopy(array,0,result,0,Math.min(Array.getLength(array),newLength));
        return result;
    }

    /**
     * Returns the class of a type name of the service configuration: a primitive such as "int",
     * a class name loaded through the configuration, or either followed by "[]" for arrays.
     */
    public static Class getTypeFromConfig(SoapConfig config,String typeName) throws Exception {
        String t=typeName.trim();
        if (t.endsWith("[]")) {
            // Recurses once for each "[]", so "int[][]" gives int[][].class, taken from an empty
            // array instance.
            return Array.newInstance(getTypeFromConfig(config,t.substring(0,t.length()-2)),0).getClass();
        }
        if (t.equals("int")) return int.class;
        if (t.equals("long")) return long.class;
        if (t.equals("short")) return short.class;
        if (t.equals("byte")) return byte.class;
        if (t.equals("boolean")) return boolean.class;
        if (t.equals("char")) return char.class;
        if (t.equals("float")) return float.class;
        if (t.equals("double")) return double.class;
        // Any name that is not a primitive is resolved through the configuration.
        return config.forName(t);
    }

    /** Returns the printStackTrace text of the throwable. */
    public static String stackTrace(Throwable t) {
        StringWriter sw=new StringWriter();
        PrintWriter pw=new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    /** Returns the innermost component type of an array class (int[][] gives int), else the class. */
    public static Class baseType(SoapConfig config,Class type) {
        while (type.isArray()) type=type.getComponentType();
        return type;
    }

    /** Returns the number of array dimensions of the class (int[][] gives 2). */
    public static int arrayDepth(Class type) {
        int depth=0;
        while (type.isArray()) {
            type=type.getComponentType();
            depth++;
        }
        return depth;
    }

    /**
     * Returns the number of Java array dimensions of a SOAP arrayType value: one for each [..]
     * group plus its commas ("xsd:string[][3]" and "xsd:int[2,3]" give 2).
     */
    public static int arrayDepth(String soapArrayType) {
        int depth=0;
        boolean inside=false;
        for (int i=0;i<soapArrayType.length();i++) {
            char c=soapArrayType.charAt(i);
            if (c=='[') {depth++; inside=true; }
            else if (c==']') inside=false;
            else if (c==',' && inside) depth++;
        }
        return depth;
    }

    /** Parses an xsd:boolean: "true" or "1" give true, anything else false. */
    public static boolean boolStr(String s) {
        if (s==null) return false;
        s=s.trim();
        return s.equalsIgnoreCase("true") || s.equals("1");
    }
}
