/*
 * Declares an empty final class that has no fields, methods or behavior.
 */
package com.zenlavan.saathiapp;

public final /* synthetic */ class DeviceSpeechPlugin$$ExternalSyntheticBackport0 {
}
