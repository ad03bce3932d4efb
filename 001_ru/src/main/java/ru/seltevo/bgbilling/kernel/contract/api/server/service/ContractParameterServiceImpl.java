/*
 * Serves as a web service endpoint for managing contract parameter groups, their list and
 * multi-list items and group attributes, plus the customer records linked to contracts. Most
 * directory operations go through context.getDirectory, keyed by bean class and a second int that
 * is 0 for groups and attributes and the parameter type id for list items. Several updates and
 * deletes publish modified events through publishAfterCommit, tagged with the calling userId.
 * Customer operations build a CustomerDao on the service connection and mostly return JSON text,
 * resolving the customer linked to a contract at the current moment when only a contract id is
 * given.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.service;

import seltevo.billing.server.contract.bean.CommentPatternManager;
import seltevo.billing.server.contract.bean.ContractManager;

import jakarta.jws.WebService;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractParameterGroupName;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.Customer;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerContactType;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerLink;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerPropertyParam;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroup;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroupAttr;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterListItem;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterMultiListItem;
import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractParameterGroupAttrModifiedEvent;
import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractParameterGroupModifiedEvent;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractParameterService;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractParameterGroupNameDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.customer.CustomerDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.parameter.ContractParameterGroupAttrDao;
import ru.seltevo.bgbilling.kernel.contract.pattern.server.bean.ContractPatternManager;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.PeriodWithTime;

@WebService( endpointInterface = "ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractParameterService" )
public class ContractParameterServiceImpl
    extends AbstractService
    implements ContractParameterService
{
    public ContractParameterServiceImpl()
    {
    }

    @Override
    public ContractParameterGroup contractParameterGroupGet( int id )
        throws BGException
    {
        // Reads one group by id from the group directory; the directory's second key is 0 here, as
        // for every group and attribute call in this class.
        return context.getDirectory( ContractParameterGroup.class, 0 ).get( id );
    }

    @Override
    public List<ContractParameterGroup> contractParameterGroupList()
        throws BGException
    {
        return context.getDirectory( ContractParameterGroup.class, 0 ).list();
    }

    /**
     * Builds a JSON array text with one object per group name, holding its id, title, counts of
     * patterns and contracts that use it, and its parameter ids.
     */
    @Override
    public String contractParameterGroupJson()
        throws BGException
    {
        JSONArray array = new JSONArray();

        Connection con = getConnection();
        // The statement, result set, manager and dao are closed by try-with-resources; the
        // connection from getConnection is not among the resources, so it stays open after this
        // method.
        try( ContractManager contractManager = new ContractManager( con );
             ContractParameterGroupNameDao contractParameterGroupNameDao = new ContractParameterGroupNameDao( con );
             Statement statement = con.createStatement();
             ResultSet rs = statement.executeQuery( "SELECT * FROM contract_parameter_group" ) )
        {
            // Both count maps are keyed by group id; groups absent from them are reported as 0
            // further down.
            Map<Integer, Integer> groupContractMap = contractManager.getContractParameterGroupCountMap();
            Map<Integer, Integer> patternMap = new ContractPatternManager( con ).getPatternParameterGroupCountMap();
            Map<Integer, List<Integer>> groupParameterIds = new HashMap();

            // Each row of contract_parameter_group pairs a group id with a parameter id, so rows
            // are gathered per group: rows (1,5), (1,7), (2,5) give {1:[5,7], 2:[5]}.
            while(rs.next())
            {
                int groupId = rs.getInt( "gid" );
                // The put below is what stores a newly created list the first time a group id is
                // seen; for later rows it rewrites the same list.
                List<Integer> list = groupParameterIds.getOrDefault( groupId, new ArrayList<>() );
                list.add( rs.getInt( "pid" ) );
                groupParameterIds.put( groupId, list );
            }

            contractParameterGroupNameDao.reset();
            // The output is driven by the group name records, not by the link rows, so a named
            // group with no parameters still appears, while link rows whose group has no name
            // record are left out.
            for( ContractParameterGroupName groupName : contractParameterGroupNameDao.list() )
            {
                JSONObject json = new JSONObject();
                json.put( "id", groupName.getId() );
                json.put( "title", groupName.getTitle() );
                json.put( "patterns", patternMap.getOrDefault( groupName.getId(), 0 ) );
                json.put( "contracts", groupContractMap.getOrDefault( groupName.getId(), 0 ) );
                // Groups with no link rows get an empty string rather than a formatted list.
                json.put( "parameterIds",
                    groupParameterIds.containsKey( groupName.getId() )
                        ? Utils.toString( groupParameterIds.get( groupName.getId() ) )
                        : "");
                array.put( json );
            }
        }
        catch( SQLException e )
        {
            // SQL failures from the query, the managers or the closing of resources all surface as
            // BGException.
            throw new BGException( e );
        }
        // The array is serialised only after the try block, so a failure never returns partial
        // JSON.
        return array.toString();
    }

    @Override
    public int contractParameterGroupUpdate( ContractParameterGroup group )
        throws BGException
    {
        context.getDirectory( ContractParameterGroup.class, 0 ).update( group );
        // The event is queued for after the transaction commits, so listeners do not see a change
        // that is later rolled back.
        context.publishAfterCommit( new ContractParameterGroupModifiedEvent( userId, null, null ) );
        return group.getId();
    }

    @Override
    public void contractParameterGroupDelete( int id )
        throws BGException
    {
        context.getDirectory( ContractParameterGroup.class, 0 ).delete( id );
    }

    @Override
    public List<ContractParameterListItem> contractParameterListItemList( int parameterTypeId )
        throws BGException
    {
        // List items are stored per parameter type, so the type id selects which directory is
        // read.
        return context.getDirectory( ContractParameterListItem.class, parameterTypeId ).list();
    }

    @Override
    public List<ContractParameterMultiListItem> contractParameterMultiListItemList( int parameterTypeId )
        throws BGException
    {
        return context.getDirectory( ContractParameterMultiListItem.class, parameterTypeId ).list();
    }

    @Override
    public int contractParameterListItemUpdate( int parameterTypeId, ContractParameterListItem item )
        throws BGException
    {
        context.getDirectory( ContractParameterListItem.class, parameterTypeId ).update( item );
        // A list item change publishes both the attribute and the group modified events, in that
        // order, after commit.
        context.publishAfterCommit( new ContractParameterGroupAttrModifiedEvent( userId, null, null ) );
        context.publishAfterCommit( new ContractParameterGroupModifiedEvent( userId, null, null ) );
        return item.getId();
    }

    @Override
    public int contractParameterMultiListItemUpdate( int parameterTypeId, ContractParameterMultiListItem item )
        throws BGException
    {
        context.getDirectory( ContractParameterMultiListItem.class, parameterTypeId ).update( item );
        context.publishAfterCommit( new ContractParameterGroupAttrModifiedEvent( userId, null, null ) );
        context.publishAfterCommit( new ContractParameterGroupModifiedEvent( userId, null, null ) );
        return item.getId();
    }

    @Override
    public void contractParameterListItemDelete( int parameterTypeId, int id )
        throws BGException
    {
        context.getDirectory( ContractParameterListItem.class, parameterTypeId ).delete( id );
        context.publishAfterCommit( new ContractParameterGroupAttrModifiedEvent( userId, null, null ) );
        // Deleting an item announces the same two events as updating one.
        context.publishAfterCommit( new ContractParameterGroupModifiedEvent( userId, null, null ) );
    }

    @Override
    public void contractParameterMultiListItemDelete( int parameterTypeId, int id )
        throws BGException
    {
        context.getDirectory( ContractParameterMultiListItem.class, parameterTypeId ).delete( id );
        context.publishAfterCommit( new ContractParameterGroupAttrModifiedEvent( userId, null, null ) );
        context.publishAfterCommit( new ContractParameterGroupModifiedEvent( userId, null, null ) );
    }

    @Override
    public ContractParameterGroupAttr contractParameterGroupAttrGet( int id )
        throws BGException
    {
        return context.getDirectory( ContractParameterGroupAttr.class, 0 ).get( id );
    }

    @Override
    public List<ContractParameterGroupAttr> contractParameterGroupAttrList()
        throws BGException
    {
        return context.getDirectory( ContractParameterGroupAttr.class, 0 ).list();
    }

    @Override
    public int contractParameterGroupAttrUpdate( ContractParameterGroupAttr attr )
        throws BGException
    {
        // Attribute changes announce only the group modified event.
        context.getDirectory( ContractParameterGroupAttr.class, 0 ).update( attr );
        context.publishAfterCommit( new ContractParameterGroupModifiedEvent( userId, null, null ) );
        return attr.getId();
    }

    @Override
    public void contractParameterGroupAttrDelete( int id )
        throws BGException
    {
        context.getDirectory( ContractParameterGroupAttr.class, 0 ).delete( id );
    }

    @Override
    public void contractParameterGroupUpdateLink( int contractParameterGroupId, Set<Integer> parameterIds )
        throws BGException
    {
        // The dao is closed when the try block ends; the event below is queued only if updateLink
        // returned without throwing.
        try( ContractParameterGroupAttrDao dao = new ContractParameterGroupAttrDao( getConnection() ) )
        {
            dao.updateLink( contractParameterGroupId, parameterIds );
        }
        context.publishAfterCommit( new ContractParameterGroupModifiedEvent( userId, null, null ) );
    }

    @Override
    public void contractParameterGroupAttrOrderSet( List<ContractParameterGroupAttr> list )
        throws BGException
    {
        try( ContractParameterGroupAttrDao contractParameterGroupAttrDao =
             new ContractParameterGroupAttrDao( getConnection() ) )
        {
            // The new order positions come from the given list; the attribute modified event is
            // queued only after the update succeeds.
            contractParameterGroupAttrDao.updateOrderPosition( list );
            context.publishAfterCommit( new ContractParameterGroupAttrModifiedEvent( userId, null, null ) );
        }
    }

    @Override
    public String customerParameterGet( int contractId )
        throws BGException
    {
        // Returns "{}" when the contract does not exist; otherwise it holds personType and
        // domainId, plus customerId and customer when a customer is linked now.
        JSONObject customer = new JSONObject();

        try( final ContractDao contractDao = new ContractDao( getConnection(), contractId ) )
        {
            final Contract contract = contractDao.get( contractId );
            if( contract != null )
            {
                // A person type of 0 is written as "f" and any other value as "u".
                customer.put( "personType", contract.getPersonType() == 0 ? "f" : "u" );
                customer.put( "domainId", contract.getDomainId() );

                final CustomerDao customerDao = new CustomerDao( getConnection() );
                // The link is resolved at the current time, so a link that has already ended or
                // not yet started does not count.
                Optional<CustomerLink> customerLink = customerDao.getCustomerLink( contractId, LocalDateTime.now() );
                if( customerLink.isPresent() )
                {
                    int customerId = customerLink.get().getCustomerId();
                    customer.put( "customerId", customerId );
                    // optJSONObject yields null when the data has no "customer" object, and
                    // putting null into an org.json object removes the key instead of storing it.
                    customer.put( "customer", customerDao.getCustomerDataJson( customerId ).optJSONObject( "customer" ) );
                }
            }
        }

        return customer.toString();
    }

    @Override
    public String customerParameterUpdate( int customerId, String fieldValue, String text )
        throws BGException
    {
        Connection con = getConnection();
        CustomerDao customerDao = new CustomerDao( con );

        // The field is written first; the returned value is handed back to the caller only after
        // the comment refresh below.
        String value = customerDao.updateCustomerFieldValue( customerId, fieldValue, text, userId );

        // Every contract linked to the customer now has its comment recomputed through
        // CommentPatternManager, once per contract id.
        JSONArray contracts = customerDao.getCustomerContracts( customerId, LocalDateTime.now() );
        if( !contracts.isEmpty() )
        {
            CommentPatternManager commentPatternManager = new CommentPatternManager( con );
            for( int i = 0; i < contracts.length(); i++ )
            {
                JSONObject contract = contracts.optJSONObject( i );
                try
                {
                    // Each element is expected to be an object with an integer "id"; getInt throws
                    // if it is missing.
                    commentPatternManager.updateContractComment( contract.getInt( "id" ) );
                }
                catch( Exception ex )
                {
                    // Any failure is wrapped and stops the loop, so contracts after the failing
                    // one keep their old comment.
                    throw new BGException( ex );
                }
            }
        }

        return value;
    }

    /**
     * Delegates the write and its returned value to CustomerDao.
     */
    @Override
    public String customerContactUpdate( int customerId, CustomerContactType contactType, String text )
        throws BGException, BGMessageException
    {
        CustomerDao customerDao = new CustomerDao( getConnection() );
        return customerDao.updateCustomerContact( customerId, contactType, text, userId );
    }

    @Override
    public int customerNewSet( int contractId )
        throws BGException
    {
        // Returns the customer already linked to the contract now; only when there is none does it
        // create a new customer and link it.
        CustomerDao customerDao = new CustomerDao( getConnection() );

        Optional<CustomerLink> customerLink = customerDao.getCustomerLink( contractId, LocalDateTime.now() );
        if( customerLink.isPresent() )
        {
            return customerLink.get().getCustomerId();
        }

        try( final ContractDao contractDao = new ContractDao( getConnection(), userId ) )
        {
            Contract contract = contractDao.get( contractId );
            if( contract == null )
            {
                // An unknown contract yields 0 and nothing is created.
                return 0;
            }

            CustomerLink newCustomerLink = new CustomerLink();
            newCustomerLink.setContractId( contractId );
            // The new customer's type follows the contract: person type 0 creates a FIZ_CUSTOMER,
            // any other value a JUR_CUSTOMER.
            newCustomerLink.setCustomerId( customerDao.getNewCustomerId(
                contract.getPersonType() == 0
                    ? Customer.CustomerType.FIZ_CUSTOMER
                    : Customer.CustomerType.JUR_CUSTOMER ) );
            // The link starts now and has no end (null).
            newCustomerLink.setPeriod( new PeriodWithTime( LocalDateTime.now(), null ) );
            customerDao.addCustomerLink( newCustomerLink );
            return newCustomerLink.getCustomerId();
        }
    }

    @Override
    public void customerDelete( int customerId )
        throws BGException, BGMessageException
    {
        final CustomerDao customerDao = new CustomerDao( getConnection() );
        final Customer customer = customerDao.getCustomer( customerId );
        // A customer that still has linked contracts is refused with a BGMessageException and
        // nothing is deleted.
        if( customer.getContractCount() > 0 )
        {
            throw new BGMessageException( "К клиенту привязанны договора" );
        }

        customerDao.deleteCustomer( customerId );
    }

    @Override
    public String customerSearch( Customer.CustomerType customerType, String text )
        throws BGException
    {
        // Null or whitespace-only text returns an empty JSON array without touching the database.
        if( text == null || text.isBlank() )
        {
            return "[]";
        }

        JSONArray array = new JSONArray();

        CustomerDao customerDao = new CustomerDao( getConnection() );
        // Trimming comes first, so surrounding spaces do not stop the digit patterns below from
        // matching.
        text = text.trim();
        // A JUR_CUSTOMER query of exactly ten digits is looked up by the CustomerJur INN key.
        if( customerType == Customer.CustomerType.JUR_CUSTOMER
            && text.matches( "^([0-9]{10}|[0-9]{10})$" ) )
        {
            array = customerDao.searchByKey(
                Customer.CustomerType.JUR_CUSTOMER,
                Customer.CustomerJur.INN.key(),
                text );
        }
        else if( customerType == Customer.CustomerType.FIZ_CUSTOMER
            && text.matches( "^[0-9]{12}$" ) )
        {
            array = customerDao.searchByKey(
                Customer.CustomerType.FIZ_CUSTOMER,
                Customer.CustomerFiz.INN.key(),
                text );
        }
        else if( customerType == Customer.CustomerType.FIZ_CUSTOMER
            && text.matches( "^[0-9]{6}$" ) )
        {
            array = customerDao.searchByKey(
                Customer.CustomerType.FIZ_CUSTOMER,
                Customer.CustomerFizDocument.PASSPORT_RF_NUMBER.key(),
                text );
        }
        else if( customerType == Customer.CustomerType.FIZ_CUSTOMER
            && text.matches( "^[0-9]{4}\\s*[0-9]{6}$" ) )
        {
            String serial = text.substring( 0, 4 );
            String number = text.substring( text.length() - 6 );

            // The search uses only the number; the serial is applied afterwards as a filter.
            array = customerDao.searchByKey(
                Customer.CustomerType.FIZ_CUSTOMER,
                Customer.CustomerFizDocument.PASSPORT_RF_NUMBER.key(),
                number );
            if( array.length() > 0 )
            {
                JSONArray array2 = new JSONArray();
                array.forEach( element -> {
                    JSONObject json = (JSONObject) element;
                    String passport = json.optString( "passport", "" );
                    // Only results whose "passport" text is longer than six characters and begins
                    // with the serial are kept; records without that field default to "" and are
                    // dropped.
                    if( passport.length() > 6
                        && passport.startsWith( serial ) )
                    {
                        array2.put( json );
                    }
                } );
                array = array2;
            }
        }

        // Any type and text combination that matches no branch returns "[]".
        return array.toString();
    }

    @Override
    public void customerLinkSet( int contractId, int сustomerId )
        throws BGException
    {
        CustomerDao customerDao = new CustomerDao( getConnection() );
        // The link is recorded as of the current time.
        customerDao.setCustomerLink( contractId, сustomerId, LocalDateTime.now() );
    }

    @Override
    public String customerContracts( int customerId, LocalDateTime onTime )
        throws BGException
    {
        CustomerDao customerDao = new CustomerDao( getConnection() );
        // The contracts are taken as of the given time, not the current one.
        return customerDao.getCustomerContracts( customerId, onTime ).toString();
    }

    @Override
    public boolean customerUnlinkContract( int contractId, LocalDateTime unlinkTime )
        throws BGException
    {
        CustomerDao customerDao = new CustomerDao( getConnection() );
        // Returns whatever CustomerDao reports for ending the contract's link at the given time.
        return customerDao.setCustomerUnlinkContract( contractId, unlinkTime );
    }

    @Override
    public String customerParameterHistory( int customerId, String fieldKey, int lastRecordCount )
        throws BGException
    {
        CustomerDao customerDao = new CustomerDao( getConnection() );
        // lastRecordCount is passed straight to the dao, which decides how many history records
        // are returned for the field.
        return customerDao.getCustomerParameterHistory( customerId, fieldKey, lastRecordCount );
    }

    @Override
    public List<String> customerEmails( int customerId, int contractId )
        throws BGException, BGMessageException
    {
        List<String> list = new ArrayList<>();

        CustomerDao customerDao = new CustomerDao( getConnection() );
        // A customer id below 1 means the caller gave only a contract, so the customer linked to
        // it now is used; with no link the empty list is returned.
        if( customerId < 1 )
        {
            Optional<CustomerLink> optional = customerDao.getCustomerLink( contractId, LocalDateTime.now() );
            if( optional.isPresent() )
            {
                customerId = optional.get().getCustomerId();
            }
            else
            {
                return list;
            }
        }
        JSONObject jsonObject = customerDao.getCustomerDataJson( customerId );
        // The contact object is read with a JSON pointer into the customer data; when it is absent
        // no addresses are collected.
        JSONObject contact = (JSONObject) jsonObject.query( "/customer/contact" );
        if( contact != null )
        {
            if( contact.has( "email" ) )
            {
                // Each entry of the "email" array is an object whose "value" string is collected;
                // an entry without it adds "".
                contact.optJSONArray( "email" ).forEach( ( element ) -> {
                    list.add( ( (JSONObject) element ).optString( "value" ) );
                } );
            }
        }

        return list;
    }

    @Override
    public List<CustomerPropertyParam> customerPropertyParams( int customerId )
        throws BGException, BGMessageException
    {
        // The property keys and their type and title come from configuration, not from the
        // customer data, so only configured keys are returned and in their configured order.
        Setup setup = Setup.getSetup();

        CustomerDao customerDao = new CustomerDao( getConnection() );
        JSONObject jsonObject = customerDao.getCustomerDataJson( customerId );
        JSONObject properties = (JSONObject) jsonObject.optQuery( "/customer/properties" );
        // Missing properties are treated as an empty object, so every configured key is still
        // returned with an empty value.
        if( properties == null )
        {
            properties = new JSONObject();
        }

        List<CustomerPropertyParam> params = new ArrayList<>();
        for( String key : Utils.toList( setup.get( "customer.properties.keys" ) ) )
        {
            CustomerPropertyParam param = new CustomerPropertyParam();
            param.setKey( key );
            // For a key "x" the type is read from "customer.properties.x.type", defaulting to
            // "string", and the title from "customer.properties.x.title", defaulting to "x".
            param.setType( setup.get( "customer.properties." + key + ".type", "string" ) );
            param.setTitle( setup.get( "customer.properties." + key + ".title", key ) );
            param.setValue( properties.optString( key, "" ) );
            params.add( param );
        }

        return params;
    }

    @Override
    public String paramPhoneFormats()
        throws BGException, BGMessageException
    {
        Setup setup = Setup.getSetup();
        // Returns the raw "phones.formats" configuration value unparsed.
        return setup.get( "phones.formats" );
    }
}
