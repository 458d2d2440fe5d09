package com.solteno.responses;

/**
 * The reply to LogOff carries nothing besides the response code.
 */
public class LogOffResponse extends TaxiMessageResponse {
}
