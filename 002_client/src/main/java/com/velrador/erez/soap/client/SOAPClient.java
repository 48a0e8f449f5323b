/*
 * Wraps a remote SOAP service reached over HTTP at one endpoint URL. The constructor registers
 * three struct types under a single namespace in a shared SoapConfig. Each public method then
 * builds an RPCCall through prepareCall, sets named parameters, sends it through makeCall and
 * unpacks the first result value. login stores a handle string in fUserHandle that most later
 * calls send as their "handle" parameter, so login must succeed first; login, jobGetStatus and
 * getExtension send no handle.
 */
package com.velrador.erez.soap.client;

import de.syberix.spheon.jsoap.Envelope;
import de.syberix.spheon.jsoap.ParamBag;
import de.syberix.spheon.jsoap.RPCCall;
import de.syberix.spheon.jsoap.SoapArray;
import de.syberix.spheon.jsoap.SoapConfig;
import de.syberix.spheon.jsoap.transport.http.SoapHttpClient;

import java.net.URL;

public class SOAPClient {

    /**
     * Passed as escapeType to fileGetMetadata, which sends the value unchanged as the "escapetype"
     * parameter.
     */
    public static final int kEscapeNone = 0;
    public static final int kEscapeHTML = 1;
    public static final int kEscapeXML = 2;

    /**
     * Status codes use the values 1 to 6 and 8; no constant here has the value 7.
     */
    public static final int kJobStatusWaiting = 1;
    public static final int kJobStatusProcessing = 2;
    public static final int kJobStatusPacking = 3;
    public static final int kJobStatusDone = 4;
    public static final int kJobStatusFailed = 5;
    public static final int kJobStatusCanceled = 6;
    public static final int kJobStatusInTransit = 8;

    /**
     * Used both as the namespace for the struct type mappings and as the namespace of every RPC
     * method, so the two always match.
     */
    private static final String kNameSpace =
        "http://erez.velrador.com";

    /**
     * One config is shared by the HTTP client and by every RPCCall, so all calls see the same type
     * mappings.
     */
    private SoapConfig fSoapConfig = new SoapConfig();
    private SoapHttpClient fSoapHttpClient;
    private URL fURL;

    private String fUserHandle;

    public SOAPClient(URL endPoint) {
        // These mappings let results deserialize into FileInfo, JobInfo and IPTCField objects. The
        // array methods below cast each element to these classes, which depends on the mappings
        // being in place.
        SoapConfig.Xsd xsd = fSoapConfig.addNamespace(kNameSpace);
        fSoapConfig.addStructType(xsd, "FileInfo", "com.velrador.erez.soap.client.FileInfo");
        fSoapConfig.addStructType(xsd, "JobInfo", "com.velrador.erez.soap.client.JobInfo");
        fSoapConfig.addStructType(xsd, "IPTCField", "com.velrador.erez.soap.client.IPTCField");
        fSoapHttpClient = new SoapHttpClient(fSoapConfig);
        fURL = endPoint;
    }

    /**
     * Each call gets a fresh RPCCall, so no parameters carry over between requests.
     */
    private RPCCall prepareCall(String name) {
        return new RPCCall(fSoapConfig, kNameSpace, name);
    }

    /**
     * A SOAP fault becomes a plain Exception holding only the fault string, so callers cannot tell
     * it apart from transport errors by type. A normal answer is returned for the caller to
     * unpack.
     */
    private Envelope makeCall(RPCCall call) throws Exception {
        Envelope answer = fSoapHttpClient.invokeHTTP(fURL, "", call.getEnvelope());
        if(answer.hasFault()) throw new Exception(answer.getFault().getFaultstring());
        return answer;
    }

    /**
     * The handle is cleared before the request. If the call throws or returns a null handle, no
     * handle from an earlier session remains, and the method returns false or propagates the
     * exception.
     */
    public boolean login(String name, String password) throws Exception {
        boolean retValue = false;
        fUserHandle = null;
        RPCCall call = prepareCall("wsLogin");
        call.setParameter("name", name, String.class);
        call.setParameter("password", password, String.class);
        Envelope answer = makeCall(call);
        ParamBag params = call.getResults(answer);
        fUserHandle = (String) params.getValue(0);
        if(fUserHandle != null) retValue = true;
        return retValue;
    }

    /**
     * The handle is cleared only after the server answers without a fault. If logout throws, the
     * old handle is still held.
     */
    public void logout() throws Exception {
        RPCCall call = prepareCall("wsLogout");
        call.setParameter("handle", fUserHandle, String.class);
        Envelope answer = makeCall(call);
        call.getResults(answer);
        fUserHandle = null;
    }

