/*
 * Web service for reading and changing contracts, their parameters, patterns and sub-contracts,
 * and for customer search, using the connection and user id from AbstractService. One ContractDao
 * is created lazily per service instance and closed on destroy. Reading a parameter checks the
 * user's read right. Every parameter write, including list, multi-list and address values, goes
 * through contractParameterUpdate, which checks rights, asks event handlers, validates, writes and
 * then rebuilds the contract comment.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.service;

import seltevo.billing.server.contract.bean.CommentPatternManager;
import seltevo.billing.server.contract.bean.ContractParameterManager;

import jakarta.annotation.PreDestroy;
import jakarta.jws.WebService;
import jakarta.xml.ws.Holder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.container.security.server.PermissionOfRoles;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractFilters;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPattern;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.Customer;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterHistoryData;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.customer.CustomerDao;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParameterHistoryEntry;
import ru.seltevo.bgbilling.kernel.contract.pattern.server.bean.ContractPatternManager;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.ContractParamBeforeChangeEvent;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.directories.address.server.bean.AddressUtils;
import ru.seltevo.oss.kernel.directories.address.server.bean.HouseDao;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrList;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrMultiList;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;

/**
 * Договоры и значения их параметров. Запись параметра: право пользователя на запись, проверка обработчиками события
 * ContractParamBeforeChangeEvent (их ошибка - отказ), запись (с историей, если она ведётся), комментарий договора по шаблону.
 */
