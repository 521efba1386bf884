package com.elsatia.model.process;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Configuration of a trading partner shape: the trading partner that stands for this company.
 */
@XmlRootElement(name = "tradingpartneraction")
@XmlAccessorType(XmlAccessType.FIELD)
public class TradingPartnerAction {
    @XmlAttribute
    private String myTradingPartnerId;

    public String getMyTradingPartnerId() {
        return myTradingPartnerId;
    }
}
