/*
 * Base class for a named, versioned service carried over CGP. A service is registered with a
 * CGPServiceToCore and bound to a version and service id; register and bind each throw if called
 * twice. openChannel and getServiceId require bind to have run, and openChannel delegates to the
 * object given to register. Subclasses receive channel events, incoming data and connection
 * shutdown notices through the abstract callbacks.
 */
package com.pelvaro.sdk.cgp;

public abstract class CGPService {
    /**
     * These values mirror CGP_CHANNEL_PRIORITY_* in CGPConstants.
     */
    public static final int PRIORITY_LOW      = 0;
    public static final int PRIORITY_NORMAL   = 1;
    public static final int PRIORITY_REALTIME = 2;
    private       boolean          bound        = false;
    private       int              serviceId;
    private final String           serviceName;
    private final int              serviceVersion;
    /**
     * Version passed to bind, which can differ from serviceVersion, the version given at
     * construction.
     */
    private       int              versionToUse;
    private       CGPServiceToCore serviceToCore;

    protected CGPService(String serviceName, int serviceVersion) {
        this.serviceName = serviceName;
        this.serviceVersion = serviceVersion;
    }

    /**
     * Can be called only once; after it runs, checkBound stops throwing.
     */
    final void bind(int versionToUse, int serviceId) {
        if (this.bound) {
            throw new IllegalStateException("Service has already been bound");
        }
        this.bound = true;
        this.versionToUse = versionToUse;
        this.serviceId = serviceId;
    }

    protected abstract void channelClosed(CGPChannel channel);

    /**
     * Does nothing by default; subclasses override it to handle open requests.
     */
    protected void channelOpenRequest(CGPChannel channel) {
    }

    protected abstract void channelOpenResponse(CGPChannel channel, CGPBuffer buffer, int status, int reserved);

    protected void checkBound() throws IllegalStateException {
        if (!this.bound) {
            throw new IllegalStateException("Service has not been bound");
        }
    }

    protected abstract void connectionClosed();

    protected abstract void connectionClosing();

    protected abstract void dataArrived(CGPChannel channel, CGPBuffer buffer);

    /**
     * Returns null unless overridden.
     */
    protected CGPCapability[] getCapabilities() {
        return null;
    }

    final int getServiceId() {
        checkBound();
        return this.serviceId;
    }

    public final String getServiceName() {
        return this.serviceName;
    }

    public final int getServiceVersion() {
        return this.serviceVersion;
    }

    protected final CGPChannel openChannel(boolean framed, int priority, byte[] openRequest) {
        checkBound();
        // checkBound runs first, so an unbound service throws IllegalStateException even with a
        // bad priority. Otherwise only 0, 1 and 2 pass, and priority 3 throws
        // IllegalArgumentException.
        if (priority == 0 || priority == 1 || priority == 2) {
            return this.serviceToCore.openChannel(framed, priority, openRequest);
        }
        throw new IllegalArgumentException("Unsupported priority");
    }

    protected final CGPChannel openChannel(boolean framed, byte[] openRequest) {
        // Uses normal priority (1).
        return openChannel(framed, 1, openRequest);
    }

    final void register(CGPServiceToCore serviceToCore) {
        if (this.serviceToCore != null) {
            throw new IllegalStateException("Service is already registered");
        }
        this.serviceToCore = serviceToCore;
    }

    /**
     * Does nothing by default; subclasses override it to take capability data.
     */
    protected void setCapability(int capabilityId, CGPBuffer buffer) {
    }
}
