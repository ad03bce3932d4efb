/*
 * Value object for creating a contract from a pattern, filled through Builder and read through
 * getters. The builder writes straight into one instance, and build returns that same object, not
 * a copy, so setter calls made after build still change it; a builder serves one object. Only
 * title, pattern id, start date and password have builder setters. customTitle, titleParams and
 * contractTariffs therefore stay null, and the super contract id and sub mode stay 0.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Данные для создания договора по шаблону: номер (null - по шаблону номера), свой шаблон номера, шаблон договора,
 * дата начала, пароль, значения для шаблона номера, тарифы вместо тарифов шаблона, супердоговор и режим субдоговора.
 */
public class ContractCreateData
{
    private String title;
    private String customTitle;
    private int patternId;
    private Date dateFrom;
    private String password;
    private Map<String, String> titleParams;
    private List<ContractTariff> contractTariffs;
    private int contractSuperId;
    private int contractSubMode;

    public String getTitle()
    {
        return title;
    }

    public String getCustomTitle()
    {
        return customTitle;
    }

    public int getPatternId()
    {
        return patternId;
    }

    public Date getDateFrom()
    {
        return dateFrom;
    }

    public String getPassword()
    {
        return password;
    }

    public Map<String, String> getTitleParams()
    {
        return titleParams;
    }

    public List<ContractTariff> getContractTariffs()
    {
        return contractTariffs;
    }

    public int getContractSuperId()
    {
        return contractSuperId;
    }

    public int getContractSubMode()
    {
        return contractSubMode;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public static class Builder
    {
        /**
         * The single instance that every setter writes into and build returns.
         */
        private final ContractCreateData data = new ContractCreateData();

        public Builder setTitle( String title )
        {
            data.title = title;
            return this;
        }

        public Builder setPatternId( int patternId )
        {
            data.patternId = patternId;
            return this;
        }

        public Builder setDateFrom( Date dateFrom )
        {
            data.dateFrom = dateFrom;
            return this;
        }

        public Builder setPassword( String password )
        {
            data.password = password;
            return this;
        }

        public ContractCreateData build()
        {
            // The same instance is returned on each call, so two build calls give one shared
            // object.
            return data;
        }
    }
}
