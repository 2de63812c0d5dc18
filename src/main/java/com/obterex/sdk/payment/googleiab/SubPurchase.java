/*
 * Holds one subscription purchase as a plain serializable record of an order id, a product id and
 * a purchase time, each with its own getter and setter.
 */
package com.obterex.sdk.payment.googleiab;

import java.io.Serializable;

/** A subscription purchase as the local cache keeps it (an ArrayList of these, serialized). */
public class SubPurchase implements Serializable {
    /**
     * Fixed so that previously serialized instances match this class; changing the value makes
     * them fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private String orderId;
    private String productId;
    private long purchaseDate;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public long getPurchaseDate() {
        return purchaseDate;
    }

    public void setPurchaseDate(long purchaseDate) {
        this.purchaseDate = purchaseDate;
    }
}
