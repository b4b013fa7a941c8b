/*
 * Builds one XMLBeans PerformanceData document with fixed sample metrics and prints it,
 * pretty-printed, to standard output.
 */
package cgl.hpsearch.testing.schemas;

import cgl.hpsearch.schema.perfData.PerformanceDataDocument;

import org.apache.xmlbeans.XmlOptions;

public class PerformanceDataTester {

    public static void main(String[] args) {

        PerformanceDataDocument pdDoc = PerformanceDataDocument.Factory.newInstance();
        PerformanceDataDocument.PerformanceData pd = pdDoc.addNewPerformanceData();

        pd.setAvgLatency(5.0d);
        pd.setJitter(2.2d);
        pd.setLinkID("link1");
        pd.setLossrate(0.5d);
        pd.setNodeID("node1");
        pd.setStdDev(44.0d);
        pd.setUserGroup("group 1");

        // Output only; nothing is checked.
        System.out.println(pdDoc.xmlText(new XmlOptions().setSavePrettyPrint()));

    }


}
