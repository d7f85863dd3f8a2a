package com.torrelin.flowscan.request;

/**
 * The decoction server's state: the id of the current delegate form, empty until one is known.
 */
public class DecoctServerWSRequest {
    public static String delegateFormId = "";

    public interface IDecoctServerWSResponseHandler {
    }
}
