package com.taptap.sdk.services;

import com.taptap.payment.core.initializer.TapSDKManager;
import com.taptap.payment.core.net.impl.IPayNetReqDefaultImpl;
import com.taptap.payment.core.payments.GenericPayment;
import com.taptap.payment.protocol.INetReq;
import com.taptap.payment.protocol.IPayment;
import com.taptap.payment.protocol.ITapSDKManager;
import com.taptap.sdk.servicemanager.ServiceManager;

import kotlin.Pair;
import kotlin.TuplesKt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kotlin.collections.SetsKt;

public final class Sdk_tap_payment_core_ServiceFactory {
    // Maps each service interface to the set of its implementation classes.
    public final Map<Class<? extends ServiceManager.Service>, Set<Class<? extends ServiceManager.Service>>> provide() {
        // A fresh map per call, and the three interfaces differ, so each lookup misses. Iteration
        // order is ITapSDKManager, INetReq, IPayment.
        Map map = new LinkedHashMap(); 
        Object existing = map.get(ITapSDKManager.class);
        if (existing == null) {
            Class serviceClass = ITapSDKManager.class; 
            existing = SetsKt.emptySet();
            map.put(serviceClass, existing);
        }
        // The branch above leaves a non-null value to cast to Set. The put below keeps the key's
        // original position.
        Pair entry = TuplesKt.to(ITapSDKManager.class,SetsKt.plus(((Set)existing),TapSDKManager.class)); 
        Object key = entry.getFirst();
        map.put(key, entry.getSecond());
        Object existing_1 = map.get(INetReq.class);
        if (existing_1 == null) {
            Class serviceClass_1 = INetReq.class;
            existing_1 = SetsKt.emptySet();
            map.put(serviceClass_1, existing_1);
        }
        Pair entry_1 = TuplesKt.to(INetReq.class,SetsKt.plus(((Set)existing_1),IPayNetReqDefaultImpl.class)); 
        Object key_1 = entry_1.getFirst();
        map.put(key_1, entry_1.getSecond());
        // IPayment is also registered by the other payment factories, but each factory returns
        // only its own map.
        Object existing_2 = map.get(IPayment.class);
        if (existing_2 == null) {
            Class serviceClass_2 = IPayment.class;
            existing_2 = SetsKt.emptySet();
            map.put(serviceClass_2, existing_2);
        }
        Pair entry_2 = TuplesKt.to(IPayment.class,SetsKt.plus(((Set)existing_2),GenericPayment.class)); 
        Object key_2 = entry_2.getFirst();
        map.put(key_2, entry_2.getSecond());
        return map;
    }
}
