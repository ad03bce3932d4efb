/*
 * Renders a contract as XML for the contract card and builds comma-separated contract id lists for
 * SQL. addContractXML loads the contract through ContractDao and writes into a StAX writer owned
 * by the caller. The order is fixed: attributes, parameters, customer, modules, sub, super.
 * writeContractAttributes supplies the same attribute set for the main, sub and super contracts.
 * getCidsStringForQuery is static and does not use the instance connection.
 */
package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerLink;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.customer.CustomerDao;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPref;
import ru.seltevo.bgbilling.kernel.contract.param.server.bean.ContractParameters;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

/**
 * XML договора для карточки договора.
 */
public class ContractUtils
{
    /**
     * Код составной части договора "заказчик".
     */
    private static final int CONSIST_CUSTOMER = 10;

    private final Connection con;

    public ContractUtils( Connection con )
    {
        this.con = con;
    }

    /**
     * Пишет элемент contract (атрибуты договора); withParams - с parameters/parameter (id, title, value) - читаемыми параметрами его группы,
     * addSub/addSuper - с sub/contract и super/contract, заказчик (часть 10 в xmlContractConsist) - customer/field (key, value),
     * модули договора из xmlModulesConsist - modules/module (id, title). Несуществующий договор не пишется.
     */
    public void addContractXML( int cid, XMLStreamWriter writer, boolean withParams, boolean addSub, boolean addSuper, Set<Integer> xmlContractConsist,
                                Set<Integer> xmlModulesConsist, Set<Integer> xmlPluginConsist )
        throws XMLStreamException, BGException
    {
        // ContractDao is opened for the whole method and closed on exit, including the early
        // return. It is reused for the sub and super lookups.
        try( ContractDao contractDao = new ContractDao( con, 0 ) )
        {
            Contract contract = contractDao.get( cid );
            if( contract == null )
            {
                // Returning before writeStartElement leaves the writer untouched, so the caller's
                // document simply gets no contract element.
                return;
            }
            writer.writeStartElement( "contract" );
            writeContractAttributes( writer, contract );

            if( withParams )
            {
                // Parameter prefs come from the contract's parameter group. Values for all of them
                // are fetched in one call, keyed by parameter id.
                List<ContractParameterPref> prefs = ContractParameters.getContractParameterPrefList(
                    ContractParameters.getContractParameterIdsInGroup( contract.getParamGroupId(), con ), con );
                Map<Integer, String> values = ContractParameters.getContractParameterValue( prefs, cid, con );
                writer.writeStartElement( "parameters" );
                for( ContractParameterPref pref : prefs )
                {
                    writer.writeStartElement( "parameter" );
                    writer.writeAttribute( "id", String.valueOf( pref.getId() ) );
                    writer.writeAttribute( "title", Utils.maskNull( pref.getTitle() ) );
                    // A parameter with no stored value still gets a parameter element; maskNull is
                    // applied to the missing map entry.
                    writer.writeAttribute( "value", Utils.maskNull( values.get( pref.getId() ) ) );
                    writer.writeEndElement();
                }
                writer.writeEndElement();
            }

            // The customer block depends only on xmlContractConsist, not on withParams.
            if( xmlContractConsist.contains( CONSIST_CUSTOMER ) )
            {
                CustomerDao customerDao = new CustomerDao( con );
                // The customer link valid at this moment is used. Without a link, no customer
                // element is written.
                Optional<CustomerLink> link = customerDao.getCustomerLink( cid, LocalDateTime.now() );
                if( link.isPresent() )
                {
                    JSONObject data = customerDao.getCustomerDataJson( link.get().getCustomerId() );
                    writer.writeStartElement( "customer" );
                    writer.writeAttribute( "id", String.valueOf( link.get().getCustomerId() ) );
                    for( String key : data.keySet() )
                    {
                        // Nested JSON objects are skipped, so only other top-level values become
                        // field elements, written through String.valueOf.
                        if( !(data.get( key ) instanceof JSONObject) )
                        {
                            writer.writeStartElement( "field" );
                            writer.writeAttribute( "key", key );
                            writer.writeAttribute( "value", String.valueOf( data.get( key ) ) );
                            writer.writeEndElement();
                        }
                    }
                    writer.writeEndElement();
                }
            }

            // An empty module filter omits the modules element entirely. Otherwise the element is
            // written even when no module matches.
            if( !xmlModulesConsist.isEmpty() )
            {
                writer.writeStartElement( "modules" );
                // The join drops contract_module rows whose mid has no row in module.
                try( PreparedStatement ps = con.prepareStatement( "SELECT m.id, m.title FROM contract_module AS cm JOIN module AS m ON m.id=cm.mid WHERE cm.cid=? ORDER BY m.id" ) )
                {
                    ps.setInt( 1, cid );
                    try( ResultSet rs = ps.executeQuery() )
                    {
                        while( rs.next() )
                        {
                            // Filtering by xmlModulesConsist happens row by row in Java, after the
                            // query returns all of the contract's modules.
                            if( xmlModulesConsist.contains( rs.getInt( 1 ) ) )
                            {
                                writer.writeStartElement( "module" );
                                writer.writeAttribute( "id", rs.getString( 1 ) );
                                writer.writeAttribute( "title", Utils.maskNull( rs.getString( 2 ) ) );
                                writer.writeEndElement();
                            }
                        }
                    }
                }
                catch( SQLException e )
                {
                    throw new BGException( e );
                }
                writer.writeEndElement();
            }

            if( addSub )
            {
                writer.writeStartElement( "sub" );
                // getSubContracts is called with -1. The sub element is written even when the list
                // is empty.
                for( Contract sub : contractDao.getSubContracts( cid, -1 ) )
                {
                    writer.writeStartElement( "contract" );
                    writeContractAttributes( writer, sub );
                    writer.writeEndElement();
                }
                writer.writeEndElement();
            }

            // A superCid of 0 or less is treated as having no parent. A parent id that does not
            // load writes no super element.
            if( addSuper && contract.getSuperCid() > 0 )
            {
                Contract superContract = contractDao.get( contract.getSuperCid() );
                if( superContract != null )
                {
                    writer.writeStartElement( "super" );
                    writer.writeStartElement( "contract" );
                    writeContractAttributes( writer, superContract );
                    writer.writeEndElement();
                    writer.writeEndElement();
                }
            }

            writer.writeEndElement();
        }
    }

