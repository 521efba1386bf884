package com.elsatia.component;

import com.elsatia.container.config.AccountConfig;
import com.elsatia.model.platform.Component;

/**
 * Extended <code>ComponentMetaInfo</code> for loaded components.
 * <p>
 * This is a child class of <code>ComponentMetaInfo</code> that is designed specifically for
 * loaded components. All the other attributes and methods are defined in the super class (<code>ComponentMetaInfo</code>).
 * This class introduces an additional attribute and accessors specific to loaded components where the caller could potentially
 * retrieve the full <code>Component</code> object.
 *
 */
public final class LoadedComponentMetaInfo extends ComponentMetaInfo
{
    private final Component _component;


    /**
     * Creates a <code>LoadedComponentMetaInfo</code> instance for loaded components wrapping a <code>Component</code>
     * object.
     *
     * @param component The loaded <code>Component</code> instance.
     * @param directory The path of the directory containing the component.
     * @param accountConfig The account configuration.
     */
    public LoadedComponentMetaInfo(Component component, String directory, AccountConfig accountConfig)
    {
        // The directory and account config are kept by the superclass. Only the wrapped component
        // is held here.
        super(directory, accountConfig);
        _component = component;
    }

    /**
     * Returns the component.
     *
     * @return the component.
     */
    public Component getComponent()
    {
        return _component;
    }

    /**
     * Returns the component ID for this metainfo.
     *
     * @return The component ID.
     */
    @Override
    public String getComponentId()
    {
        // The ID is read from the wrapped component on every call rather than stored. The
        // constructor does not reject a null component, and a null component makes this call throw
        // NullPointerException.
        return getComponent().getId();
    }

    /**
     * Returns the component type for this metainfo.
     *
     * @return The component type.
     */
    @Override
    public String getComponentType()
    {
        // The type is read from the wrapped component on each call, like getComponentId.
        return getComponent().getType();
    }
}
