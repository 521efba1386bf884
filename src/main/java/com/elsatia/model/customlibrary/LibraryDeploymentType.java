package com.elsatia.model.customlibrary;

import javax.xml.bind.annotation.XmlEnum;

/**
 * Where a custom library's jars go: userlib (GENERAL), userlib/script (SCRIPTING) or
 * userlib/&lt;connectorType&gt; (CONNECTOR).
 */
@XmlEnum
public enum LibraryDeploymentType {
    GENERAL,
    SCRIPTING,
    CONNECTOR
}