    private static void writeContractAttributes( XMLStreamWriter writer, Contract contract )
        throws XMLStreamException
    {
        writer.writeAttribute( "id", String.valueOf( contract.getId() ) );
        writer.writeAttribute( "title", Utils.maskNull( contract.getTitle() ) );
        writer.writeAttribute( "date1", Utils.maskNull( TimeUtils.formatDate( contract.getDateFrom() ) ) );
        writer.writeAttribute( "date2", Utils.maskNull( TimeUtils.formatDate( contract.getDateTo() ) ) );
        writer.writeAttribute( "comment", Utils.maskNull( contract.getComment() ) );
        writer.writeAttribute( "fc", String.valueOf( contract.getPersonType() ) );
        writer.writeAttribute( "mode", String.valueOf( contract.getBalanceMode() ) );
        // toPlainString avoids exponent notation, so 1E+3 is written as 1000. A null limit gives
        // an empty string.
        writer.writeAttribute( "limit", contract.getBalanceLimit() != null ? contract.getBalanceLimit().toPlainString() : "" );
        writer.writeAttribute( "status", String.valueOf( contract.getStatus() ) );
    }

    /**
     * Коды договоров через запятую для запроса: договор, а при members &gt; 0 - и его зависимые
     * субдоговоры; null - договор не задан.
     */
    public static String getCidsStringForQuery( int contractId, int members, Connection con )
        throws BGException
    {
        // A contractId of 0 or less returns null before the connection is touched.
        if( contractId <= 0 )
        {
            return null;
        }
        List<Integer> ids = new ArrayList<>();
        ids.add( contractId );
        // Any positive members value behaves the same. The count is used only in this test.
        if( members > 0 )
        {
            // Only direct children with sub_mode=0 are added; their own subcontracts are not
            // followed. Example: contract 5 with child 7 (sub_mode 0) and child 8 (sub_mode 1)
            // yields ids 5 and 7.
            try( PreparedStatement ps = con.prepareStatement( "SELECT id FROM contract WHERE scid=? AND sub_mode=0" ) )
            {
                ps.setInt( 1, contractId );
                try( ResultSet rs = ps.executeQuery() )
                {
                    while( rs.next() )
                    {
                        ids.add( rs.getInt( 1 ) );
                    }
                }
            }
            catch( SQLException e )
            {
                throw new BGException( e );
            }
        }
        // The requested contract is always first, followed by its children in query order.
        return Utils.toString( ids );
    }
}
