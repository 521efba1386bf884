package com.elsatia.model.flowservice;

import com.elsatia.model.platform.RawObjectModel;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The object of a flow service component, kept as it was read.
 */
@XmlRootElement(name = "flowservice")
public class FlowServiceModel extends RawObjectModel {
}
