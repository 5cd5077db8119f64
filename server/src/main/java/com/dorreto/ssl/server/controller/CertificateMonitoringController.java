/*
 * Lazily created singleton that fronts one CertificateMonitoringService. Before init succeeds the
 * service is null. In that state start, stop and updateConfig do nothing, getters return null or
 * an empty list, and performCheck throws IllegalStateException. After init, every call is passed
 * through to the service; start and stop must be called separately, because init does not run
 * them.
 */
package com.dorreto.ssl.server.controller;

import com.dorreto.ssl.server.exception.MonitoringDisabledException;
import com.dorreto.ssl.server.service.monitoring.CertificateMonitoringService;
import com.dorreto.ssl.shared.model.CertificateExpirationSnapshot;
import com.dorreto.ssl.shared.model.CertificateMonitoringConfig;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Controller for the certificate expiration monitoring subsystem.
 * All business logic is delegated to CertificateMonitoringService.
 */
public class CertificateMonitoringController {
    private static final Logger logger = LogManager.getLogger(CertificateMonitoringController.class);

    /**
     * Created on the first getInstance call, under the class lock.
     */
    private static CertificateMonitoringController instance = null;

    private CertificateMonitoringService service;

    private boolean initialized = false;

    public static CertificateMonitoringController getInstance() {
        synchronized (CertificateMonitoringController.class) {
            if (instance == null) {
                instance = new CertificateMonitoringController();
            }

            return instance;
        }
    }

    private CertificateMonitoringController() {
    }

    /**
     * Repeat calls do nothing. service and initialized are set only after service.init() returns,
     * so a failed init leaves the controller as before init, and the next call builds a new service.
     */
    public void init() throws Exception {
        if (initialized) {
            return;
        }

        CertificateMonitoringService newService = new CertificateMonitoringService();
        newService.init();
        service = newService;
        initialized = true;
    }

    public CertificateMonitoringService getService() {
        return service;
    }

    public void start() {
        if (service != null) {
            service.start();
        }
    }

    public void stop() {
        if (service != null) {
            service.stop();
        }
    }

    public CertificateMonitoringConfig getConfig() {
        return service != null ? service.getConfig() : null;
    }

    /**
     * Without a service the new config is dropped silently, and no exception is thrown.
     */
    public void updateConfig(CertificateMonitoringConfig config) throws Exception {
        if (service != null) {
            service.updateConfig(config);
        }
    }

    /**
     * A manual check needs both a service and an enabled config. These raise two different
     * exceptions, so callers can tell "not initialised" apart from "disabled".
     */
    public List<CertificateExpirationSnapshot> performCheck() {
        if (service == null) {
            throw new IllegalStateException("Certificate monitoring service is not available.");
        }
        if (!service.getConfig().isEnabled()) {
            throw new MonitoringDisabledException("Certificate monitoring is disabled.");
        }
        return service.performCheck();
    }

    public List<CertificateExpirationSnapshot> getAlerts() {
        // Without a service, each call returns a new empty list rather than null.
        return service != null ? service.getAlerts() : new ArrayList<>();
    }

    public List<CertificateExpirationSnapshot> getAllSnapshots() {
        return service != null ? service.getAllSnapshots() : new ArrayList<>();
    }

    public Date getLastScanTime() {
        return service != null ? service.getLastScanTime() : null;
    }
}
