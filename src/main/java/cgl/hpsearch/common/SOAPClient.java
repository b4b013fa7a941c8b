/*
 * Calls operations of a SOAP web service described by a WSDL, using WSDL4J to read the description
 * and Axis to send the call. setWSDL must run first because it fills the three fields that every
 * other method reads. A null binding means no usable WSDL, and each public method checks for it.
 * invoke looks the operation up in the binding's port type and picks the call namespace. It then
 * declares one string parameter per input part, named by getParameterNames, and flattens the reply
 * into an Object array. show and getOperations list from the same binding.
 */
package cgl.hpsearch.common;

import java.util.Iterator;
import java.util.List;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Operation;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap.SOAPBody;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.XMLType;
import org.apache.log4j.Logger;

/**
 * Calls the operations of the web service that a WSDL describes, at the address of its first SOAP
 * port. Parameters go as strings, in the order of the operation's input parts.
 */
public class SOAPClient {
    static Logger log = Logger.getLogger("SOAPClient");
    /**
     * Kept for its target namespace, which is the fallback namespace of every call.
     */
    private Definition definition;
    private Binding binding;
    /**
     * Location URI of the chosen SOAP port; every call is sent here.
     */
    private String address;

    /** Reads the WSDL; false (logged) when it can't be read or names no SOAP port. */
    public boolean setWSDL(String url) {
        // Cleared first so that a failed or portless read leaves the client refusing calls, even
        // though definition or address may still hold values from an earlier WSDL.
        binding = null;
        try {
            WSDLReader reader = WSDLFactory.newInstance().newWSDLReader();
            reader.setFeature("javax.wsdl.verbose", false);
            definition = reader.readWSDL(url);
            // Services and ports come in map iteration order. The outer test stops after the first
            // service that yielded a SOAP port, and the test below keeps the first SOAPAddress
            // met, so any later port is ignored.
            for (Iterator s = definition.getServices().values().iterator(); s.hasNext() && binding == null;) {
                for (Iterator p = ((javax.wsdl.Service) s.next()).getPorts().values().iterator(); p.hasNext();) {
                    Port port = (Port) p.next();
                    for (Iterator e = port.getExtensibilityElements().iterator(); e.hasNext();) {
                        Object ext = e.next();
                        if (ext instanceof SOAPAddress && binding == null) {
                            address = ((SOAPAddress) ext).getLocationURI();
                            binding = port.getBinding();
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("Unable to read WSDL " + url, e);
            return false;
        }
        if (binding == null) {
            log.error("No SOAP port in WSDL " + url);
        }
        return binding != null;
    }

    /**
     * An array result gives its elements, a single value a one-element array, no value an empty
     * array.
     */
    public Object[] invoke(String operation, String[] params) throws Exception {
        if (binding == null) {
            throw new Exception("No WSDL read");
        }
        // Looked up by name alone, with null input and output names; an unknown name gives null
        // and fails here, before any network traffic.
        Operation op = binding.getPortType().getOperation(operation, null, null);
        if (op == null) {
            throw new Exception("No operation " + operation + " at " + address);
        }
        // A soap:body namespace on the binding's input overrides the WSDL target namespace, and if
        // several bodies carry one the last wins. For example, target urn:a with body namespace
        // urn:b gives the operation name {urn:b}add.
        String ns = definition.getTargetNamespace();
        BindingOperation bop = binding.getBindingOperation(operation, null, null);
        if (bop != null && bop.getBindingInput() != null) {
            for (Iterator e = bop.getBindingInput().getExtensibilityElements().iterator(); e.hasNext();) {
                Object ext = e.next();
                if (ext instanceof SOAPBody && ((SOAPBody) ext).getNamespaceURI() != null) {
                    ns = ((SOAPBody) ext).getNamespaceURI();
                }
            }
        }
        Call call = (Call) new Service().createCall();
        call.setTargetEndpointAddress(address);
        call.setOperationName(new QName(ns, operation));
        // Every parameter is declared as xsd:string, so params must be strings given in input-part
        // order.
        String[] names = getParameterNames(op);
        for (int i = 0; i < names.length; i++) {
            call.addParameter(names[i], XMLType.XSD_STRING, ParameterMode.IN);
        }
        // Any type is accepted back, leaving Axis to deserialize whatever type the reply declares.
        call.setReturnType(XMLType.XSD_ANYTYPE);
        Object result = call.invoke((Object[]) params);
        if (result == null) {
            return new Object[0];
        }
        // Reflection covers primitive arrays too: an int[] {3, 4} comes back as Object[] {3, 4}
        // holding boxed Integers.
        if (result.getClass().isArray()) {
            Object[] elements = new Object[java.lang.reflect.Array.getLength(result)];
            for (int i = 0; i < elements.length; i++) {
                elements[i] = java.lang.reflect.Array.get(result, i);
            }
            return elements;
        }
        return new Object[] {result};
    }

    /** The operations (javax.wsdl.Operation) of the WSDL read; null when none was read. */
    public List getOperations() {
        return binding == null ? null : binding.getPortType().getOperations();
    }

    /** The names of the operation's input parts, in parameter order. */
    public static String[] getParameterNames(Operation op) {
        // Parts are ordered by the operation's parameterOrder list when it has one; invoke and
        // show both rely on this order.
        List parts = op.getInput().getMessage().getOrderedParts(op.getParameterOrdering());
        String[] names = new String[parts.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((Part) parts.get(i)).getName();
        }
        return names;
    }

    /** Each operation of the WSDL with its parameter names, one a line. */
    public String show() {
        if (binding == null) {
            return "No WSDL read";
        }
        StringBuffer sb = new StringBuffer("Operations at " + address + ":\n");
        for (Iterator o = binding.getPortType().getOperations().iterator(); o.hasNext();) {
            Operation op = (Operation) o.next();
            // Each line reads like "  add(a, b)".
            sb.append("  " + op.getName() + "(" + String.join(", ", getParameterNames(op)) + ")\n");
        }
        return sb.toString();
    }
}
