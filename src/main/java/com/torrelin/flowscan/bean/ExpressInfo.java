package com.torrelin.flowscan.bean;

/**
 * Holds three public strings, expKey, expId and expName, each assigned from the constructor's
 * arguments.
 */
public class ExpressInfo {
    public String expKey;
    public String expId;
    public String expName;

    public ExpressInfo(String key, String id, String name) {
        expKey = key;
        expId = id;
        expName = name;
    }
}
