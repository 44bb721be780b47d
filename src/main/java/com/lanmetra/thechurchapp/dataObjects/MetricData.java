package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;

/**
 * One metric event sent to the metrics endpoint.
 */
public class MetricData {
    @Expose
    public String type;
    @Expose
    public String subtype;
    @Expose
    public String action;
    @Expose
    public String id;
}
