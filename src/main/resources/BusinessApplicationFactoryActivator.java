/*
 * On OSGi bundle start, registers one BusinessApplicationFactoryImpl as a service under its own
 * class with no properties, and unregisters it on stop.
 */
package ru.cft.platform.business.impl;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class BusinessApplicationFactoryActivator implements BundleActivator {

    private ServiceRegistration<BusinessApplicationFactoryImpl> registration;

    public void start( BundleContext context )
    {
        registration = context.registerService( BusinessApplicationFactoryImpl.class, new BusinessApplicationFactoryImpl(), null );
    }

    public void stop( BundleContext context )
    {
        // Uses the registration stored by start, so stop depends on start having run.
        registration.unregister();
    }
}
