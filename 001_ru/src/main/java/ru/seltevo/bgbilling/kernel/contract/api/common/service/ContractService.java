package ru.seltevo.bgbilling.kernel.contract.api.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.ws.Holder;

import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPattern;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.Customer;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterHistoryData;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrList;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrMultiList;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;

/**
 * Веб-сервис договоров: договор, значения его параметров и их история, субдоговоры, шаблоны договоров, поиск клиентов.
 */
@WebService
public interface ContractService
{
    Contract contractGet( @WebParam( name = "contractId" ) int contractId )
        throws BGException;

    /**
     * Значение параметра договора (null - не задано).
     */
    <T extends EntityAttr> T contractParameterGet( @WebParam( name = "contractId" ) int contractId, @WebParam( name = "parameterId" ) int parameterId )
        throws BGException;

    /**
     * Записать значение параметра договора (пустое значение удаляет его).
     */
    void contractParameterUpdate( @WebParam( name = "contractId" ) int contractId, @WebParam( name = "parameter" ) EntityAttr parameter )
        throws BGException;

    void contractParameterListUpdate( @WebParam( name = "contractId" ) int contractId, @WebParam( name = "parameter" ) EntityAttrList parameter )
        throws BGException;

    void contractParameterMultiListUpdate( @WebParam( name = "contractId" ) int contractId, @WebParam( name = "parameter" ) EntityAttrMultiList parameter )
        throws BGException;

    /**
     * Адрес с домом справочника; дом -1 удаляет значение.
     */
    void contractParameterAddressUpdate( @WebParam( name = "contractId" ) int contractId, @WebParam( name = "parameter" ) EntityAttrAddress parameter )
        throws BGException;

    List<ContractParameterHistoryData> contractParameterHistoryList( @WebParam( name = "contractId" ) int contractId, @WebParam( name = "parameterId" ) int parameterId,
                                                                     @WebParam( name = "parameterType" ) int parameterType )
        throws BGException;

    ContractPattern contractPatternGet( @WebParam( name = "id" ) int id )
        throws BGException;

    void contractPatternDelete( @WebParam( name = "id" ) int id )
        throws BGException;

    /**
     * Субдоговоры договора в режиме subMode (-1 - в любом); с withSuperCid первым в списке - сам договор.
     */
    List<Contract> contractSubList( @WebParam( name = "contractId" ) int contractId, @WebParam( name = "subMode" ) int subMode, @WebParam( name = "withSuperCid" ) boolean withSuperCid )
        throws BGException;

    /**
     * Клиенты типа customerType, у которых текущее значение каждого поля фильтра (ключ) содержит его значение.
     */
    SearchResult<Customer> searchCustomerList( @WebParam( name = "customerType" ) Customer.CustomerType customerType, @WebParam( name = "filters" ) List<KeyValue> filters,
                                               @WebParam( name = "page" ) Page page, @WebParam( name = "sort" ) String[] sort )
        throws BGException;

    /**
     * Договоры по условиям: маска групп, номер и комментарий (подстрока или регулярное выражение; null - любые), лицо (-1 - любое),
     * метки (все - inAllLabels, или любая), с субдоговорами, закрытыми, скрытыми; страница (размер -1 - все) возвращается с числом записей.
     */
    List<Contract> contractList0( @WebParam( name = "groupMask" ) long groupMask, @WebParam( name = "title" ) String title, @WebParam( name = "comment" ) String comment,
                                  @WebParam( name = "fc" ) int fc, @WebParam( name = "labelIds" ) Set<Integer> labelIds, @WebParam( name = "entityFilter" ) List<FilterEntityAttr> entityFilter,
                                  @WebParam( name = "subContracts" ) boolean subContracts, @WebParam( name = "closed" ) boolean closed, @WebParam( name = "hidden" ) boolean hidden,
                                  @WebParam( name = "page", mode = WebParam.Mode.INOUT ) Holder<Page> page, @WebParam( name = "inAllLabels" ) boolean inAllLabels )
        throws BGException;
}
