package com.elsatia.model.customlibrary;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

/**
 * Checksum algorithm of a custom jar, written and named as java.security.MessageDigest names it.
 */
@XmlEnum
public enum ChecksumAlgorithm {
    @XmlEnumValue("MD5")
    MD_5("MD5");

    private final String _value;

    ChecksumAlgorithm(String value) {
        _value = value;
    }

    public String value() {
        return _value;
    }
}
