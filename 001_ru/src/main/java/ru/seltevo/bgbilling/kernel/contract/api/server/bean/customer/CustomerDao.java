/*
 * Stores customers in a MySQL database through one JDBC connection. A customer row holds a type
 * and a JSON text in data, customer_log keeps the history of each changed field, and customer_link
 * ties contracts to customers over time periods. Field writes run an optimistic read-modify-write
 * loop on the JSON and then append a log row. The log's current rows (old=0) are what the
 * key/value searches match against. Link methods open, close, delete and query periods per
 * contract and customer, every method wraps SQL errors in BGException, and none of them commits or
 * closes the shared connection.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.Customer;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerContactType;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerLink;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.PeriodWithTime;
import ru.seltevo.common.model.SearchResult;

/**
 * Instances keep only the connection, so all state lives in the three tables; calls on one
 * instance share that connection's transaction and its temporary tables.
 */
public class CustomerDao
{
    /**
     * customer rows carry id, type and JSON data; the log and link tables refer to them through
     * customer_id.
     */
    public static final String TABLE_CUSTOMER = "customer";
    public static final String TABLE_CUSTOMER_LOG = "customer_log";
    public static final String TABLE_CUSTOMER_LINK = "customer_link";

    /**
     * Supplied by the caller and never closed or committed here; each method prepares and closes
     * its own statements on it.
     */
    private Connection con;

    /**
     * In the update loops, debug output lists the old data, the new data and the updated row count
     * for each attempt.
     */
    private static final Logger logger = LogManager.getLogger();

    public CustomerDao( Connection con )
    {
        this.con = con;
    }