    /**
     * Returns null when the server's array yields no Java array; otherwise every element is copied
     * into a typed array of the same length, for example three objects give a FileInfo array of
     * length three. The filter flag is boxed as a Boolean parameter.
     */
    public FileInfo[] fileList(String path, boolean filter) throws Exception {
        FileInfo[] retValue = null;
        RPCCall call = prepareCall("wsListFiles");
        call.setParameter("handle", fUserHandle, String.class);
        call.setParameter("src", path, String.class);
        call.setParameter("filter", new Boolean(filter), Boolean.class);
        Envelope answer = makeCall(call);
        call.getResults(answer);
        // Assumes the first result is a SoapArray; any other type throws ClassCastException here.
        SoapArray theArray = (SoapArray) call.getResults(answer).getValue(0);
        Object[] objects = (Object[]) theArray.getJavaArray();
        if(objects != null) {
            retValue = new FileInfo[objects.length];
            for(int i=0; i<objects.length; i++) {
                retValue[i] = (FileInfo) objects[i];
            }
        }
        return retValue;
    }

    /**
     * Returns the first result as raw bytes without decoding. vtl is sent as the "template"
     * parameter and escapeType as an Integer, normally one of the kEscape constants.
     */
    public byte[] fileGetMetadata(String path, String vtl, int escapeType) throws Exception {
        byte[] retValue = null;
        RPCCall call = prepareCall("wsFileInfo");
        call.setParameter("handle", fUserHandle, String.class);
        call.setParameter("src", path, String.class);
        call.setParameter("template", vtl, String.class);
        call.setParameter("escapetype", new Integer(escapeType), Integer.class);
        Envelope answer = makeCall(call);
        ParamBag params = call.getResults(answer);
        retValue = (byte[]) params.getValue(0);
        return retValue;
    }

    /**
     * The Boolean result is unboxed, so a null first result would throw NullPointerException
     * rather than return false.
     */
    public boolean fileMove(String src, String dst) throws Exception {
        boolean retValue = false;
        RPCCall call = prepareCall("wsFileMove");
        call.setParameter("handle", fUserHandle, String.class);
        call.setParameter("src", src, String.class);
        call.setParameter("dst", dst, String.class);
        Envelope answer = makeCall(call);
        ParamBag params = call.getResults(answer);
        retValue = (((Boolean) params.getValue(0)).booleanValue());
        return retValue;
    }

    /**
     * The initial -1 is always overwritten on success; a failure surfaces as an exception, so
     * callers never receive -1. The four edges and the angle are each sent as separate Float
     * parameters.
     */
    public long jobAdd(String src, String dst, String template, float top, float left, float bottom, float right, float angle) throws Exception {
        long retValue = -1;
        RPCCall call = prepareCall("wsAddJob");
        call.setParameter("handle", fUserHandle, String.class);
        call.setParameter("src", src, String.class);
        call.setParameter("dst", dst, String.class);
        call.setParameter("template", template, String.class);
        call.setParameter("top", new Float(top), Float.class);
        call.setParameter("left", new Float(left), Float.class);
        call.setParameter("bottom", new Float(bottom), Float.class);
        call.setParameter("right", new Float(right), Float.class);
        call.setParameter("angle", new Float(angle), Float.class);
        Envelope answer = makeCall(call);
        ParamBag params = call.getResults(answer);
        retValue = (((Long) params.getValue(0)).longValue());
        return retValue;
    }

    /**
     * Targets the separate wsAddJob2 operation, which adds integer width and height and a clippath
     * string to the parameters of the eight-argument form.
     */
    public long jobAdd(String src, String dst, String template, float top, float left, float bottom, float right, float angle, int width, int height, String clippath) throws Exception {
        long retValue = -1;
        RPCCall call = prepareCall("wsAddJob2");
        call.setParameter("handle", fUserHandle, String.class);
        call.setParameter("src", src, String.class);
        call.setParameter("dst", dst, String.class);
        call.setParameter("template", template, String.class);
        call.setParameter("top", new Float(top), Float.class);
        call.setParameter("left", new Float(left), Float.class);
        call.setParameter("bottom", new Float(bottom), Float.class);
        call.setParameter("right", new Float(right), Float.class);
        call.setParameter("angle", new Float(angle), Float.class);
        call.setParameter("width", new Integer(width), Integer.class);
        call.setParameter("height", new Integer(height), Integer.class);
        call.setParameter("clippath", clippath, String.class);
        Envelope answer = makeCall(call);
        ParamBag params = call.getResults(answer);
        retValue = (((Long) params.getValue(0)).longValue());
        return retValue;
    }

    /**
     * Sends fixed values to the same wsAddJob operation as the eight-argument form, so jobAdd(s,
     * d, t) sends the same request as jobAdd(s, d, t, 0, 0, 1, 1, 0).
     */
    public long jobAdd(String src, String dst, String template) throws Exception {
        long retValue = -1;
        RPCCall call = prepareCall("wsAddJob");
        call.setParameter("handle", fUserHandle, String.class);
        call.setParameter("src", src, String.class);
        call.setParameter("dst", dst, String.class);
        call.setParameter("template", template, String.class);
        call.setParameter("top", new Float(0), Float.class);
        call.setParameter("left", new Float(0), Float.class);
        call.setParameter("bottom", new Float(1), Float.class);
        call.setParameter("right", new Float(1), Float.class);
        call.setParameter("angle", new Float(0), Float.class);
        Envelope answer = makeCall(call);
        ParamBag params = call.getResults(answer);
        retValue = (((Long) params.getValue(0)).longValue());
        return retValue;
    }

