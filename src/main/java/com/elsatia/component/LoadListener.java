package com.elsatia.component;

/**
 * A listener for components being loaded and unloaded.
 */
public interface LoadListener {

    /**
     * Called after a component is loaded, it may be a new component or an existing component.<br/>
     * If you already have a reference and want to reload the component:
     * <p/>
     * 
     * <pre>
     * Component existingComponent;
     * ...
     * if(existingComponent != null) {
     *   if(existingComponent.getVersion() != compMetaInfo.getComponent().getVersion()) {
     *     //update application state
     *   }
     * }
     * </pre>
     * 
     * @param compMetaInfo The component meta info.
     */
    void componentLoaded(final LoadedComponentMetaInfo compMetaInfo);

    /**
     * Called when a component is unloaded.
     * 
     * @param compMetaInfo The component meta info.
     */
    void componentUnloaded(final UnloadedComponentMetaInfo compMetaInfo);

}
