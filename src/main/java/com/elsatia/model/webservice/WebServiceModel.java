package com.elsatia.model.webservice;

import com.elsatia.model.platform.RawObjectModel;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The object of a web service component, kept as it was read.
 */
@XmlRootElement(name = "webservice")
public class WebServiceModel extends RawObjectModel {
}
