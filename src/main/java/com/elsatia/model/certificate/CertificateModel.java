/*
 * Maps the Certificate element by field access: JAXB fills the private fields directly, and the
 * class offers only getters. Type, data and password come from child elements. pwEncrypted is an
 * attribute and is false when it is absent, because it is a primitive boolean.
 */
package com.elsatia.model.certificate;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The object of a certificate component:
 *
 * <pre>
 * &lt;Certificate pwEncrypted="false"&gt;
 *   &lt;Type&gt;PRIVATE&lt;/Type&gt;
 *   &lt;CertificateData&gt;base64 PKCS#12 (PRIVATE) or X.509 (PUBLIC)&lt;/CertificateData&gt;
 *   &lt;Password&gt;secret&lt;/Password&gt;
 * &lt;/Certificate&gt;
 * </pre>
 */
@XmlRootElement(name = "Certificate")
@XmlAccessorType(XmlAccessType.FIELD)
public class CertificateModel {
    @XmlElement(name = "Type")
    private Type type;
    @XmlElement(name = "CertificateData")
    private String certificateData;
    @XmlElement(name = "Password")
    private String password;
    @XmlAttribute
    private boolean pwEncrypted;

    public Type getType() {
        return type;
    }

    public String getCertificateData() {
        return certificateData;
    }

    /**
     * Returned as read. loadPrivateKeyStore takes its password as a separate argument and does not
     * read this field itself.
     */
    public String getPassword() {
        return password;
    }

    public boolean isPwEncrypted() {
        return pwEncrypted;
    }
}
