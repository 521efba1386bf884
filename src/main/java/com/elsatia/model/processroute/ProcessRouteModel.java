package com.elsatia.model.processroute;

import com.elsatia.model.platform.RawObjectModel;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The object of a process route component, kept as it was read.
 */
@XmlRootElement(name = "processroute")
public class ProcessRouteModel extends RawObjectModel {
}
