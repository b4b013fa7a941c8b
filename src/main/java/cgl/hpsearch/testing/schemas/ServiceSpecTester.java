/*
 * Builds a RequestSpec XMLBeans document from standalone WSProxySpec and StreamSpec parts, prints
 * it pretty-printed, and parses its compact text back. The round trip shows whether the generated
 * XML is readable again.
 */
package cgl.hpsearch.testing.schemas;

import cgl.hpsearch.schema.resourceSpec.RequestSpecDocument;
import cgl.hpsearch.schema.resourceSpec.StreamSpec;
import cgl.hpsearch.schema.resourceSpec.WSProxySpec;

import java.io.StringReader;

import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlOptions;

public class ServiceSpecTester {

	static Logger log = Logger.getLogger("ServiceSpecTester");

	public static void main(String[] args){

		// The proxy spec carries one input, one output, an endpoint, a notify target and one
		// name/value parameter.
		WSProxySpec wsDoc = WSProxySpec.Factory.newInstance();
		wsDoc.addInput("http://input1");
		wsDoc.addOutput("http://output1");
		wsDoc.setEndPointURI("ep://Ep1");
		wsDoc.setNotifyTo("notify://notify1");
		wsDoc.setSpecId("uuid:1234-5678");
		wsDoc.setService("cgl.GIS.PI.PICodeRunner");

		WSProxySpec.Parameter param = wsDoc.addNewParameter();
		param.setName("param1");
		param.setValue("value -1");

		StreamSpec strDoc = StreamSpec.Factory.newInstance();
						  strDoc.setNotifyTo("notify-2");
						  strDoc.setSpecId("specID:1234");

		StreamSpec.StreamComponent stream = strDoc.addNewStreamComponent();
								   stream.setSource("src");
								   stream.setDest("dest");


		RequestSpecDocument req = RequestSpecDocument.Factory.newInstance();
		RequestSpecDocument.RequestSpec reqSpec = req.addNewRequestSpec();
										reqSpec.setWSProxy(wsDoc);
										reqSpec.setHandlerProxy("handler:1");
										reqSpec.setRequestId("uuid:-1");
										reqSpec.setStream(strDoc);


		System.out.println(req.xmlText(new XmlOptions().setSavePrettyPrint()));

		try {
			// The parsed document is discarded; only whether parsing throws matters, and any
			// exception is logged, not rethrown.
			RequestSpecDocument
					.Factory.parse(new StringReader(req.xmlText()));
		} catch (Exception e) {

			log.error("", e);
		}






	}



}
