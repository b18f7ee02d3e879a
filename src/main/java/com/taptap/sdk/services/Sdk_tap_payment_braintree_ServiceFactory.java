package com.taptap.sdk.services;

import com.taptap.payment.braintree.BraintreePayment;
import com.taptap.payment.protocol.IPayment;
import com.taptap.sdk.servicemanager.ServiceManager;

import g9.s_2;
import g9.y_2;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kotlin.collections.x0_2;

public final class Sdk_tap_payment_braintree_ServiceFactory {
    // Maps each service interface to the set of its implementation classes.
    public final Map<Class<? extends ServiceManager.Service>, Set<Class<? extends ServiceManager.Service>>> provide() {
        // A fresh map per call, so the lookup below always misses and the branch always stores a
        // value first.
        Map map = new LinkedHashMap();
        Object existing = map.get(IPayment.class);
        if (existing == null) {
            Class serviceClass = IPayment.class;
            existing = x0_2.d();
            map.put(serviceClass, existing);
        }
        // The cast relies on the branch above having stored a non-null Set.
        s_2 entry = y_2.a(IPayment.class,x0_2.k(((Set)existing),BraintreePayment.class));
        Object key = entry.c();
        map.put(key, entry.f());
        return map;
    }
}
