package ru.seltevo.bgbilling.kernel.tariff.option.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOptionData;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOption;

/**
 * Веб-сервис тарифных опций договора.
 */
@WebService
public interface TariffOptionService
{
    /**
     * Подписки договора, действующие на момент date или позже.
     */
    List<ContractTariffOption> contractTariffOptionList( @WebParam( name = "contractId" ) int contractId, @WebParam( name = "date" ) Date date )
        throws BGException;

    /**
     * Подписки договора, закончившиеся к моменту date; reverse - новые первыми.
     */
    List<ContractTariffOption> contractTariffOptionHistory( @WebParam( name = "contractId" ) int contractId, @WebParam( name = "date" ) Date date,
                                                            @WebParam( name = "reverse" ) boolean reverse )
        throws BGException;

    /**
     * Опции тарифов договора на момент date (null - сейчас) с режимами; enable - опции нет среди подписок
     * currentList (null - текущие подписки договора); onlyEnable - только такие.
     */
    List<TariffOption> tariffOptionListAvailable( @WebParam( name = "contractId" ) int contractId, @WebParam( name = "date" ) Date date,
                                                  @WebParam( name = "currentList" ) List<ContractTariffOption> currentList,
                                                  @WebParam( name = "onlyEnable" ) boolean onlyEnable, @WebParam( name = "web" ) boolean web )
        throws BGException;

    /**
     * Активировать опцию; возвращает код расхода (0 - без расхода).
     */
    int contractTariffOptionActivate( @WebParam( name = "data" ) ContractTariffOptionData data )
        throws BGException;

    void contractTariffOptionDeactivate( @WebParam( name = "contractId" ) int contractId, @WebParam( name = "contractTariffOptionId" ) int contractTariffOptionId )
        throws BGException;

    void contractTariffOptionReactivate( @WebParam( name = "contractId" ) int contractId, @WebParam( name = "contractTariffOptionId" ) int contractTariffOptionId )
        throws BGException;

    void contractTariffOptionDelete( @WebParam( name = "contractId" ) int contractId, @WebParam( name = "contractTariffOptionId" ) int contractTariffOptionId,
                                     @WebParam( name = "customer" ) boolean customer )
        throws BGException;
}
