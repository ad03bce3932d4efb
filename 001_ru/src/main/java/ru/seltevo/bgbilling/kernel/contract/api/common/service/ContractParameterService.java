/*
 * Declares a JAX-WS web service interface through jakarta.jws, whose operations manage contract
 * parameter groups, parameter attributes, list and multi-list values, and customers linked to
 * contracts. Each parameter carries a @WebParam name that fixes its name in the service messages,
 * so renaming the Java parameter is harmless, but changing the annotation name changes what
 * clients must send. Many customer operations return JSON text instead of typed beans, and several
 * declare BGMessageException besides BGException. The interface holds no state of its own.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.Customer;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerContactType;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerPropertyParam;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroup;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroupAttr;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterListItem;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterMultiListItem;

/**
 * Веб-сервис параметров договоров: группы, параметры, значения списков; клиенты договоров (данные - JSON), форматы телефонов.
 */
@WebService
public interface ContractParameterService
{
    ContractParameterGroup contractParameterGroupGet( @WebParam( name = "id" ) int id )
        throws BGException;

    List<ContractParameterGroup> contractParameterGroupList()
        throws BGException;

    /**
     * Returns the groups as JSON text, while contractParameterGroupList returns them as beans.
     */
    String contractParameterGroupJson()
        throws BGException;

    int contractParameterGroupUpdate( @WebParam( name = "group" ) ContractParameterGroup group )
        throws BGException;

    void contractParameterGroupDelete( @WebParam( name = "id" ) int id )
        throws BGException;

    /**
     * parameterTypeId selects whose value list is meant; list and multi-list values have separate
     * operations and separate bean types, so a value from one cannot be passed to the other.
     */
    List<ContractParameterListItem> contractParameterListItemList( @WebParam( name = "parameterTypeId" ) int parameterTypeId )
        throws BGException;

    List<ContractParameterMultiListItem> contractParameterMultiListItemList( @WebParam( name = "parameterTypeId" ) int parameterTypeId )
        throws BGException;

    /**
     * The parameterTypeId travels as its own argument beside the item, because the item beans
     * carry only a code and a title.
     */
    int contractParameterListItemUpdate( @WebParam( name = "parameterTypeId" ) int parameterTypeId, @WebParam( name = "item" ) ContractParameterListItem item )
        throws BGException;

    int contractParameterMultiListItemUpdate( @WebParam( name = "parameterTypeId" ) int parameterTypeId, @WebParam( name = "item" ) ContractParameterMultiListItem item )
        throws BGException;

    void contractParameterListItemDelete( @WebParam( name = "parameterTypeId" ) int parameterTypeId, @WebParam( name = "id" ) int id )
        throws BGException;

    void contractParameterMultiListItemDelete( @WebParam( name = "parameterTypeId" ) int parameterTypeId, @WebParam( name = "id" ) int id )
        throws BGException;

    ContractParameterGroupAttr contractParameterGroupAttrGet( @WebParam( name = "id" ) int id )
        throws BGException;

    List<ContractParameterGroupAttr> contractParameterGroupAttrList()
        throws BGException;

    int contractParameterGroupAttrUpdate( @WebParam( name = "attr" ) ContractParameterGroupAttr attr )
        throws BGException;

    void contractParameterGroupAttrDelete( @WebParam( name = "id" ) int id )
        throws BGException;

    /**
     * Takes the whole set of parameter codes for one group at once; as a Set it cannot carry
     * duplicate codes.
     */
    void contractParameterGroupUpdateLink( @WebParam( name = "contractParameterGroupId" ) int contractParameterGroupId, @WebParam( name = "parameterIds" ) Set<Integer> parameterIds )
        throws BGException;

    /**
     * Takes attributes as an ordered List, so the element order is what carries the new order.
     */
    void contractParameterGroupAttrOrderSet( @WebParam( name = "list" ) List<ContractParameterGroupAttr> list )
        throws BGException;

    /**
     * Клиент договора: {"personType": "f"|"u", "domainId", "customerId", "customer": {...}}.
     */
    String customerParameterGet( @WebParam( name = "contractId" ) int contractId )
        throws BGException;

    /**
     * Поле клиента по ключу-пути; пустой текст удаляет поле. Возвращает данные клиента (JSON) или null, если значение то же.
     */
    String customerParameterUpdate( @WebParam( name = "customerId" ) int customerId, @WebParam( name = "fieldKey" ) String fieldKey, @WebParam( name = "text" ) String text )
        throws BGException;

    /**
     * Контакты клиента вида contactType - JSON-массив [{"value": ..., "comment": ...}]; пустой текст удаляет их.
     */
    String customerContactUpdate( @WebParam( name = "customerId" ) int customerId, @WebParam( name = "contactType" ) CustomerContactType contactType, @WebParam( name = "text" ) String text )
        throws BGException, BGMessageException;

    /**
     * Takes only the contract code and returns an int.
     */
    int customerNewSet( @WebParam( name = "contractId" ) int contractId )
        throws BGException;

    void customerDelete( @WebParam( name = "customerId" ) int customerId )
        throws BGException, BGMessageException;

    /**
     * customerType picks fiz or jur through Customer.CustomerType; the matches come back as JSON
     * text, not as Customer beans.
     */
    String customerSearch( @WebParam( name = "customerType" ) Customer.CustomerType customerType, @WebParam( name = "text" ) String text )
        throws BGException;

    void customerLinkSet( @WebParam( name = "contractId" ) int contractId, @WebParam( name = "customerId" ) int customerId )
        throws BGException;

    /**
     * onTime is a LocalDateTime, which carries no zone or offset; the result is JSON text.
     */
    String customerContracts( @WebParam( name = "customerId" ) int customerId, @WebParam( name = "onTime" ) LocalDateTime onTime )
        throws BGException;

    /**
     * Returns a boolean, and unlinkTime is a LocalDateTime with no zone.
     */
    boolean customerUnlinkContract( @WebParam( name = "contractId" ) int contractId, @WebParam( name = "unlinkTime" ) LocalDateTime unlinkTime )
        throws BGException;

    /**
     * Takes a field key in the same path form as customerParameterUpdate and returns the history
     * as JSON text.
     */
    String customerParameterHistory( @WebParam( name = "customerId" ) int customerId, @WebParam( name = "fieldKey" ) String fieldKey, @WebParam( name = "lastRecordCount" ) int lastRecordCount )
        throws BGException;

    /**
     * Needs both a customer code and a contract code and returns plain strings rather than JSON.
     */
    List<String> customerEmails( @WebParam( name = "customerId" ) int customerId, @WebParam( name = "contractId" ) int contractId )
        throws BGException, BGMessageException;

    /**
     * Unlike most customer operations, this one returns typed CustomerPropertyParam beans rather
     * than JSON text.
     */
    List<CustomerPropertyParam> customerPropertyParams( @WebParam( name = "customerId" ) int customerId )
        throws BGException, BGMessageException;

    /**
     * Форматы телефонов из настройки phones.formats.
     */
    String paramPhoneFormats()
        throws BGException, BGMessageException;
}
