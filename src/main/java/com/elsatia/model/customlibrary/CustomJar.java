/*
 * Maps one CustomJar element whose values are all attributes read by field access. Any attribute
 * that is absent stays null, including size, which is a Long so that an absent size is told apart
 * from zero. equals and hashCode use the same six fields. Two jars with equal values, such as the
 * same jar read from two files, therefore compare equal and fall in the same hash bucket.
 */
package com.elsatia.model.customlibrary;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * One jar of a custom library, downloaded from the platform by its guid. Equal when all its
 * attributes are equal.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CustomJar {
    @XmlAttribute
    private String name;
    @XmlAttribute
    private String guid;
    @XmlAttribute
    private String md5;
    @XmlAttribute
    private Long size;
    @XmlAttribute
    private String checksum;
    @XmlAttribute
    private ChecksumAlgorithm checksumType;

    public String getName() {
        return name;
    }

    public String getGuid() {
        return guid;
    }

    public String getMd5() {
        return md5;
    }

    public Long getSize() {
        return size;
    }

    public String getChecksum() {
        return checksum;
    }

    public ChecksumAlgorithm getChecksumType() {
        return checksumType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CustomJar that = (CustomJar) o;
        // Objects.equals treats two nulls as equal. checksumType is compared with == because each
        // enum constant exists only once.
        return Objects.equals(name, that.name) && Objects.equals(guid, that.guid) && Objects.equals(md5, that.md5)
                && Objects.equals(size, that.size) && Objects.equals(checksum, that.checksum)
                && checksumType == that.checksumType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, guid, md5, size, checksum, checksumType);
    }
}
