package com.quatevik.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in (Robolectric shadow): Robolectric has no WebView provider, so the system's
 * ServiceWorkerController cannot be had. The bridge gets a plain controller.
 */
@Implements(ServiceWorkerController.class)
public class ServiceWorkerControllerStandIn {
    /**
     * Settings here are null and the client is ignored; the system's controller honours both.
     */
    private static final ServiceWorkerController CONTROLLER = new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
    };

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return CONTROLLER;
    }
}
