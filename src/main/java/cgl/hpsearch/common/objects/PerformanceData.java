/*
 * Read-only view of one link's performance record, parsed with XMLBeans from a PerformanceData
 * document; each getter passes through to the parsed element.
 */
package cgl.hpsearch.common.objects;

import cgl.hpsearch.schema.perfData.PerformanceDataDocument;

/**
 * One link's performance record, read from a PerformanceData document.
 */
public class PerformanceData {
    private PerformanceDataDocument.PerformanceData pd;

    /**
     * The getters need pd, which only this method sets; malformed XML throws to the caller.
     */
    public static PerformanceData getFromString(String xml) throws Exception {
        PerformanceData obj = new PerformanceData();
        obj.pd = PerformanceDataDocument.Factory.parse(xml).getPerformanceData();
        return obj;
    }

    public String getNode_ID() { return pd.getNodeID(); }
    public String getLink_ID() { return pd.getLinkID(); }
    public String getUser_group() { return pd.getUserGroup(); }
    public double getAvg_latency() { return pd.getAvgLatency(); }
    public double getJitter() { return pd.getJitter(); }
    public double getLossrate() { return pd.getLossrate(); }
    public double getStd_dev() { return pd.getStdDev(); }
}