    /**
     * Sends only the job id and no user handle. The id is the value returned by jobAdd, and the
     * result is cast straight to the registered JobInfo type.
     */
    public JobInfo jobGetStatus(long jobid) throws Exception {
        JobInfo retValue = null;
        RPCCall call = prepareCall("wsGetJobStatus");
        call.setParameter("jobid", new Long(jobid), Long.class);
        Envelope answer = makeCall(call);
        ParamBag params = call.getResults(answer);
        retValue = (JobInfo) params.getValue(0);
        return retValue;
    }

    /**
     * Same request and result shape as fileMove: a handle, src and dst, and an unboxed Boolean
     * result.
     */
    public boolean fileCopy(String src, String dst) throws Exception {
        boolean retValue = false;
        RPCCall call = prepareCall("wsFileCopy");
        call.setParameter("handle", fUserHandle, String.class);
        call.setParameter("src", src, String.class);
        call.setParameter("dst", dst, String.class);
        Envelope answer = makeCall(call);
        ParamBag params = call.getResults(answer);
        retValue = (((Boolean) params.getValue(0)).booleanValue());
        return retValue;
    }

    /**
     * Sends only a handle and src, and unboxes the Boolean result as fileMove does.
     */
    public boolean fileDelete(String src) throws Exception {
        boolean retValue = false;
        RPCCall call = prepareCall("wsFileDelete");
        call.setParameter("handle", fUserHandle, String.class);
        call.setParameter("src", src, String.class);
        Envelope answer = makeCall(call);
        ParamBag params = call.getResults(answer);
        retValue = (((Boolean) params.getValue(0)).booleanValue());
        return retValue;
    }

    /**
     * Same array unpacking as fileList: a null Java array gives null, otherwise each element is
     * cast to IPTCField.
     */
    public IPTCField[] fileGetIPTCFields(String src) throws Exception {
        IPTCField[] retValue = null;
        RPCCall call = prepareCall("wsFileGetIPTC");
        call.setParameter("handle", fUserHandle, String.class);
        call.setParameter("src", src, String.class);
        Envelope answer = makeCall(call);
        call.getResults(answer);
        SoapArray theArray = (SoapArray) call.getResults(answer).getValue(0);
        Object[] objects = (Object[]) theArray.getJavaArray();
        if(objects != null) {
            retValue = new IPTCField[objects.length];
            for(int i=0; i<objects.length; i++) {
                retValue[i] = (IPTCField) objects[i];
            }
        }
        return retValue;
    }

    public boolean fileUpdateIPTCFields(String src, IPTCField[] iptc) throws Exception {
        boolean retValue = false;
        RPCCall call = prepareCall("wsFileUpdateIPTC");
        call.setParameter("handle", fUserHandle, String.class);
        call.setParameter("src", src, String.class);
        // The element class is given explicitly so the array is encoded as an array of the
        // registered IPTCField struct. The parameter type passed is the SoapArray class itself,
        // not IPTCField[].
        SoapArray theArray = new SoapArray(IPTCField.class, iptc);
        call.setParameter("iptc", theArray, theArray.getClass());
        Envelope answer = makeCall(call);
        ParamBag params = call.getResults(answer);
        retValue = ((Boolean) params.getValue(0)).booleanValue();
        return retValue;
    }

    /**
     * Needs no login, since no handle is sent; returns the first result as a String, which may be
     * null.
     */
    public String getExtension(String template) throws Exception {
        String retValue = null;
        RPCCall call = prepareCall("wsGetExtension");
        call.setParameter("template", template, String.class);
        Envelope answer = makeCall(call);
        ParamBag params = call.getResults(answer);
        retValue = (String) params.getValue(0);
        return retValue;
    }

    /**
     * maxhits is sent as an Integer. The result is unpacked the same way as fileList, giving null
     * or a FileInfo array.
     */
    public FileInfo[] search(String query, int maxhits) throws Exception {
        FileInfo[] retValue = null;
        RPCCall call = prepareCall("wsSearch");
        call.setParameter("handle", fUserHandle, String.class);
        call.setParameter("query", query, String.class);
        call.setParameter("maxhits", new Integer(maxhits), Integer.class);
        Envelope answer = makeCall(call);
        call.getResults(answer);
        SoapArray theArray = (SoapArray) call.getResults(answer).getValue(0);
        Object[] objects = (Object[]) theArray.getJavaArray();
        if(objects != null) {
            retValue = new FileInfo[objects.length];
            for(int i=0; i<objects.length; i++) {
                retValue[i] = (FileInfo) objects[i];
            }
        }
        return retValue;
    }

}
