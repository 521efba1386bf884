package com.elsatia.model.mdm.universe;

import com.elsatia.model.platform.RawObjectModel;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The object of an MDM universe component, kept as it was read.
 */
@XmlRootElement(name = "universe")
public class UniverseModel extends RawObjectModel {
}
