package com.valbenex.permission.request;

/**
 * Handed to ForwardToSettingsCallback with the permissions denied for good, which only the
 * system settings can grant.
 */
public class ForwardScope {
}
