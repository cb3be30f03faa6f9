package com.calrotec.xmlParsers;

import com.calrotec.flip.Device;
import com.calrotec.flip.Protocol;

/**
 * This interface is used to get access to "live" application 
 * dependencies, without having to do an hard cast to a given 
 * type.
 * 
 */
public interface IAppliDependencyReducer {

    /**
     * Provides access to the Protocol object
     * @return Protocol
     */
    public Protocol getProtocol();
    
    /**
     * Provides access to the Device object.
     * @return Device
     */
    public Device getDevice();
    
    /**
     * Provides access to the GUI.
     * @return Object
     */
    public Object getGui();
}
