/*
 * Registers the implementation classes for three core service interfaces: GidService,
 * InitializerService and OpenLogService. provide() builds a new map on every call and fills it one
 * interface at a time with the same read, default and add steps, so each key ends with a
 * one-element set.
 */
package com.taptap.sdk.services;

import com.taptap.sdk.common.services.GidService;
import com.taptap.sdk.common.services.OpenLogService;
import com.taptap.sdk.gid.GidServiceImpl;
import com.taptap.sdk.initializer.api.service.InitializerService;
import com.taptap.sdk.initializer.service.InitializerServiceImpl;
import com.taptap.sdk.openlog.internal.OpenLogServiceImpl;
import com.taptap.sdk.servicemanager.ServiceManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kotlin.collections.SetsKt;

public final class Sdk_tap_core_ServiceFactory {
    // Maps each service interface to the set of its implementation classes.
    public final Map<Class<? extends ServiceManager.Service>, Set<Class<? extends ServiceManager.Service>>> provide() {
        // A LinkedHashMap keeps keys in insertion order, so iteration yields GidService,
        // InitializerService, then OpenLogService.
        Map map = new LinkedHashMap(); 
        Object existing = map.get(GidService.class);
        if (existing == null) {
            existing = SetsKt.emptySet();
            map.put(GidService.class, existing);
        }
        // SetsKt.plus returns a new set rather than changing the existing one, so this put
        // replaces the empty set stored above; for GidService, emptySet plus GidServiceImpl gives
        // {GidServiceImpl}.
        map.put(GidService.class, SetsKt.plus((Set) existing, GidServiceImpl.class));
        Object existing_1 = map.get(InitializerService.class);
        if (existing_1 == null) {
            existing_1 = SetsKt.emptySet();
            map.put(InitializerService.class, existing_1);
        }
        map.put(InitializerService.class, SetsKt.plus((Set) existing_1, InitializerServiceImpl.class));
        Object existing_2 = map.get(OpenLogService.class);
        if (existing_2 == null) {
            existing_2 = SetsKt.emptySet();
            map.put(OpenLogService.class, existing_2);
        }
        map.put(OpenLogService.class, SetsKt.plus((Set) existing_2, OpenLogServiceImpl.class));
        return map;
    }
}
