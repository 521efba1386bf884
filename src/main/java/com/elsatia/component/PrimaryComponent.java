package com.elsatia.component;

import com.elsatia.model.platform.Component;

/**
 * This is the same as a ComponentRef, but adds the deployment GUID.
 */
public class PrimaryComponent extends ComponentFactory.ComponentRefImpl
{
    private final String _depGuid;
    
    public PrimaryComponent(Component comp)
    {
        // Without a deployment GUID the field stays null, so getDeploymentGuid callers must handle
        // null.
        this(comp, null);
    }
    
    public PrimaryComponent(Component comp, String depGuid)
    {
        super(comp);
        this._depGuid = depGuid;
    }

    public String getDeploymentGuid()
    {
        return _depGuid;
    }
    
    
}