@WebService( endpointInterface = "ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService" )
public class ContractServiceImpl
    extends AbstractService
    implements ContractService
{
    /**
     * Stays null until getContractDao first creates it with the current connection and userId;
     * destroy relies on this.
     */
    private ContractDao contractDao;

    private ContractDao getContractDao()
    {
        if( contractDao == null )
        {
            contractDao = new ContractDao( getConnection(), userId );
        }
        return contractDao;
    }

    @PreDestroy
    public void destroy()
    {
        if( contractDao != null )
        {
            // Only a DAO that was actually created is closed.
            contractDao.close();
        }
    }

    @Override
    public Contract contractGet( int contractId )
        throws BGException
    {
        return getContractDao().get( contractId );
    }

    @Override
    @SuppressWarnings( "unchecked" )
    public <T extends EntityAttr> T contractParameterGet( int contractId, int parameterId )
        throws BGException
    {
        // The read right is checked for this parameter and user before anything is loaded; a
        // refusal names the parameter.
        if( !PermissionOfRoles.checkReadContractParameter( parameterId, userId ) )
        {
            throw new BGMessageException( "Нет права на чтение параметра #" + parameterId );
        }
        // The cast is unchecked; if the caller's T does not match the stored kind of value, the
        // ClassCastException surfaces at the caller's assignment.
        return (T)getContractDao().getContractParameter( contractId, parameterId );
    }

    @Override
    public void contractParameterUpdate( int contractId, EntityAttr parameter )
        throws BGException
    {
        // абонент (-1, личный кабинет) меняет параметры по признакам параметра, не по ролям операторов
        if( userId != -1 && !PermissionOfRoles.checkWriteContractParameter( parameter.getEntitySpecAttrId(), userId ) )
        {
            throw new BGMessageException( "Нет права на изменение параметра #" + parameter.getEntitySpecAttrId() );
        }
        // The contract id is set on the parameter before the event, so handlers and the DAO both
        // see the target contract.
        parameter.setEntityId( contractId );
        ContractParamBeforeChangeEvent event = EventProcessor.getInstance()
            .request( new ContractParamBeforeChangeEvent( userId, contractId, parameter.getEntitySpecAttrId(), parameter ) );
        // Any non-blank error from the handlers stops the call before validation or storage, and
        // the text goes back to the user as it is.
        if( Utils.notBlankString( event.getError() ) )
        {
            throw new BGMessageException( event.getError() );
        }
        // Validation comes before the write, and the comment is rebuilt only after the new value
        // is stored, so it reflects that value.
        getContractDao().checkContractParameter( parameter );
        getContractDao().updateContractParameter( contractId, parameter );
        new CommentPatternManager( getConnection() ).updateContractComment( contractId );
    }

    @Override
    public void contractParameterListUpdate( int contractId, EntityAttrList parameter )
        throws BGException
    {
        // List values follow exactly the same checks and write path as any other parameter.
        contractParameterUpdate( contractId, parameter );
    }

    @Override
    public void contractParameterMultiListUpdate( int contractId, EntityAttrMultiList parameter )
        throws BGException
    {
        contractParameterUpdate( contractId, parameter );
    }

    /**
     * Без строки адреса она собирается по дому справочника.
     */
    @Override
    public void contractParameterAddressUpdate( int contractId, EntityAttrAddress parameter )
        throws BGException
    {
        // With a house and a blank title, the title is built from the house. A house id below 0
        // clears the title, and a house id of 0 or a given title leaves it as sent.
        if( parameter.getHouseId() > 0 && Utils.isBlankString( parameter.getTitle() ) )
        {
            parameter.setTitle( new AddressUtils( context ).getAddress( setup, new HouseDao( getConnection() ).get( parameter.getHouseId() ), parameter ) );
        }
        else if( parameter.getHouseId() < 0 )
        {
            parameter.setTitle( null );
        }
        contractParameterUpdate( contractId, parameter );
    }

    @Override
    public List<ContractParameterHistoryData> contractParameterHistoryList( int contractId, int parameterId, int parameterType )
        throws BGException
    {
        List<ContractParameterHistoryData> result = new ArrayList<>();
        // The manager is closed by try-with-resources once the history has been copied.
        try( ContractParameterManager manager = new ContractParameterManager( getConnection() ) )
        {
            // Each history entry becomes one item with its date, value and user, in the order the
            // manager returns them.
            for( ParameterHistoryEntry entry : manager.getParameterHistory( contractId, parameterId ) )
            {
                ContractParameterHistoryData data = new ContractParameterHistoryData();
                data.setWhen( entry.getDate() );
                data.setValue( entry.getValue() );
                data.setWho( entry.getUser() );
                result.add( data );
            }
        }
        return result;
    }

    @Override
    public ContractPattern contractPatternGet( int id )
        throws BGException
    {
        return new ContractPatternManager( getConnection() ).getPattern( id );
    }

    @Override
    public void contractPatternDelete( int id )
        throws BGException
    {
        new ContractPatternManager( getConnection() ).deletePattern( id );
    }

    @Override
    public List<Contract> contractSubList( int contractId, int subMode, boolean withSuperCid )
        throws BGException
    {
        List<Contract> result = new ArrayList<>();
        // With withSuperCid, the contract itself comes first if it exists, then its sub-contracts
        // for subMode; contract 10 with sub-contracts 11 and 12 gives [10, 11, 12].
        if( withSuperCid )
        {
            Contract contract = getContractDao().get( contractId );
            if( contract != null )
            {
                result.add( contract );
            }
        }
        result.addAll( getContractDao().getSubContracts( contractId, subMode ) );
        return result;
    }

    @Override
    public SearchResult<Customer> searchCustomerList( Customer.CustomerType customerType, List<KeyValue> filters, Page page, String[] sort )
        throws BGException
    {
        // The result starts with no items and the given page, and searchCustomer fills it in
        // before it is returned.
        SearchResult<Customer> result = new SearchResult<>( null, page );
        new CustomerDao( getConnection() ).searchCustomer( result, customerType, filters );
        return result;
    }

    @Override
    public List<Contract> contractList0( long groupMask, String title, String comment, int fc, Set<Integer> labelIds, List<FilterEntityAttr> entityFilter,
                                         boolean subContracts, boolean closed, boolean hidden, Holder<Page> page, boolean inAllLabels )
        throws BGException
    {
        // The builder takes only the simple filter arguments; attribute filters, labels and the
        // page go to ContractDao.list separately.
        ContractFilters filters = ContractFilters.builder().setGroupMask( groupMask ).setTitle( title ).setComment( comment ).setFc( fc ).setSubContracts( subContracts )
            .setClosed( closed ).setHidden( hidden ).build();
        // A null holder passes a null page; otherwise the DAO gets the same Page object the holder
        // holds, so changes made to it are seen through the holder.
        return getContractDao().list( filters, entityFilter, page != null ? page.value : null, labelIds, inAllLabels );
    }
}
