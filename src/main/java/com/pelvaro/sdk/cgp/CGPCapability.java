package com.pelvaro.sdk.cgp;

/**
 * A capability sent in a bind request: the end point (service) it belongs to, its id, and its
 * encoded form.
 */
public abstract class CGPCapability {
    protected final int serviceId;
    protected final int capabilityId;

    protected CGPCapability(int serviceId, int capabilityId) {
        this.serviceId = serviceId;
        this.capabilityId = capabilityId;
    }

    /**
     * The capability as written into the bind request, including its length prefix.
     */
    public abstract byte[] getBytes();
}
