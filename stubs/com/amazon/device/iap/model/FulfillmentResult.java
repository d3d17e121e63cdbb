/* Stand-in for the Amazon Appstore's in-app purchasing: whether a purchase was fulfilled. */
package com.amazon.device.iap.model;

public enum FulfillmentResult { FULFILLED, UNAVAILABLE }
