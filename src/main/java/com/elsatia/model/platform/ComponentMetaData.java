package com.elsatia.model.platform;

/**
 * The identifying attributes of a component, as written on the root element of its XML file.
 */
public interface ComponentMetaData {

    String getId();

    void setId(String id);

    String getType();

    void setType(String type);

    String getName();

    void setName(String name);

    Integer getVersion();

    void setVersion(Integer version);

    String getAccountId();

    void setAccountId(String accountId);
}
