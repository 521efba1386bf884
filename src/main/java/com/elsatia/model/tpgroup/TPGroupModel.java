package com.elsatia.model.tpgroup;

import com.elsatia.model.platform.RawObjectModel;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The object of a trading partner group component, kept as it was read.
 */
@XmlRootElement(name = "tpgroup")
public class TPGroupModel extends RawObjectModel {
}
