/*
 * Declares the SOAP operations for a contract's tariffs, tariff variables, tariff group and
 * personal tariffs as one JAX-WS interface; every method declares BGException. The operations hang
 * together through shared ids: the contract tariff id is taken by contractTariffGet,
 * contractTariffDelete, contractTariffVars and contractTariffCancelByCustomer, and the contract id
 * scopes the listing, group, change and personal-tariff calls. Method names and @WebParam names
 * form the wire contract, so they must change together with clients.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffChangeData;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffEntry;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffGroup;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffVar;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.PersonalTariff;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroup;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.MapHolder;

/**
 * Веб-сервис тарифов договора: тарифные планы договора, их переменные, группа тарифов, смена тарифа, персональные тарифы.
 */
@WebService
public interface ContractTariffService
{
    /**
     * Тарифы договора (date null - все, иначе действующие на дату); entityMid, entityId - сущность модуля (0 - весь договор).
     */
    List<ContractTariff> contractTariffList( @WebParam( name = "contractId" ) int contractId, @WebParam( name = "date" ) Date date,
                                             @WebParam( name = "entityMid" ) int entityMid, @WebParam( name = "entityId" ) int entityId )
        throws BGException;

    /**
     * Looks up one contract tariff by its own id, not by contract id.
     */
    ContractTariff contractTariffGet( @WebParam( name = "id" ) int id )
        throws BGException;

    /**
     * Записать тариф договора (id меньше 1 - новый); возвращает код записи.
     */
    int contractTariffUpdate( @WebParam( name = "contractTariff" ) ContractTariff contractTariff )
        throws BGException;

    void contractTariffDelete( @WebParam( name = "id" ) int id )
        throws BGException;

    /**
     * Takes the same four filters as contractTariffList, including the entity pair, but returns
     * ContractTariffEntry items instead of ContractTariff.
     */
    List<ContractTariffEntry> contractTariffEntryList( @WebParam( name = "contractId" ) int contractId, @WebParam( name = "date" ) Date date,
                                                       @WebParam( name = "entityMid" ) int entityMid, @WebParam( name = "entityId" ) int entityId )
        throws BGException;

    /**
     * The customer-side change takes a ContractTariffChangeData bean and answers with a plain
     * String, so callers read the outcome from text rather than from a typed result.
     */
    String contractTariffChangeByCustomer( @WebParam( name = "contractId" ) int contractId, @WebParam( name = "data" ) ContractTariffChangeData data )
        throws BGException;

    /**
     * Returned as a MapHolder from integer keys to lists of integers, the same generic wrapper
     * ContractStatusService uses for its string answers.
     */
    MapHolder<Integer, List<Integer>> contractTariffChangeAvailableMap( @WebParam( name = "contractId" ) int contractId )
        throws BGException;

    /**
     * Besides the contract, it takes a tariff group id and both a source and a target plan id, so
     * the date list is asked for one specific transition.
     */
    List<Date> contractTariffChangeAvailableDateList( @WebParam( name = "contractId" ) int contractId, @WebParam( name = "tariffGroupId" ) int tariffGroupId,
                                                      @WebParam( name = "fromTariffPlanId" ) int fromTariffPlanId, @WebParam( name = "toTariffPlanId" ) int toTariffPlanId )
        throws BGException;

    /**
     * Cancels by contract tariff id, the same id space as contractTariffGet, and answers with a
     * String like contractTariffChangeByCustomer.
     */
    String contractTariffCancelByCustomer( @WebParam( name = "contractId" ) int contractId, @WebParam( name = "contractTariffId" ) int contractTariffId )
        throws BGException;

    /**
     * Тарифные планы для выбора в тарифе договора: по модулю (-1 - любой), только используемые, с фильтром по договору,
     * по группе тарифов (-1 - группа договора, 0 - без фильтра); план tariffPlanId есть в списке всегда.
     */
    List<IdTitle> contractTariffListByParam( @WebParam( name = "contractId" ) int contractId, @WebParam( name = "tariffPlanId" ) int tariffPlanId,
                                             @WebParam( name = "moduleId" ) int moduleId, @WebParam( name = "showUsed" ) boolean showUsed,
                                             @WebParam( name = "useFilter" ) boolean useFilter, @WebParam( name = "tariffGroupId" ) int tariffGroupId )
        throws BGException;

    /**
     * Contract ids and mode arrive as single strings, so several contracts are encoded into one
     * parameter by the caller.
     */
    void groupOperationSetTariffGroup( @WebParam( name = "contractIds" ) String contractIds, @WebParam( name = "mode" ) String mode,
                                       @WebParam( name = "tariffPlanId" ) int tariffPlanId, @WebParam( name = "tariffGroupId" ) int tariffGroupId )
        throws BGException;

    /**
     * contractTariffGroupGet, contractTariffGroupSet and contractTariffGroupList are all keyed by
     * the contract id; Set takes the bare group id rather than a bean.
     */
    ContractTariffGroup contractTariffGroupGet( @WebParam( name = "contractId" ) int contractId )
        throws BGException;

    void contractTariffGroupSet( @WebParam( name = "contractId" ) int contractId, @WebParam( name = "tariffGroupId" ) int tariffGroupId )
        throws BGException;

    List<TariffGroup> contractTariffGroupList( @WebParam( name = "contractId" ) int contractId )
        throws BGException;

    /**
     * Takes a contract tariff id, not a contract id. Update and delete below send the whole
     * ContractTariffVar bean, which carries both its contract tariff id and its own variable id.
     */
    List<ContractTariffVar> contractTariffVars( @WebParam( name = "contractTariffId" ) int contractTariffId )
        throws BGException;

    void contractTariffVarUpdate( @WebParam( name = "contractTariffVar" ) ContractTariffVar contractTariffVar )
        throws BGException;

    void contractTariffVarDelete( @WebParam( name = "contractTariffVar" ) ContractTariffVar contractTariffVar )
        throws BGException;

    /**
     * Read by personal tariff id alone, while update, delete and list also take the contract id.
     * Update and delete return an int.
     */
    PersonalTariff personalTariffGet( @WebParam( name = "id" ) int id )
        throws BGException;

    int personalTariffUpdate( @WebParam( name = "contractId" ) int contractId, @WebParam( name = "personalTariff" ) PersonalTariff personalTariff )
        throws BGException;

    int personalTariffDelete( @WebParam( name = "contractId" ) int contractId, @WebParam( name = "personalTariffId" ) int personalTariffId )
        throws BGException;

    List<PersonalTariff> personalTariffList( @WebParam( name = "contractId" ) int contractId )
        throws BGException;

    /**
     * Модули договора, к которым можно подобрать тариф.
     */
    List<IdTitle> contractTariffModuleList( @WebParam( name = "contractId" ) int contractId )
        throws BGException;
}