    /**
     * Appends customers of one type to searchResult's list, each with the number of its links
     * whose date_to is unset or not yet passed. Each filter keeps only customers whose current log
     * row for the key contains the value, and all filters must match. With a page set, the LIMIT
     * comes from the page and the total match count is stored back into it.
     */
    public void searchCustomer( SearchResult<Customer> searchResult, Customer.CustomerType customerType, List<KeyValue> filters ) throws BGException
    {
        final Page page = searchResult.getPage();
        final List<Customer> list = searchResult.getList();
        final boolean filter = filters != null && !filters.isEmpty();
        // Example: two filters give WHERE `type`=? plus two AND id IN (...) clauses, so five
        // parameters: the type, then key and pattern for each filter. SQL_CALC_FOUND_ROWS lets the
        // total be read later without the LIMIT.
        final String query = "SELECT SQL_CALC_FOUND_ROWS * , contract_count AS c" +
                " FROM `" + TABLE_CUSTOMER + "`" +
                " LEFT JOIN customer_contract_count AS cc ON id=cc.customer_id" +
                " WHERE `type`=?" + ( filter ? getSQLFilter(filters) : "" ) +
                ( page != null ? page.sqlLimit() : "" );
        try( Statement st = con.createStatement();
             PreparedStatement ps = con.prepareStatement( query ) )
        {
            // The temporary table must exist before the SELECT runs; it is visible only to this
            // connection and counts, per customer, the links open at this moment.
            st.executeUpdate( "CREATE TEMPORARY TABLE IF NOT EXISTS customer_contract_count " +
                              "SELECT customer_id, COUNT(contract_id) AS contract_count " +
                              "FROM " + TABLE_CUSTOMER_LINK + " " +
                              "WHERE (`date_to` IS NULL OR `date_to` >= now()) " +
                              "GROUP BY customer_id" );
            int index = 1;
            ps.setString( index++, customerType.getType() );
            if( filter )
            {
                for( KeyValue keyValue : filters )
                {
                    ps.setString( index++, keyValue.getKey() );
                    // The value is wrapped in % so LIKE matches it anywhere in the stored text; %
                    // or _ inside the value still act as wildcards.
                    ps.setString( index++, "%" + keyValue.getValue() + "%" );
                }
            }
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    Customer customer = new Customer();
                    customer.setId( rs.getInt( "id" ) );
                    customer.setCustomerType( Customer.CustomerType.defineType( rs.getString( "type" ) ) );
                    customer.setData( rs.getString( "data" ) );
                    // Customers without current links have no row in the joined table, so c is SQL
                    // NULL and getInt returns 0 for it.
                    customer.setContractCount( rs.getInt( "c" ) );
                    list.add( customer );
                }
            }
            if( page != null )
            {
                // Called right after the SELECT so the count it reads belongs to this query and
                // not to a later one.
                page.setRecordCount( ServerUtils.foundRows( con ) );
            }
            // Dropped at the end so the next search on this connection builds fresh counts instead
            // of reusing this table through IF NOT EXISTS.
            st.executeUpdate( "DROP TEMPORARY TABLE IF EXISTS customer_contract_count" );
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }

    /**
     * Returns one subquery clause per filter, each with two placeholders (key, then LIKE pattern),
     * bound in the same order by searchCustomer's loop; null or empty gives an empty string.
     */
    private String getSQLFilter( List<KeyValue> filters )
    {
        return filters != null && !filters.isEmpty() ? " AND id IN ( SELECT customer_id FROM customer_log WHERE old=0 AND field_key=? AND field_value LIKE ? )"
                .repeat( filters.size() ) : "";
    }

    /**
     * Returns the link whose period contains dateTime, both ends inclusive, with a null date_to
     * counting as unbounded. The query sets no order, and when several rows match, the last row
     * read wins. No match gives an empty Optional.
     */
    public Optional<CustomerLink> getCustomerLink( int contractId, LocalDateTime dateTime ) throws BGException
    {
        CustomerLink customerLink = null;
        String sql = "SELECT * FROM customer_link WHERE contract_id=? AND ( date_from<=? AND (date_to IS NULL OR date_to>=?))";
        try( PreparedStatement ps = con.prepareStatement( sql ) )
        {
            int index = 1;
            ps.setInt( index++, contractId );
            ps.setTimestamp( index++, TimeUtils.convertLocalDateTimeToTimestamp( dateTime ) );
            // The same instant is bound twice, once for each bound of the period check.
            ps.setTimestamp( index, TimeUtils.convertLocalDateTimeToTimestamp( dateTime ) );
            ResultSet rs = ps.executeQuery();
            while( rs.next() )
            {
                customerLink = new CustomerLink();
                customerLink.setCustomerId( rs.getInt( "customer_id" ) );
                customerLink.setContractId( rs.getInt( "contract_id" ) );
                customerLink.setPeriod( new PeriodWithTime( rs.getTimestamp( "date_from" ), rs.getTimestamp( "date_to" ) ) );
            }
            rs.close();
        }catch( SQLException e )
        {
            throw new BGException( e );
        }
        return Optional.ofNullable( customerLink );
    }

    /**
     * Inserts the link as given, with no check against existing periods; a null link is ignored.
     * The period must be set, since both of its ends are read.
     */
    public void addCustomerLink( CustomerLink customerLink ) throws BGException
    {
        if( customerLink == null )
        {
            return;
        }
        try( PreparedStatement ps = con.prepareStatement( "INSERT INTO customer_link SET " +
                "customer_id=?, contract_id=?, date_from=?, date_to=?" ) )
        {
            int index = 1;
            ps.setInt( index++, customerLink.getCustomerId() );
            ps.setInt( index++, customerLink.getContractId() );
            ps.setTimestamp( index++, TimeUtils.convertLocalDateTimeToTimestamp( customerLink.getPeriod().getLocalDateTimeFrom() ) );
            ps.setTimestamp( index, TimeUtils.convertLocalDateTimeToTimestamp( customerLink.getPeriod().getLocalDateTimeTo() ) );
            ps.executeUpdate();
        }catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Creates a customer row of the type with data set to {} and returns the generated id. The {}
     * keeps later updates working, since they parse data with new JSONObject.
     */
    public int getNewCustomerId( Customer.CustomerType type ) throws BGException
    {
        try( PreparedStatement ps = con.prepareStatement( "INSERT INTO `" + TABLE_CUSTOMER + "` SET `type`=?, `data`=?",
                                                          Statement.RETURN_GENERATED_KEYS ) )
        {
            ps.setString( 1, type.getType() );
            ps.setString( 2, "{}" );
            ps.executeUpdate();
            return ServerUtils.lastInsertId( ps );
        }catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Sets one field in the customer's JSON data by a slash-separated path and logs the value.
     * "/a/b/c" and "a/b/c" both address keys a, b, c, and missing intermediate objects are
     * created. A blank value removes the key. Returns the written JSON, or null when the stored
     * value already equalled fieldValue; the log entry is written in both cases. Returns null
     * without a log entry when no row has this id.
     */
    public String updateCustomerFieldValue( int customerId, String fieldKey, String fieldValue, int userId )
            throws BGException
    {
        // Stays null unless a write happens, so the method returns null when the stored value
        // already matched.
        String data = null;
        final String querySelect = "SELECT data FROM `" + TABLE_CUSTOMER + "` WHERE `id`=?";
        // The data=? condition makes the UPDATE apply only if the row still holds the text read
        // before; 0 updated rows send the loop back to re-read.
        final String queryUpdate = "UPDATE `" + TABLE_CUSTOMER + "` SET `data`=? WHERE `id`=? AND data=?";
        try( PreparedStatement psSelect = con.prepareStatement( querySelect );
             PreparedStatement psUpdate = con.prepareStatement( queryUpdate ); )
        {
            // optimistic update: repeat while the stored data was changed concurrently
            while( true )
            {
                String oldData = null;
                psSelect.setInt( 1, customerId );
                try( ResultSet rs = psSelect.executeQuery() )
                {
                    while( rs.next() )
                    {
                        oldData = rs.getString( "data" );
                    }
                }
                // No row for the id: return at once, before any log entry is written.
                if( oldData == null )
                {
                    return null;
                }
                JSONObject customerFromDB = new JSONObject( oldData );
                JSONObject parentOfCustomer = customerFromDB;

                // Example: "/customer/contact/email" splits into customer, contact, email; the
                // loop walks customer and contact, creating them when missing, and key becomes
                // email. A key without slashes is written at the top level.
                String[] fields = ( fieldKey.startsWith( "/" ) ? fieldKey.substring( 1 ) : fieldKey ).split( "/" );
                for( int index = 0; index < fields.length - 1; index++ )
                {
                    // optJSONObject returns null both for a missing key and for a value that is
                    // not an object, so such a value is replaced by a new empty object.
                    JSONObject innerParent = parentOfCustomer.optJSONObject( fields[index] );
                    if( innerParent == null )
                    {
                        innerParent = new JSONObject();
                        parentOfCustomer.put( fields[index], innerParent );
                    }
                    parentOfCustomer = innerParent;
                }
                String key = fields[fields.length - 1];
                // getString requires the present value to be a string; org.json throws
                // JSONException for other value types.
                String oldText = parentOfCustomer.has( key ) ? parentOfCustomer.getString( key ) : null;
                if( oldText == null || !oldText.equals( fieldValue ) )
                {
                    // A blank value for a phone or email key removes the last path segment from
                    // customer/contact, whatever prefix the path had; for example, "email" with a
                    // blank value removes customer.contact.email.
                    if( Utils.isBlankString( fieldValue ) && isContactField( fieldKey ) )
                    {
                        JSONObject contacts = ( JSONObject )customerFromDB.optQuery( "/customer/contact" );
                        if( contacts != null && contacts.has( key ) )
                        {
                            contacts.remove( key );
                        }
                    }
                    else
                    {
                        // Other blank values remove the key from its parent; non-blank values are
                        // stored as strings.
                        if( Utils.isBlankString( fieldValue ) )
                        {
                            if( parentOfCustomer.has( key ) )
                            {
                                parentOfCustomer.remove( key );
                            }
                        }
                        else
                        {
                            parentOfCustomer.put( key, fieldValue );
                        }
                    }
                    // Intermediate objects created by the path walk stay in the written JSON even
                    // when the value itself was removed.
                    data = customerFromDB.toString();
                    psUpdate.setString( 1, data );
                    psUpdate.setInt( 2, customerId );
                    psUpdate.setString( 3, oldData );
                    int updateRow = psUpdate.executeUpdate();
                    if( logger.isDebugEnabled() )
                    {
                        logger.debug( "updateCustomerFieldValue() => customerId = {}; newData = {}; oldData = {}; updateRow = {}",
                                customerId, data, oldData, updateRow );
                    }
                    if( updateRow > 0 )
                    {
                        break;
                    }
                }
                else
                {
                    // The stored value already equals fieldValue: nothing is written and data
                    // stays null.
                    break;
                }
            }
            // The log entry is written even when no change was needed, which again marks earlier
            // entries for the key as old.
            updateLog( customerId, fieldKey, fieldValue, userId );
            return data;
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Replaces the list of one contact type under customer/contact with the JSON array in value,
     * or removes it when value is empty. Missing customer and contact objects are created. Returns
     * the JSON as it stands after the call, or null when no row has this id.
     */
    public String updateCustomerContact( int customerId, CustomerContactType contactType, String value, int userId )
            throws BGException
    {
        String data = null;
        final String querySelect = "SELECT data FROM `" + TABLE_CUSTOMER + "` WHERE `id`=?";
        // As in updateCustomerFieldValue, data=? makes the UPDATE apply only if the row still
        // holds the text read, and 0 rows makes the loop re-read.
        final String queryUpdate = "UPDATE `" + TABLE_CUSTOMER + "` SET `data`=? WHERE `id`=? AND data=?";
        try( PreparedStatement psSelect = con.prepareStatement( querySelect );
             PreparedStatement psUpdate = con.prepareStatement( queryUpdate ); )
        {
            // optimistic update: repeat while the stored data was changed concurrently
            while( true )
            {
                String oldData = null;
                psSelect.setInt( 1, customerId );
                try( ResultSet rs = psSelect.executeQuery() )
                {
                    while( rs.next() )
                    {
                        oldData = rs.getString( "data" );
                    }
                }
                if( oldData == null )
                {
                    return null;
                }
                JSONObject customerFromDB = new JSONObject( oldData );
                // A customer value that is present but not a JSON object fails this cast with a
                // ClassCastException.
                JSONObject customer = ( JSONObject )customerFromDB.optQuery( "/customer" );
                if( customer == null )
                {
                    customer = new JSONObject();
                    customerFromDB.put( "customer", customer );
                }
                // The lookup goes through customerFromDB again, so a customer object created just
                // above is found and contact is created inside it.
                JSONObject contact = ( JSONObject )customerFromDB.optQuery( "/customer/contact" );
                if( contact == null )
                {
                    contact = new JSONObject();
                    customer.put( "contact", contact );
                }
                // The JSON key is the enum constant name in lower case, while the log entry uses
                // contactType.key.
                String key = contactType.name().toLowerCase();
                if( Utils.notEmptyString( value ) )
                {
                    // value must parse as a JSON array; the array replaces the whole list for this
                    // contact type.
                    contact.put( key, new JSONArray( value ) );
                }
                else
                {
                    if( contact.has( key ) )
                    {
                        contact.remove( key );
                    }
                }
                data = customerFromDB.toString();
                // Writes only when the serialized JSON changed; equal text ends the loop with data
                // still set, so the method returns the current JSON rather than null.
                if( !oldData.equals( data ) )
                {
                    psUpdate.setString( 1, data );
                    psUpdate.setInt( 2, customerId );
                    psUpdate.setString( 3, oldData );
                    int updateRow = psUpdate.executeUpdate();
                    if( logger.isDebugEnabled() )
                    {
                        logger.debug( "updateCustomerContact() => customerId = {}; newData = {}; oldData = {}; updateRow = {}",
                                customerId, data, oldData, updateRow );
                    }
                    if( updateRow > 0 )
                    {
                        break;
                    }
                }
                else
                {
                    break;
                }
            }
            // The log value joins the value fields of the array items with "; ", for example
            // [{"value":"a"},{"value":"b"}] logs "a; b"; an empty value logs empty text. Each item
            // must be a JSON object.
            StringBuilder emails = new StringBuilder();
            if( Utils.notEmptyString( value ) )
            {
                new JSONArray( value ).forEach( item -> {
                    emails.append( emails.length() > 0 ? "; " : "" ).append( ( ( JSONObject )item ).optString( "value" ) );
                } );
            }
            // Logged under contactType.key, which updateLog then normalizes like any other field
            // key.
            updateLog( customerId, contactType.key, emails.toString(), userId );
            return data;
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Matches a substring anywhere in the key, so "/customer/contact/phone" and plain "email" both
     * count, as would any key containing these words.
     */
    private boolean isContactField( String fieldKey )
    {
        return fieldKey.contains( "phone" ) || fieldKey.contains( "home_phone" ) || fieldKey.contains( "email" );
    }

    /**
     * Normalizes the key before logging: "email" becomes "/email" and then
     * "/customer/contact/email", and "customer/name" becomes "/customer/name".
     * getCustomerParameter and the searches compare keys exactly, so their callers must pass this
     * normalized form.
     */
    private void updateLog( int customerId, String fieldKey, String fieldValue, int userId ) throws SQLException
    {
        if( !fieldKey.startsWith( "/" ) )
        {
            fieldKey = "/" + fieldKey;
        }
        if( isContactField( fieldKey ) && !fieldKey.startsWith( "/customer/contact" ) )
        {
            fieldKey = "/customer/contact" + fieldKey;
        }
        final String queryUpdate = "UPDATE `" + TABLE_CUSTOMER_LOG + "` SET `old`=1 WHERE " +
                "`customer_id`=? AND `field_key`=?";
        final String queryInsert = "INSERT INTO `" + TABLE_CUSTOMER_LOG + "` " +
                "SET `customer_id`=?, `update_time`=NOW(), `user_id`=?, " +
                "`field_key`=?, `field_value`=?";
        try( PreparedStatement psUpdate = con.prepareStatement( queryUpdate );
             PreparedStatement psInsert = con.prepareStatement( queryInsert ); )
        {
            // Earlier rows for the key are set old=1 first so that old=0 lookups stop seeing them;
            // the order matters because this UPDATE has no condition that would spare a row
            // inserted before it.
            psUpdate.setInt( 1, customerId );
            psUpdate.setString( 2, fieldKey );
            psUpdate.executeUpdate();

            int parameterIndex = 1;
            psInsert.setInt( parameterIndex++, customerId );
            psInsert.setInt( parameterIndex++, userId );
            psInsert.setString( parameterIndex++, fieldKey );
            // The value passes through Utils.maskBlank with an empty-string fallback before it is
            // stored.
            psInsert.setString( parameterIndex, Utils.maskBlank( fieldValue, "" ) );
            psInsert.executeUpdate();
        }
    }

    /**
     * Ids of zero or below give an empty JSON object without a query; otherwise the data of the
     * row fetched by getCustomer is parsed.
     */
    public JSONObject getCustomerDataJson( int customerId ) throws BGException
    {
        if( customerId <= 0 )
        {
            return new JSONObject();
        }
        return new JSONObject( getCustomer( customerId ).getData() );
    }

    /**
     * Returns null when no row has the id; the id set on the bean is the argument, not a value
     * read from the row.
     */
    public Customer getCustomer( int customerId ) throws BGException
    {
        Customer customer = null;
        try( PreparedStatement psSelect = con.prepareStatement(
                "SELECT * FROM `" + TABLE_CUSTOMER + "` WHERE `id`=?" ) )
        {
            psSelect.setInt( 1, customerId );
            ResultSet rs = psSelect.executeQuery();
            while( rs.next() )
            {
                customer = new Customer();
                customer.setId( customerId );
                customer.setCustomerType( Customer.CustomerType.defineType( rs.getString( "type" ) ) );
                customer.setData( rs.getString( "data" ) );
            }
            rs.close();
            return customer;
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Finds customers of the type whose current log row for key equals value exactly (no LIKE,
     * unlike searchCustomer) and returns short JSON summaries. Although the join is LEFT, the
     * WHERE tests on cl drop customers with no matching log row. Types other than JUR_CUSTOMER and
     * FIZ_CUSTOMER add an empty object for each row.
     */
    public JSONArray searchByKey( Customer.CustomerType customerType, String key, String value ) throws BGException
    {
        JSONArray customers = new JSONArray();
        String query = "SELECT c.`id`, c.`data` FROM " + TABLE_CUSTOMER + " AS c " +
                "LEFT JOIN " + TABLE_CUSTOMER_LOG + " AS cl ON cl.`customer_id`=c.`id` " +
                "WHERE c.`type`=? AND cl.`old`=0 AND cl.`field_key`=? AND cl.`field_value`=?";
        try( PreparedStatement psSelect = con.prepareStatement( query ) )
        {
            int parameterIndex = 1;
            psSelect.setString( parameterIndex++, customerType.getType() );
            psSelect.setString( parameterIndex++, key );
            psSelect.setString( parameterIndex, value );
            ResultSet rs = psSelect.executeQuery();
            while( rs.next() )
            {
                JSONObject customerFromDB = new JSONObject( rs.getString( "data" ) );
                JSONObject customer = new JSONObject();
                if( customerType == Customer.CustomerType.JUR_CUSTOMER )
                {
                    customer.put( "id", rs.getInt( "id" ) );
                    customer.put( "title", customerFromDB.optQuery( Customer.CustomerJur.NAME.key() ) );
                    customer.put( "inn", customerFromDB.optQuery( Customer.CustomerJur.INN.key() ) );
                    customer.put( "ogrn", customerFromDB.optQuery( Customer.CustomerJur.OGRN.key() ) );
                }
                else if( customerType == Customer.CustomerType.FIZ_CUSTOMER )
                {
                    // The title joins the last, first and middle name parts that are present with
                    // single spaces and trims the result; with only last name L and first name F
                    // it becomes "L F".
                    StringBuilder fio = new StringBuilder();
                    Object last = customerFromDB.optQuery( Customer.CustomerFiz.LAST_NAME.key() );
                    fio.append( last == null ? "" : ( last + " " ) );
                    Object first = customerFromDB.optQuery( Customer.CustomerFiz.FIRST_NAME.key() );
                    fio.append( first == null ? "" : ( first + " " ) );
                    Object middle = customerFromDB.optQuery( Customer.CustomerFiz.MIDDLE_NAME.key() );
                    fio.append( middle == null ? "" : String.valueOf( middle ) );
                    StringBuilder passport = new StringBuilder();
                    Object passportRF = customerFromDB.optQuery( Customer.CustomerFizDocument.PASSPORT_RF.key() );
                    if( passportRF != null )
                    {
                        // The passport entry must be a JSON object; a missing series or number
                        // yields empty text beside the space, and trim removes a space left at
                        // either end.
                        JSONObject passportObject = ( JSONObject )passportRF;
                        passport.append( passportObject.optString( "series" ) ).append( " " )
                                .append( passportObject.optString( "number" ) );
                    }
                    Object birthday = customerFromDB.optQuery( Customer.CustomerFiz.BIRTHDAY.key() );
                    customer.put( "id", rs.getInt( "id" ) );
                    customer.put( "title", fio.toString().trim() );
                    customer.put( "birthday",
                            birthday == null ? "" : TimeUtils.format( LocalDate.parse( ( String )birthday ), "dd.MM.yyyy" ) );
                    customer.put( "passport", passport.toString().trim() );
                }
                customers.put( customer );
            }
            rs.close();
        }
        catch( Exception e )
        {
            // Catching Exception also turns JSON, cast and date parsing errors into BGException.
            throw new BGException( e );
        }
        return customers;
    }

    /**
     * Starts a link between the contract and the customer at linkDateTimeFrom and adjusts only
     * this pair's earlier rows. Periods that ended before the new start are kept. Periods that
     * start at or after it are deleted. A period running across it is closed. A new open row is then
     * inserted. A null start does nothing, and links of the contract to other customers are not
     * touched.
     */
    public void setCustomerLink( int contractId, int customerId, LocalDateTime linkDateTimeFrom ) throws BGException
    {
        if( linkDateTimeFrom == null )
        {
            return;
        }
        final String selectQuery = "SELECT * FROM `" + TABLE_CUSTOMER_LINK + "` WHERE `contract_id`=? AND `customer_id`=?";
        final String insertQuery = "INSERT INTO `" + TABLE_CUSTOMER_LINK + "` SET `contract_id`=?, `customer_id`=?, `date_from`=?";
        // <=> is MySQL's null-safe equality, so a row whose date_to is NULL can still be matched
        // and deleted.
        final String deleteQuery = "DELETE FROM `" + TABLE_CUSTOMER_LINK + "` WHERE `contract_id`=? AND `customer_id`=? AND `date_from`=? AND `date_to`<=>?";
        final String closeQuery = "UPDATE `" + TABLE_CUSTOMER_LINK + "` SET `date_to`=? WHERE `contract_id`=? AND `customer_id`=? AND `date_from`=?";
        try( PreparedStatement psSelect = con.prepareStatement( selectQuery );
             PreparedStatement psInsert = con.prepareStatement( insertQuery );
             PreparedStatement psDelete = con.prepareStatement( deleteQuery );
             PreparedStatement psClose = con.prepareStatement( closeQuery ) )
        {
            int parameterIndex = 1;
            psSelect.setInt( parameterIndex++, contractId );
            psSelect.setInt( parameterIndex, customerId );
            // All periods of this contract and customer are read; each row falls into at most one
            // branch below, and rows matching none are left unchanged.
            ResultSet rs = psSelect.executeQuery();
            while( rs.next() )
            {
                LocalDateTime dateFrom = TimeUtils.convertTimestampToLocalDateTime( rs.getTimestamp( "date_from" ) );
                LocalDateTime dateTo = TimeUtils.convertTimestampToLocalDateTime( rs.getTimestamp( "date_to" ) );

                // Example with new start T: a period from T-10d to T-5d is kept, one from T+1d
                // with no end is deleted, and one from T-10d with no end is closed at T minus one
                // second. A period ending exactly at T matches no branch and stays, as does a row
                // with no date_from.
                if( dateFrom != null && dateFrom.isBefore( linkDateTimeFrom ) &&
                        ( dateTo != null && dateTo.isBefore( linkDateTimeFrom ) ) )
                {
                    // existing period ended before the new link starts - keep it
                }
                else if( dateFrom != null && !dateFrom.isBefore( linkDateTimeFrom ) )
                {
                    // existing period starts at or after the new link - remove it
                    parameterIndex = 1;
                    psDelete.setInt( parameterIndex++, contractId );
                    psDelete.setInt( parameterIndex++, customerId );
                    psDelete.setTimestamp( parameterIndex++, rs.getTimestamp( "date_from" ) );
                    psDelete.setTimestamp( parameterIndex, rs.getTimestamp( "date_to" ) );
                    psDelete.executeUpdate();
                }
                else if( dateFrom != null && dateFrom.isBefore( linkDateTimeFrom ) &&
                        ( dateTo == null || linkDateTimeFrom.isBefore( dateTo ) ) )
                {
                    // finish current link period
                    parameterIndex = 1;
                    // Ends the old period one second before the new start so the two periods do
                    // not share an instant.
                    psClose.setTimestamp( parameterIndex++, TimeUtils.convertLocalDateTimeToTimestamp( linkDateTimeFrom.minusSeconds( 1 ) ) );
                    psClose.setInt( parameterIndex++, contractId );
                    psClose.setInt( parameterIndex++, customerId );
                    psClose.setTimestamp( parameterIndex, rs.getTimestamp( "date_from" ) );
                    psClose.executeUpdate();
                }
            }
            parameterIndex = 1;
            psInsert.setInt( parameterIndex++, contractId );
            psInsert.setInt( parameterIndex++, customerId );
            psInsert.setTimestamp( parameterIndex, TimeUtils.convertLocalDateTimeToTimestamp( linkDateTimeFrom ) );
            // The new row sets no date_to, so the link stays open.
            psInsert.executeUpdate();
        }
        catch( Exception e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Lists id and title of contracts linked to the customer. With onTime set, only links whose
     * start is unset or strictly before it and whose end is unset or strictly after it count. With
     * null, every link counts, so a contract linked several times appears several times.
     */
    public JSONArray getCustomerContracts( int customerId, LocalDateTime onTime ) throws BGException
    {
        JSONArray contracts = new JSONArray();
        final String selectQuery = "SELECT c.id, c.title FROM " + TABLE_CUSTOMER_LINK + " AS cl" +
                " LEFT JOIN contract AS c ON c.id=cl.contract_id" +
                " WHERE cl.customer_id=?" +
                ( onTime != null ? " AND ( cl.date_from IS NULL OR cl.date_from<?) AND ( cl.date_to IS NULL OR cl.date_to>? )" : "" );
        try( PreparedStatement psSelect = con.prepareStatement( selectQuery ) )
        {
            int parameterIndex = 1;
            psSelect.setInt( parameterIndex++, customerId );
            if( onTime != null )
            {
                psSelect.setTimestamp( parameterIndex++, TimeUtils.convertLocalDateTimeToTimestamp( onTime ) );
                psSelect.setTimestamp( parameterIndex, TimeUtils.convertLocalDateTimeToTimestamp( onTime ) );
            }
            try( ResultSet rs = psSelect.executeQuery() )
            {
                while( rs.next() )
                {
                    int id = rs.getInt( "id" );
                    // A link to a contract id missing from the contract table comes back with a
                    // NULL id, which is read as 0 and skipped.
                    if( id > 0 )
                    {
                        JSONObject contract = new JSONObject();
                        contract.put( "id", id );
                        contract.put( "title", rs.getString( "title" ) );
                        contracts.put( contract );
                    }
                }
            }
        }
        catch( Exception e )
        {
            throw new BGException( e );
        }
        return contracts;
    }

    /**
     * Closes every open link of the contract at unlinkTime, whatever customer it belongs to;
     * returns true when at least one row was closed.
     */
    public boolean setCustomerUnlinkContract( int contractId, LocalDateTime unlinkTime ) throws BGException
    {
        final String updateQuery = "UPDATE `" + TABLE_CUSTOMER_LINK + "` SET `date_to`=? WHERE `contract_id`=? AND date_to IS NULL";
        try( PreparedStatement psUpdate = con.prepareStatement( updateQuery ) )
        {
            int parameterIndex = 1;
            psUpdate.setTimestamp( parameterIndex++, TimeUtils.convertLocalDateTimeToTimestamp( unlinkTime ) );
            psUpdate.setInt( parameterIndex, contractId );
            return psUpdate.executeUpdate() > 0;
        }
        catch( Exception e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Returns the log of one field as JSON text, newest first, each entry with value, date as
     * dd.MM.yyyy HH:mm:ss, and userId. A positive lastRecordCount limits the number of entries;
     * zero or less returns them all. fieldKey must be in the form updateLog stores.
     */
    public String getCustomerParameterHistory( int customerId, String fieldKey, int lastRecordCount ) throws BGException
    {
        JSONArray jsonArray = new JSONArray();
        try( PreparedStatement psSelect = con.prepareStatement( "SELECT * FROM `" + TABLE_CUSTOMER_LOG + "` " +
                "WHERE `customer_id`=? AND `field_key`=? ORDER BY `update_time` DESC " +
                ( lastRecordCount > 0 ? " LIMIT ?" : "" ) ) )
        {
            int parameterIndex = 1;
            psSelect.setInt( parameterIndex++, customerId );
            psSelect.setString( parameterIndex++, fieldKey );
            if( lastRecordCount > 0 )
            {
                psSelect.setInt( parameterIndex, lastRecordCount );
            }
            try( ResultSet rs = psSelect.executeQuery() )
            {
                while( rs.next() )
                {
                    JSONObject json = new JSONObject();
                    json.put( "value", rs.getString( "field_value" ) );
                    json.put( "date", TimeUtils.format( rs.getTimestamp( "update_time" ), "dd.MM.yyyy HH:mm:ss" ) );
                    json.put( "userId", rs.getInt( "user_id" ) );
                    jsonArray.put( json );
                }
            }
        }
        catch( Exception e )
        {
            throw new BGException( e );
        }
        return jsonArray.toString();
    }

    /**
     * Returns the current (old=0) logged value of the field, or null when there is none; if
     * several current rows exist, the last row read wins.
     */
    public String getCustomerParameter( int customerId, String fieldKey ) throws BGException
    {
        String value = null;
        final String query = "SELECT * FROM `" + TABLE_CUSTOMER_LOG + "`" +
                " WHERE `customer_id`=? AND old=0 AND `field_key`=?";
        try( PreparedStatement psSelect = con.prepareStatement( query ) )
        {
            int parameterIndex = 1;
            psSelect.setInt( parameterIndex++, customerId );
            psSelect.setString( parameterIndex++, fieldKey );
            try( ResultSet rs = psSelect.executeQuery() )
            {
                while( rs.next() )
                {
                    value = rs.getString( "field_value" );
                }
            }
        }
        catch( Exception e )
        {
            throw new BGException( e );
        }
        return value;
    }

    /**
     * Removes the customer row, then its log rows, then its link rows, as three separate
     * statements; whether they commit together depends on the caller's connection settings.
     */
    public void deleteCustomer( int customerId ) throws BGException
    {
        final String queryDelete = "DELETE FROM " + TABLE_CUSTOMER + " WHERE id=?";
        final String queryDeleteLog = "DELETE FROM " + TABLE_CUSTOMER_LOG + " WHERE customer_id=?";
        final String queryDeleteLink = "DELETE FROM " + TABLE_CUSTOMER_LINK + " WHERE customer_id=?";
        try( PreparedStatement psDelete = con.prepareStatement( queryDelete );
             PreparedStatement psDeleteLog = con.prepareStatement( queryDeleteLog );
             PreparedStatement psDeleteLink = con.prepareStatement( queryDeleteLink ); )
        {
            psDelete.setInt( 1, customerId );
            psDelete.executeUpdate();

            psDeleteLog.setInt( 1, customerId );
            psDeleteLog.executeUpdate();

            psDeleteLink.setInt( 1, customerId );
            psDeleteLink.executeUpdate();
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }
}
