package com.elsatia.component;

import com.elsatia.container.config.AccountConfig;

/**
 * Extended <code>ComponentMetaInfo</code> for unloaded components.
 * <p>
 * This is a child class of <code>ComponentMetaInfo</code> that is designed specifically for
 * unloaded components. All the other attributes and methods are defined in the super class (<code>ComponentMetaInfo</code>).
 * This class introduces two additional attributes and accessors specific to unloaded components where we cannot expose
 * methods from a full <code>Component</code> nor we have a component or compiled object to be able to serve
 * <code>getComponentId</code> and <code>getComponentType</code>.
 *
 */
public final class UnloadedComponentMetaInfo extends ComponentMetaInfo {

	/**
	 * ID and type are stored as passed in, because no Component exists to read them from, unlike
	 * in LoadedComponentMetaInfo.
	 */
	private final String _componentId;
	private final String _componentType;
	/**
	 * The permanent flag is carried as given. This class only reports it through isPermanent and
	 * does not act on it.
	 */
	private final boolean _permanent;

	/**
	 * Creates a <code>UnloadedComponentMetaInfo</code> instance for unloaded components.
	 *
	 * @param componentId   The component ID of the unloaded component.
	 * @param componentType The component type of the unloaded component.
	 * @param directory     The path of the directory containing the component.
	 * @param accountConfig The account configuration.
	 * @param permanent     The permanent flag of the unloaded component.
	 */
	public UnloadedComponentMetaInfo(String componentId, String componentType, String directory, AccountConfig accountConfig, boolean permanent) {
		// The directory and account config are kept by the superclass, the same as for loaded
		// components.
		super(directory, accountConfig);
		_componentId = componentId;
		_componentType = componentType;
		_permanent = permanent;
	}

	/**
	 * Returns the component ID for this metainfo.
	 *
	 * @return The component ID.
	 */
	@Override
	public String getComponentId() {
		return _componentId;
	}

	/**
	 * Returns the component type for this metainfo.
	 *
	 * @return The component type.
	 */
	@Override
	public String getComponentType() {
		return _componentType;
	}

	/**
	 * Returns the permanent flag for this unloaded component metainfo.
	 *
	 * @return The permanent flag.
	 */
	public boolean isPermanent() {
		return _permanent;
	}

}
