// Stands in for the service factory of the platform's sign-in module: it lists the local
// stand-in sign-in service.
package com.taptap.sdk.services;

import com.taptap.sdk.login.LocalLoginService;
import com.taptap.sdk.login.api.LoginService;
import com.taptap.sdk.servicemanager.ServiceManager;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class Sdk_tap_login_ServiceFactory {
    public final Map<Class<? extends ServiceManager.Service>, Set<Class<? extends ServiceManager.Service>>> provide() {
        Map<Class<? extends ServiceManager.Service>, Set<Class<? extends ServiceManager.Service>>> map = new LinkedHashMap<>();
        map.put(LoginService.class, Collections.singleton(LocalLoginService.class));
        return map;
    }
}
