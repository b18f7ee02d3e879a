/*
 * Registers BraintreePayment as an implementation of IPayment: provide() returns a new map with
 * IPayment as its only key.
 */
package com.taptap.sdk.services;

import com.taptap.payment.braintree.BraintreePayment;
import com.taptap.payment.protocol.IPayment;
import com.taptap.sdk.servicemanager.ServiceManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kotlin.collections.SetsKt;

public final class Sdk_tap_payment_braintree_ServiceFactory {
    // Maps each service interface to the set of its implementation classes.
    public final Map<Class<? extends ServiceManager.Service>, Set<Class<? extends ServiceManager.Service>>> provide() {
        Map map = new LinkedHashMap();
        Object existing = map.get(IPayment.class);
        if (existing == null) {
            existing = SetsKt.emptySet();
            map.put(IPayment.class, existing);
        }
        // Nothing was stored under IPayment before this call, so the set built here is
        // {BraintreePayment}; the placeholder put above is overwritten.
        map.put(IPayment.class, SetsKt.plus((Set) existing, BraintreePayment.class));
        return map;
    }
}
