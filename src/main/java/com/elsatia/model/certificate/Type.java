package com.elsatia.model.certificate;

import javax.xml.bind.annotation.XmlEnum;

/**
 * Kind of certificate component: PUBLIC holds X.509 certificates, PRIVATE a PKCS#12 key store.
 */
@XmlEnum
public enum Type {
    PRIVATE,
    PUBLIC
}
