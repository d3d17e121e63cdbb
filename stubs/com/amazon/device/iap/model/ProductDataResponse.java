/* Stand-in for the Amazon Appstore's in-app purchasing: the answer to getProductData. */
package com.amazon.device.iap.model;

import java.util.Map;

public final class ProductDataResponse {
    private final RequestId requestId;
    private final Map<String, Product> productData;

    public ProductDataResponse(RequestId requestId, Map<String, Product> productData) {
        this.requestId = requestId;
        this.productData = productData;
    }

    public RequestId getRequestId() { return requestId; }
    public Map<String, Product> getProductData() { return productData; }
}
