package com.taptap.sdk.services;

import com.taptap.payment.protocol.IPayment;
import com.taptap.payment.protocol.IStripeCapacity;
import com.taptap.payment.stripe.StripePayment;
import com.taptap.payment.stripe.capacity.StripeCapacity;
import com.taptap.sdk.servicemanager.ServiceManager;

import g9.s_2;
import g9.y_2;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kotlin.collections.x0_2;

public final class Sdk_tap_payment_stripe_ServiceFactory {
    // Maps each service interface to the set of its implementation classes.
    public final Map<Class<? extends ServiceManager.Service>, Set<Class<? extends ServiceManager.Service>>> provide() {
        // A fresh map per call holding two distinct interfaces, so both lookups miss. Iteration
        // order is IPayment, then IStripeCapacity.
        Map map = new LinkedHashMap(); 
        Object existing = map.get(IPayment.class);
        if (existing == null) {
            Class serviceClass = IPayment.class;
            existing = x0_2.d();
            map.put(serviceClass, existing);
        }
        // The cast relies on the branch above having stored a non-null Set.
        s_2 entry = y_2.a(IPayment.class,x0_2.k(((Set)existing),StripePayment.class)); 
        Object key = entry.c();
        map.put(key, entry.f());
        // Same steps as for IPayment, with StripeCapacity as the implementation class.
        Object existing_1 = map.get(IStripeCapacity.class);
        if (existing_1 == null) {
            Class serviceClass_1 = IStripeCapacity.class; 
            existing_1 = x0_2.d();
            map.put(serviceClass_1, existing_1);
        }
        s_2 entry_1 = y_2.a(IStripeCapacity.class,x0_2.k((Set)existing_1,StripeCapacity.class)); 
        Object key_1 = entry_1.c();
        map.put(key_1, entry_1.f());
        return map;
    }
}
