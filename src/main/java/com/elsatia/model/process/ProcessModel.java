package com.elsatia.model.process;

import com.elsatia.model.platform.RawObjectModel;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The object of a process component. Its shapes and settings are kept as they were read:
 *
 * <pre>
 * &lt;process&gt;
 *   &lt;shapes&gt;
 *     &lt;shape name="shape1" shapetype="connectoraction"&gt;
 *       &lt;configuration&gt;&lt;connectoraction connectionId="c1" operationId="o1"/&gt;&lt;/configuration&gt;
 *     &lt;/shape&gt;
 *   &lt;/shapes&gt;
 * &lt;/process&gt;
 * </pre>
 */
@XmlRootElement(name = "process")
public class ProcessModel extends RawObjectModel {
}
