/*
 * Builds a WSDL 1.1 service description as a tree of inner-class objects and renders it as XML
 * text, where each node's toString(indent) nests its children one tab deeper. createWSDL sets up
 * the root Definitions together with one port type, binding, service and port. Each addMethod call
 * then adds an operation with request and response messages. getSoapType maps a Java class to a
 * prefixed schema type name through the SoapConfig and, as a side effect, registers namespaces and
 * schema fragments in definitions.types. The inner classes are non-static, and Types reads the
 * enclosing definitions field, so createWSDL must run before addMethod, getSoapType or rendering.
 */
package de.syberix.spheon.jsoap.wsdl;

import de.syberix.spheon.jsoap.AbstractEncoding;
import de.syberix.spheon.jsoap.SoapArray;
import de.syberix.spheon.jsoap.SoapConfig;
import de.syberix.spheon.jsoap.SoapReturn;
import de.syberix.spheon.jsoap.encoding.xsdArray;
import de.syberix.spheon.jsoap.util.Util;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class WSDL {

	public class Definitions {
		public String tns;
		/**
		 * Keys are namespace URIs and values are their prefixes; iteration order is HashMap order,
		 * so the xmlns attributes come out in no fixed order.
		 */
		public HashMap namespaces;
		public Types types;
		public HashMap messages;
		public PortType portType;
		public Binding binding;
		public Service service;
		
		public Definitions(String tns) {
			this.tns=tns;
			namespaces = new HashMap();
			// The map is empty at this point, so createName gives this URI the bare prefix "xsd";
			// after these four entries the next auto-named URI gets "xsd4".
			addNamespace("http://www.w3.org/2001/XMLSchema");
			addNamespace("http://schemas.xmlsoap.org/soap/encoding/","SOAP-ENC");
			addNamespace("http://schemas.xmlsoap.org/wsdl/soap/","soap");
			addNamespace("http://schemas.xmlsoap.org/wsdl/","wsdl");
			types=new Types(tns);
		}
		
		private String createName(String pre,int l) {
			if (l==0) return pre;
			else return pre+l;
		}
		
		/**
		 * The prefix number is the map size before the put; passing a URI that is already present
		 * replaces its prefix without growing the map.
		 */
		public void addNamespace(String name) {
			int i=namespaces.size();
			namespaces.put(name,createName("xsd",i));
		}
		
		public void addNamespace(String uri,String value) {
			namespaces.put(uri,value);
		}
		
		/**
		 * Reverse lookup by linear scan over the entries; returns the first matching URI in
		 * iteration order, or null when no entry has this prefix.
		 */
		public String getNamespace(String prefix) {
			Iterator iter=namespaces.entrySet().iterator();
			Map.Entry me;
			while (iter.hasNext()) {
				me=(Map.Entry)iter.next();
				if (me.getValue().equals(prefix)) {
					return (String)me.getKey();
				}
			}
			return null;
		}
		
		public String toString() {
			StringBuffer retval=new StringBuffer();
			retval.append("<?xml version=\"1.0\"?>\n");
			retval.append("<definitions targetNamespace=\""+Util.normalize(tns)+"\"\n");
			retval.append("\txmlns:tns=\""+Util.normalize(tns)+"\"\n");
			Map.Entry me;
			Iterator iter=namespaces.entrySet().iterator();
			while (iter.hasNext()) {
				me=(Map.Entry)iter.next();
				retval.append("\txmlns:"+(String)me.getValue()+"=\""+Util.normalize((String)me.getKey())+"\"\n");
			}
			retval.append("\txmlns=\"http://schemas.xmlsoap.org/wsdl/\">\n\n");
			
			// Each section is optional and skipped while null; messages are emitted in HashMap
			// order, not in the order they were added.
			if (types!=null) retval.append(types.toString("\t"));
			
			Iterator iterator;
			if (messages!=null) {
				iterator=messages.entrySet().iterator();
				while (iterator.hasNext()) {
					me=(Map.Entry)iterator.next();
					retval.append(((Message)me.getValue()).toString("\t"));
				}
			}
			if (portType!=null) retval.append(portType.toString("\t"));
			if (binding!=null) retval.append(binding.toString("\t"));
			if (service!=null) retval.append(service.toString("\t"));
			retval.append("</definitions>");
			return retval.toString();
		}
	}
	
	public class Types {
		public String tns;
		/**
		 * Maps "prefix:TypeName" to an XSD fragment; an empty string marks a type that is
		 * registered but has no definition to emit.
		 */
		public HashMap typedef;
		
		public Types(String tns) {
			this.tns=tns;
			typedef=new HashMap();
		}
		
		public String toString() {
			return toString("");
		}
		
		public String toString(String s) {
			// With no registered types, no types element is produced at all.
			if (typedef.size()==0) return "";
			String retval="";
			Map.Entry me;
			Iterator iterator;
			String ns;
			String str;
			int p;
			Set nss=new HashSet();
			
			// collect the prefixes of all non-empty type definitions
			iterator=typedef.entrySet().iterator();
			while (iterator.hasNext()) {
				me=(Map.Entry)iterator.next();
				str=(String)me.getValue();
				if (str!=null) {
					if (str.length()>0) {
						ns="";
						str=(String)me.getKey();
						p=str.indexOf(":");
						// A key without a colon is grouped under the empty prefix.
						if (p>-1) ns=str.substring(0,p);
						nss.add(ns);
					}
				}
			}
			retval+=s+"<types>\n";
			iterator=nss.iterator();
			while (iterator.hasNext()) {
				ns=(String)iterator.next();
				// Each prefix is resolved back to its URI through the enclosing WSDL's
				// definitions, and one xsd:schema is written per prefix, holding every fragment
				// whose key starts with that prefix plus a colon.
				String ns2=definitions.getNamespace(ns);
				String r="";
				r+=s+"\t<xsd:schema xmlns=\"http://www.w3.org/2001/XMLSchema\" targetNamespace=\""+ns2+"\">\n";
				Iterator iterator2=typedef.entrySet().iterator();
				while (iterator2.hasNext()) {
					me=(Map.Entry)iterator2.next();
					str=(String)me.getValue();
					if (str!=null) {
						if (str.length()>0) {
							// Fragments are appended verbatim and carry their own indentation,
							// which getSoapType sets to three tabs.
							if (((String)me.getKey()).startsWith(ns+":")) r+=str;
						}
					}
				}
				r+=s+"\t</xsd:schema>\n";
				retval+=r;
			}
			retval+=s+"</types>\n\n";
			return retval;
		}
	}
	
	public class Message {
		public String name;
		public ArrayList parts;
		
		public Message(String name) {
			this.name=name;
		}
		
		public String toString() {
			return toString("");
		}
		
		public String toString(String s) {
			String retval="";
			retval+=s+"<message name=\""+Util.normalize(name)+"\">\n";
			// A message without parts still renders as an empty message element.
			if (parts!=null) {
				for (int i=0;i<parts.size();i++) {
					retval+=((Part)parts.get(i)).toString(s+"\t");
				}
			}
			retval+=s+"</message>\n\n";
			return retval;
		}
	}

	public class Part {
		public String name;
		public short parttype;
		public String type;
		public String element;
		
		public Part(String name,String type) {
			this(name,PART_TYPE,type);
		}
		
		public Part(String name,short parttype,String type) {
			this.name=name;
			this.parttype=parttype;
			// parttype decides which of type or element is filled; any other value sets neither,
			// and the part renders with only its name.
			if (parttype==PART_TYPE) this.type=type;
			if (parttype==PART_ELEMENT) this.element=type;
		}
		
		public String toString() {
			return toString("");
		}
		
		public String toString(String s) {
			String retval="";
			retval+=s+"<part name=\""+Util.normalize(name)+"\"";
			// Unlike the name, the type and element values are written without Util.normalize.
			if (parttype==PART_TYPE) retval+=" type=\""+type+"\"";
			if (parttype==PART_ELEMENT) retval+=" element=\""+element+"\"";
			retval+=" />\n";
			return retval;
		}
	}

	public class PortType {
		public String name;
		public ArrayList operations;
		
		public PortType(String name) {
			this.name=name;
		}
		
		public String toString() {
			return toString("");
		}
		
		public String toString(String s) {
			String retval="";
			retval+=s+"<portType name=\""+Util.normalize(name)+"\">\n";
			// Operations are rendered in list order; a null list gives an empty portType element.
			if (operations!=null) {
				for (int i=0;i<operations.size();i++) {
					retval+=((PortTypeOperation)operations.get(i)).toString(s+"\t");
				}
			}
			retval+=s+"</portType>\n\n";
			return retval;
		}
	}
	
	public class PortTypeOperation {
		public String name;
		public ArrayList elements;
		
		public PortTypeOperation(String name) {
			this.name=name;
		}
		
		public String toString() {
			return toString("");
		}
		
		public String toString(String s) {
			String retval="";
			retval+=s+"<operation name=\""+Util.normalize(name)+"\">\n";
			if (elements!=null) {
				for (int i=0;i<elements.size();i++) {
					retval+=((PortTypeOperationElement)elements.get(i)).toString(s+"\t");
				}
			}
			retval+=s+"</operation>\n";
			return retval;
		}
	}

	public class PortTypeOperationElement {
		public short elementType;
		public Message message;
		
		/**
		 * Fields are assigned before the null check, but the exception prevents the object from
		 * being returned.
		 */
		public PortTypeOperationElement(short type,Message msg) {
			this.elementType=type;
			this.message=msg;
			if (message==null) throw new IllegalArgumentException("Message is empty.");
		}
		
		public String toString() {
			return toString("");
		}
		
		public String toString(String s) {
			String retval="";
			String fault=null;
			
			retval+=s+"<";
			if (elementType==PORT_TYPE_OPERTATION_ELEMENT_INPUT) retval+="input";
			if (elementType==PORT_TYPE_OPERTATION_ELEMENT_OUTPUT) retval+="output";
			// A fault element also gets a name derived from the message name, e.g. message
			// "get-1-Request" yields name "tns:get-1-RequestFault".
			if (elementType==PORT_TYPE_OPERTATION_ELEMENT_FAULT) {
				retval+="fault";
				fault=message.name+"Fault";
			}
			retval+=" message=\"tns:"+Util.normalize(message.name)+"\"";
			if (fault!=null) {
				retval+=" name=\"tns:"+Util.normalize(fault)+"\"";
			}
			retval+=" />\n";
			return retval;
		}
	}
	
	/**
	 * Renders the binding counterpart of a port type operation, repeating its input, output and
	 * fault entries, each wrapped around an rpc-encoded soap:body in the given namespace.
	 */
	public class BindingOperation {
		public PortTypeOperation pto;
		public String soapAction;
		public String namespace;
		
		public BindingOperation(PortTypeOperation pto,String sA,String ns) {
			this.pto=pto;
			this.soapAction=sA;
			this.namespace=ns;
		}
	
		public String toString() {
			return toString("");
		}
		
		public String toString(String s) {
			String retval="";
			
			retval+=s+"<operation name=\""+Util.normalize(pto.name)+"\">\n";
			retval+=s+"\t<soap:operation soapAction=\""+Util.normalize(soapAction)+"\" />\n";
			// The loop walks the same elements list as the port type operation, so both sections
			// stay in step.
			if (pto.elements!=null) {
				Iterator iterator=pto.elements.iterator();
				while (iterator.hasNext()) {
					PortTypeOperationElement ptoe=(PortTypeOperationElement)iterator.next();
					
					String fault=null;
					retval+=s+"\t<";
					if (ptoe.elementType==PORT_TYPE_OPERTATION_ELEMENT_INPUT) retval+="input";
					if (ptoe.elementType==PORT_TYPE_OPERTATION_ELEMENT_OUTPUT) retval+="output";
					if (ptoe.elementType==PORT_TYPE_OPERTATION_ELEMENT_FAULT) {
						retval+="fault";
						fault=ptoe.message.name+"Fault";
					}
					if (fault!=null) {
						retval+=" name=\"tns:"+Util.normalize(fault)+"\"";
					}
					retval+=">\n";
					// The namespace is inserted without normalization, while soapAction above is
					// normalized.
					retval+=s+"\t\t<soap:body namespace=\""+namespace+"\" encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" use=\"encoded\" />\n";
					if (ptoe.elementType==PORT_TYPE_OPERTATION_ELEMENT_INPUT) retval+=s+"\t</input>\n";
					if (ptoe.elementType==PORT_TYPE_OPERTATION_ELEMENT_OUTPUT) retval+=s+"\t</output>\n";
					if (ptoe.elementType==PORT_TYPE_OPERTATION_ELEMENT_FAULT) retval+=s+"\t</fault>\n";
				}
			}
			retval+=s+"</operation>\n";
			return retval;
		}
	
	}
	
	public class Binding {
		public String name;
		public PortType portType;
		public ArrayList operations;
		
		public Binding(String name,PortType portType) {
			this.name=name;
			this.portType=portType;
			// Rendering reads portType.name, so a null port type is rejected at construction.
			if (portType==null) throw new IllegalArgumentException("portType is empty.");
		}
		
		public String toString() {
			return toString("");
		}
		
		public String toString(String s) {
			String retval="";
			retval+=s+"<binding name=\""+Util.normalize(name)+"\" type=\"tns:"+Util.normalize(portType.name)+"\">\n";
			// The style and transport are fixed: every binding is rpc over HTTP.
			retval+=s+"\t<soap:binding style=\"rpc\" transport=\"http://schemas.xmlsoap.org/soap/http\" />\n";
			if (operations!=null) {
				for (int i=0;i<operations.size();i++) {
					retval+=((BindingOperation)operations.get(i)).toString(s+"\t");
				}
			}
			retval+=s+"</binding>\n\n";
			return retval;
		}
	}
	
	public class Service {
		public String name;
		public String documentation;
		public ArrayList ports;
		
		public Service(String name) {
			this.name=name;
			// Default text for the documentation element, which is written without normalization.
			documentation="Spheon JSOAP";
		}
		
		public String toString() {
			return toString("");
		}
		
		public String toString(String s) {
			String retval="";
			retval+=s+"<service name=\""+Util.normalize(name)+"\">\n";
			retval+=s+"\t<documentation>"+documentation+"</documentation>\n";
			if (ports!=null) {
				for (int i=0;i<ports.size();i++) {
					retval+=((Port)ports.get(i)).toString(s+"\t");
				}
			}
			retval+=s+"</service>\n";
			return retval;
		}
	}
	
	public class Port {
		public String name;
		public String location;
		public Binding binding;
	
		public Port(String name,String location,Binding binding) {
			this.name=name;
			this.location=location;
			this.binding=binding;
		}
		
		public String toString() {
			return toString("");
		}
		
		public String toString(String s) {
			String retval="";
			// The binding is dereferenced here, so a port must have a non-null binding when
			// rendered.
			retval+=s+"<port name=\""+Util.normalize(name)+"\" binding=\"tns:"+Util.normalize(binding.name)+"\">\n";
			retval+=s+"\t<soap:address location=\""+Util.normalize(location)+"\" />\n";
			retval+=s+"</port>\n";
			return retval;
		}
	}
	
	/**
	 * PART_* select Part.parttype; PORT_TYPE_OPERTATION_ELEMENT_* select
	 * PortTypeOperationElement.elementType.
	 */
	public static final short PART_TYPE=1;
	public static final short PART_ELEMENT=2;
	
	public static final short PORT_TYPE_OPERTATION_ELEMENT_INPUT=1;
	public static final short PORT_TYPE_OPERTATION_ELEMENT_OUTPUT=2;
	public static final short PORT_TYPE_OPERTATION_ELEMENT_FAULT=3;
	
	/**
	 * Null until createWSDL runs; addMethod, getSoapType and Types.toString dereference it.
	 */
	public Definitions definitions;
	/**
	 * Null when the no-argument constructor is used, in which case getSoapType cannot resolve
	 * encodings.
	 */
	private SoapConfig sc;
	
	/**
	 * Inner classes need an enclosing WSDL instance, so these factories let outside code create
	 * nodes bound to this object.
	 */
	public Definitions newDefinitions(String tns) {
		return new Definitions(tns);
	}

	public Service newService(String name) {
		return new Service(name);
	}
	
	public Port newPort(String name,String location,Binding binding) {
		return new Port(name,location,binding);
	}
	
	public Binding newBinding(String name,PortType portType) {
		return new Binding(name,portType);
	}
	
	public BindingOperation newBindingOperation(PortTypeOperation pto,String sA,String ns) {
		return new BindingOperation(pto,sA,ns);
	}
	
	public PortType newPortType(String name) {
		return new PortType(name);
	}
	
	public PortTypeOperation newPortTypeOperation(String name) {
		return new PortTypeOperation(name);
	}

	public PortTypeOperationElement newPortTypeOperationElement(short type,Message msg) {
		return new PortTypeOperationElement(type,msg);
	}

	public Message newMessage(String name) {
		return new Message(name);
	}
	
	public Part newPart(String name,short parttype,String type) {
		return new Part(name,parttype,type);
	}
	
	public Types newTypes(String tns) {
		return new Types(tns);
	}
	
	public WSDL(SoapConfig sc) {
		this.sc=sc;
	}
	
	public WSDL(SoapConfig sc,String name,String url,String tns) {
		this.sc=sc;
		createWSDL(name,url,tns);
	}
	
	public WSDL() {
	}
	
	/**
	 * Replaces any previous definitions. Names are derived from name, e.g. "Calc" gives
	 * CalcPortType, CalcBinding, service Calc and CalcPort at url.
	 */
	public void createWSDL(String name,String url,String tns) {
		definitions=new Definitions(tns);
		definitions.portType=new PortType(name+"PortType");
		definitions.binding=new Binding(name+"Binding",definitions.portType);
		definitions.service=new Service(name);
		definitions.service.ports=new ArrayList(5);
		definitions.service.ports.add(new Port(name+"Port",url,definitions.binding));
	}
	
	public void addMethod(String name,String soapAction,String ns,String[] inputName,Class[] inputClasses,String[] outputName,Class[] outputClasses) throws Exception {
		if (definitions.binding.operations==null) definitions.binding.operations=new ArrayList();
		// The counter is one more than the number of existing operations. It keeps message keys
		// unique in the messages map when the same method name is added twice, which would
		// otherwise overwrite earlier messages.
		int i=definitions.binding.operations.size()+1;
		PortTypeOperation java_reverse_pto=new PortTypeOperation(name);
		if (definitions.portType.operations==null) definitions.portType.operations=new ArrayList();
		definitions.portType.operations.add(java_reverse_pto);
		java_reverse_pto.elements=new ArrayList();
		PortTypeOperationElement java_reverse_pto_e;
		Message java_reverse_msg;
		if (definitions.messages==null) definitions.messages=new HashMap();
	
		// For the third call with name "add" this gives "add-3-Request" and "add-3-Response".
		java_reverse_msg=new Message(name+"-"+i+"-Request");
		definitions.messages.put(java_reverse_msg.name,java_reverse_msg);
		java_reverse_pto_e=new PortTypeOperationElement(PORT_TYPE_OPERTATION_ELEMENT_INPUT,java_reverse_msg);
		java_reverse_pto.elements.add(java_reverse_pto_e);
		// getSoapType may throw here, after the operation and request message are already stored
		// in definitions.
		addParts(java_reverse_msg,inputName,inputClasses);
	
		java_reverse_msg=new Message(name+"-"+i+"-Response");
		definitions.messages.put(java_reverse_msg.name,java_reverse_msg);
		java_reverse_pto_e=new PortTypeOperationElement(PORT_TYPE_OPERTATION_ELEMENT_OUTPUT,java_reverse_msg);
		java_reverse_pto.elements.add(java_reverse_pto_e);
		addParts(java_reverse_msg,outputName,outputClasses);
		// The binding operation shares the port type operation object, so both render the same
		// elements.
		definitions.binding.operations.add(new BindingOperation(java_reverse_pto,soapAction,ns));
	}
	
	private void addParts(Message msg,String[] inputName,Class[] inputClasses) throws Exception {
		// Parts are added silently only when the classes array is non-empty and its length matches
		// the names array; otherwise the message keeps no parts.
		if (inputClasses==null||inputClasses.length<1) return;
		if (inputName.length!=inputClasses.length) return;
		if (msg.parts==null) msg.parts=new ArrayList();
		Part part;
		for (int i=0;i<inputName.length;i++) {
			part=new Part(inputName[i],getSoapType(inputClasses[i]));
			msg.parts.add(part);
		}
	}
	
	/**
	 * The result is "prefix:TypeName", or "ArrayOf" repeated once per array dimension before the
	 * type name. An empty string is returned for null or void, which Part then writes as an empty
	 * type attribute.
	 */
	public String getSoapType(Class clazz) throws Exception {
		String retval="";
		boolean mainClassIsArray=false;
		int arrayDimension=0;
		
		if (clazz==null) return "";
		if (clazz==void.class) return "";
		if (clazz==SoapReturn.class) return "[Fill in your SoapReturn-Type!]";
		// SoapArray is treated as a one-dimensional array of Object.
		if (clazz==SoapArray.class) {
			mainClassIsArray=true;
			arrayDimension=1;
			clazz=Object.class;
		}
		if (clazz.isArray()) {
			// Byte arrays are checked before the generic array handling, so byte[] and Byte[] map
			// directly to the XMLSchema prefix and never become ArrayOf types.
			if (byte[].class.equals(clazz)) return ((String)definitions.namespaces.get("http://www.w3.org/2001/XMLSchema"))+":base64Binary";
			if (Byte[].class.equals(clazz)) return ((String)definitions.namespaces.get("http://www.w3.org/2001/XMLSchema"))+":hexBinary";
			mainClassIsArray=true;
			// The dimension and element class come from Util, and the remaining lookup then works
			// on the element class.
			arrayDimension=Util.arrayDepth(clazz);
			clazz=Util.baseType(sc,clazz);
		}
		String nsPrefix=null;
		Iterator it=definitions.namespaces.entrySet().iterator();
		Map.Entry me;
		String enc_class=null;
		AbstractEncoding aenc;
		
		retval="";
		// The first namespace, in HashMap order, for which the config has an encoding class
		// decides both the encoding and the prefix.
		while (it.hasNext()) {
			me=(Map.Entry)it.next();
			enc_class=sc.getEncClass((String)me.getKey(),clazz);
			if (enc_class!=null) {
				nsPrefix=(String)me.getValue();
				break;
			}
		}
		if (enc_class==null) {
			// Fallback: the config names a namespace for the class, which is registered under the
			// next auto prefix such as "xsd4". An exception is thrown if the config knows none.
			String xs=sc.searchEncClassNS(clazz);
			if (xs==null) throw new Exception("Class '"+clazz.getName()+"' not found?!?!");
			definitions.addNamespace(xs);
			nsPrefix=(String)definitions.namespaces.get(xs);
			enc_class=sc.getEncClass(xs,clazz);
		}
		try {
			aenc=sc.getEncInstance(enc_class);
		} catch (Exception e) {
			throw new Exception("Encoding not found! ("+e+")");
		}
		// The key is stored with an empty value before getXSDdef runs, so a nested getSoapType
		// call for the same type, for instance from the encoding that receives this WSDL, finds it
		// registered and does not define it again.
		if (!definitions.types.typedef.containsKey(nsPrefix+":"+aenc.getSoapType())) {
			definitions.types.typedef.put(nsPrefix+":"+aenc.getSoapType(),"");
			String xsdDef=aenc.getXSDdef("\t\t\t",nsPrefix,this);
			// A null or empty definition leaves the empty marker, which Types.toString skips.
			if (xsdDef!=null) {
				if (!xsdDef.equals("")) definitions.types.typedef.put(nsPrefix+":"+aenc.getSoapType(),xsdDef);
			}
		}
		// For example, if the encoding reports "foo" under prefix "xsd4", a two-dimensional array
		// produces "ArrayOfArrayOffoo" here and returns "xsd4:ArrayOfArrayOffoo".
		if (mainClassIsArray) {
			for (int i=0;i<arrayDimension;i++) {
				retval+="ArrayOf";
			}
			String xsdDef=new xsdArray().getXSDdefArray("\t\t\t",this,retval+aenc.getSoapType(),nsPrefix+":"+aenc.getSoapType(),arrayDimension);
			// Unlike the element type above, the array definition is rebuilt and overwritten on
			// every call.
			definitions.types.typedef.put(nsPrefix+":"+retval+aenc.getSoapType(),xsdDef);
		}
		retval=nsPrefix+":"+retval+aenc.getSoapType();
		return retval;
	}
	
	public String toString() {
		// Without createWSDL this renders a bare definitions element carrying only the default
		// namespaces.
		if (definitions==null) return new Definitions("http://wsdl-generator.example").toString();
		else return definitions.toString();
	}
	
	private void writeToFile(String name,String s) throws Exception {
		// FileWriter overwrites an existing file and uses the platform default character encoding.
		FileWriter fw=new FileWriter(name);
		fw.write(s);
		fw.close();
	}
	
	public void saveToFile(String name) throws Exception {
		writeToFile(name,toString());
	}
	
	public static void main(String[] args) {
		System.out.println("Spheon JSOAP WSDL Generator");
		// Prints a banner and constructs a WSDL without config or definitions; nothing is
		// generated or written.
		new WSDL();
	}
}
