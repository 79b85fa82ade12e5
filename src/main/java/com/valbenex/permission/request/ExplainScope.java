package com.valbenex.permission.request;

/**
 * Handed to ExplainReasonCallback with the denied permissions that may be asked for again.
 */
public class ExplainScope {
}
