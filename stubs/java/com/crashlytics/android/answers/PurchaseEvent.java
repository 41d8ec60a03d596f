/* Stand-in for Crashlytics Answers' PurchaseEvent: collects the purchase attributes to log. */
package com.crashlytics.android.answers;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.Map;

public class PurchaseEvent {
    private final Map<String, Object> mAttributes = new LinkedHashMap<String, Object>();

    public PurchaseEvent putItemPrice(BigDecimal price) {
        mAttributes.put("itemPrice", price);
        return this;
    }

    public PurchaseEvent putCurrency(Currency currency) {
        mAttributes.put("currency", currency);
        return this;
    }

    public PurchaseEvent putItemName(String name) {
        mAttributes.put("itemName", name);
        return this;
    }

    public PurchaseEvent putItemType(String type) {
        mAttributes.put("itemType", type);
        return this;
    }

    public PurchaseEvent putItemId(String id) {
        mAttributes.put("itemId", id);
        return this;
    }

    public PurchaseEvent putSuccess(boolean success) {
        mAttributes.put("success", success);
        return this;
    }

    @Override
    public String toString() {
        return mAttributes.toString();
    }
}
