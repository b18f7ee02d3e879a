/*
 * Registers the payment core's implementations for three interfaces: TapSDKManager for
 * ITapSDKManager, IPayNetReqDefaultImpl for INetReq and GenericPayment for IPayment. provide()
 * creates a new insertion-ordered map per call and adds each pair in that order, so keys iterate
 * in the same sequence.
 */
package com.taptap.sdk.services;

import com.taptap.payment.core.initializer.TapSDKManager;
import com.taptap.payment.core.net.impl.IPayNetReqDefaultImpl;
import com.taptap.payment.core.payments.GenericPayment;
import com.taptap.payment.protocol.INetReq;
import com.taptap.payment.protocol.IPayment;
import com.taptap.payment.protocol.ITapSDKManager;
import com.taptap.sdk.servicemanager.ServiceManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kotlin.collections.SetsKt;

public final class Sdk_tap_payment_core_ServiceFactory {
    // Maps each service interface to the set of its implementation classes.
    public final Map<Class<? extends ServiceManager.Service>, Set<Class<? extends ServiceManager.Service>>> provide() {
        Map map = new LinkedHashMap(); 
        Object existing = map.get(ITapSDKManager.class);
        if (existing == null) {
            existing = SetsKt.emptySet();
            map.put(ITapSDKManager.class, existing);
        }
        map.put(ITapSDKManager.class, SetsKt.plus((Set) existing, TapSDKManager.class));
        Object existing_1 = map.get(INetReq.class);
        if (existing_1 == null) {
            existing_1 = SetsKt.emptySet();
            map.put(INetReq.class, existing_1);
        }
        map.put(INetReq.class, SetsKt.plus((Set) existing_1, IPayNetReqDefaultImpl.class));
        Object existing_2 = map.get(IPayment.class);
        if (existing_2 == null) {
            existing_2 = SetsKt.emptySet();
            map.put(IPayment.class, existing_2);
        }
        // IPayment is absent from this new map when reached, so its set here is {GenericPayment};
        // the provider-specific IPayment classes come from the other factories' own maps.
        map.put(IPayment.class, SetsKt.plus((Set) existing_2, GenericPayment.class));
        return map;
    }
}
