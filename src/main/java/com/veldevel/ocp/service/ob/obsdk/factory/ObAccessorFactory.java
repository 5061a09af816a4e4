package com.veldevel.ocp.service.ob.obsdk.factory;

import com.veldevel.ocp.obsdk.accessor.ObAccessor;

/**
 * Opens an accessor to one tenant's database; handed in by the library's caller.
 */
public interface ObAccessorFactory {

    ObAccessor createObAccessor(long tenantId);

}
