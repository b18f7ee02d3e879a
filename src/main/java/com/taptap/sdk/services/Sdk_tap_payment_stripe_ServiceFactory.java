/*
 * Registers the Stripe classes for two interfaces: StripePayment under IPayment and StripeCapacity
 * under IStripeCapacity, in a new insertion-ordered map built on each provide() call.
 */
package com.taptap.sdk.services;

import com.taptap.payment.protocol.IPayment;
import com.taptap.payment.protocol.IStripeCapacity;
import com.taptap.payment.stripe.StripePayment;
import com.taptap.payment.stripe.capacity.StripeCapacity;
import com.taptap.sdk.servicemanager.ServiceManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kotlin.collections.SetsKt;

public final class Sdk_tap_payment_stripe_ServiceFactory {
    // Maps each service interface to the set of its implementation classes.
    public final Map<Class<? extends ServiceManager.Service>, Set<Class<? extends ServiceManager.Service>>> provide() {
        Map map = new LinkedHashMap(); 
        Object existing = map.get(IPayment.class);
        if (existing == null) {
            existing = SetsKt.emptySet();
            map.put(IPayment.class, existing);
        }
        map.put(IPayment.class, SetsKt.plus((Set) existing, StripePayment.class));
        Object existing_1 = map.get(IStripeCapacity.class);
        if (existing_1 == null) {
            existing_1 = SetsKt.emptySet();
            map.put(IStripeCapacity.class, existing_1);
        }
        // IStripeCapacity is a separate key from IPayment, so StripeCapacity never lands in the
        // IPayment set; the result is {IPayment=[StripePayment],
        // IStripeCapacity=[StripeCapacity]}.
        map.put(IStripeCapacity.class, SetsKt.plus((Set) existing_1, StripeCapacity.class));
        return map;
    }
}
