/*
 * Collects helpers for bulk conversion and import scripts that all work on one JDBC connection. It
 * loads lookup maps of countries, cities, streets and houses, parses delimited text files, creates
 * contracts, payments, charges, notes and statuses, and closes contracts. The constructor binds
 * every DAO and manager field to the same connection. The deprecated methods each open a
 * short-lived ScriptUtils on that same setup and connection. Create an instance, make any number
 * of calls, then call close, for example in try-with-resources, to release the helpers.
 */
package ru.seltevo.bgbilling.kernel.convert;

import seltevo.billing.server.contract.bean.ContractModuleManager;
import seltevo.billing.server.contract.bean.ContractStatus;
import seltevo.billing.server.contract.bean.ContractStatusManager;
import seltevo.billing.server.util.MailMsg;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.mail.server.bean.MailData;
import ru.seltevo.bgbilling.kernel.admin.mail.server.mail.MailConvertUtil;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCreateData;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractFilters;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractNote;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractNoteDao;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ChargeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.PswdGen;
import ru.seltevo.bgbilling.server.util.ScriptUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

public class ConvertUtil
    implements AutoCloseable
{
    /**
     * Every helper field below is created once in the constructor on con, so all calls on one
     * ConvertUtil share that connection and its transaction.
     */
    private DefaultServerSetup setup;
    private Connection con;
    private BalanceUtils balanceUtils;
    private ContractModuleManager contractModuleManager;
    private PaymentDao paymentDao;
    private ChargeDao chargeDao;
    private ContractStatusManager contractStatusManager;
    private MailMsg mailmsg;
    private ContractDao contractDao;

    public ConvertUtil( DefaultServerSetup setup, Connection con )
        throws BGException
    {
        this.setup = setup;
        this.con = con;
        this.balanceUtils = new BalanceUtils( con );
        this.contractModuleManager = new ContractModuleManager( con );
        this.paymentDao = new PaymentDao( con );
        this.chargeDao = new ChargeDao( con );
        this.contractStatusManager = new ContractStatusManager( con );
        this.mailmsg = new MailMsg( setup );
        this.contractDao = new ContractDao( con, 0 );
    }

    @Override
    public void close()
        throws BGException
    {
        // Releases only balanceUtils, contractStatusManager and contractDao; the other helper
        // fields get no release call here.
        balanceUtils.close();
        contractStatusManager.recycle();
        contractDao.close();
    }

    /**
     * @deprecated Use {@link #removeContracts(long)}
     */
    @Deprecated
    public int removeContracts( int group )
        throws SQLException, BGException
    {
        // Passes the single group id, as a string, through Utils.enumToMask to get the mask form
        // that the long overload expects.
        return removeContracts( Utils.enumToMask( String.valueOf( group ) ) );
    }

    /**
     * @deprecated Use {@link #removeContracts(long, String)}
     */
    @Deprecated
    public int removeContracts( long groups )
        throws SQLException, BGException
    {
        return removeContracts( groups, null );
    }

    /**
     * Удаляем договоры из групп groups, за исключением exceptIds.
     *
     * @param groups битовая маска идентификаторов групп договоров
     * @param exceptIds список идентификаторов для пропуска или <code>null</code>
     * @return количество удалённых договоров
     * @throws SQLException
     * @throws BGException
     * @deprecated Use {@link ScriptUtils}
     */
    @Deprecated
    public int removeContracts( long groups, String exceptIds )
        throws SQLException, BGException
    {
        // Each delegating method follows this pattern: it opens a new ScriptUtils on the same
        // setup and connection, makes one call and closes it through try-with-resources.
        try( ScriptUtils su = new ScriptUtils( setup, con ) )
        {
            return su.removeContracts( groups, exceptIds );
        }
    }

    /**
     * Очистка Крибер крипта - удаление неиспользуемых данных.
     *
     * @param mid_cc идентификатор модуля Крибер крипт.
     * @throws SQLException
     * @throws BGException
     */
    public void removeCerberCryptGarbage( int mid_cc )
        throws SQLException, BGException
    {
        String query;
        PreparedStatement ps;
        ResultSet rs;

        {
            // Collects the orphans first: the LEFT JOIN with "contract.id IS NULL" keeps only rows
            // whose cid has no matching contract. The table name is built from the module id, so
            // mid_cc 5 reads user_card_5. The ids from both tables are collected before anything
            // is deleted.
            query = "SELECT uc.id, contract.id FROM user_card_" + mid_cc
                + " AS uc LEFT JOIN contract ON uc.cid = contract.id WHERE contract.id IS NULL";
            ps = con.prepareStatement( query );
            rs = ps.executeQuery();
            List<Integer> ucids = new ArrayList<>();
            while( rs.next() )
                ucids.add( rs.getInt( 1 ) );
            rs.close();
            ps.close();

            query = "SELECT cp.id, contract.id FROM card_packet_" + mid_cc
                + " AS cp LEFT JOIN contract ON cp.cid = contract.id WHERE contract.id IS NULL";
            ps = con.prepareStatement( query );
            rs = ps.executeQuery();
            List<Integer> cpids = new ArrayList<>();
            while( rs.next() )
                cpids.add( rs.getInt( 1 ) );
            rs.close();
            ps.close();

            // Skipping an empty list keeps the statement from ending up as "IN ()", which is not
            // valid SQL.
            if( ucids.size() > 0 )
            {
                System.out.println( "remove " + ucids.size() + " garbage user_card_" + mid_cc + "..." );
                // The collected ids are joined by Utils.toString and written directly into the IN
                // clause.
                query = "DELETE FROM user_card_" + mid_cc + " WHERE id IN (" + Utils.toString( ucids ) + ")";
                ps = con.prepareStatement( query );
                ps.executeUpdate();
                ps.close();
            }
            if( cpids.size() > 0 )
            {
                System.out.println( "remove " + cpids.size() + " garbage card_packet_" + mid_cc + "..." );
                query = "DELETE FROM card_packet_" + mid_cc + " WHERE id IN (" + Utils.toString( cpids ) + ")";
                ps = con.prepareStatement( query );
                ps.executeUpdate();
                ps.close();
            }
        }
    }

    /**
     * Загружает справочник тарифов с названиями и id
     *
     * @deprecated Use {@link ScriptUtils}
     */
    @Deprecated
    public Map<String, Integer> getBillingTariffMap()
        throws Exception
    {
        try( ScriptUtils su = new ScriptUtils( setup, con ) )
        {
            return su.getBillingTariffMap();
        }
    }

    /**
     * Возвращает хеш <Город,<Улица,свойства>> обрабатывает дублирование имен улиц.
     * Свойства - это хеш значений (в первую очередь id)
     *
     * @throws SQLException
     */
    public Map<Integer, Map<String, Map<String, Object>>> getBillingStreetMap()
        throws SQLException
    {
        // Maps city id to lowercase street title to {id, origin_title}. Titles are compared
        // without case, and the first row read wins, so if "Lenina" id 3 and "LENINA" id 8 are in
        // the same city, only one entry is kept and the other is dropped silently. The query has
        // no ORDER BY, so which one is kept depends on the database.
        Map<Integer, Map<String, Map<String, Object>>> result = new HashMap<>();

        String query = "SELECT id, title, cityid FROM address_street";

        PreparedStatement ps = con.prepareStatement( query );
        ResultSet rs = ps.executeQuery();

        while( rs.next() )
        {
            int cityId = rs.getInt( "cityid" );
            String title = rs.getString( "title" );
            int streetId = rs.getInt( "id" );

            Map<String, Map<String, Object>> streets = result.get( cityId );

            if( streets == null )
            {
                streets = new HashMap<>();
                result.put( cityId, streets );
            }

            // The lowercase title is the key, so that later lookups can lowercase their input and
            // match regardless of case.
            Map<String, Object> map = streets.get( title.toLowerCase() );
            if( map == null )
            {
                map = new HashMap<>();
                map.put( "id", streetId );
                map.put( "origin_title", title );
                streets.put( title.toLowerCase(), map );
            }
        }

        rs.close();
        ps.close();

        return result;
    }

    /**
     * @deprecated Use {@link ScriptUtils}
     */
    @Deprecated
    public int addNewTariff( String title )
        throws Exception
    {
        try( ScriptUtils su = new ScriptUtils( setup, con ) )
        {
            return su.addNewTariff( title );
        }
    }

    public static List<Map<String, String>> loadTxtDB( String filePath, String charsetName, String splitRegexp, String... fields )
        throws UnsupportedEncodingException, IOException
    {
        // Reads the whole file into memory, decodes it with charsetName, splits it on "\n" and
        // trims each line, which also removes a trailing "\r". Each line becomes one map whose
        // keys are the field names in order.
        List<Map<String, String>> result = new ArrayList<>();
        StringBuffer strBuffer = new StringBuffer();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream stream;
        try( InputStream is = new FileInputStream( filePath ) )
        {
            stream = is;
            int count = 0;
            byte[] buff = new byte[1024];
            // read returns -1 at end of file, which ends the loop.
            while( (count = stream.read( buff, 0, buff.length )) > 0 )
                bytes.write( buff, 0, count );
        }
        // decode the whole file at once so multibyte characters are not split between reads
        if( bytes.size() > 0 )
            strBuffer.append( new String( bytes.toByteArray(), charsetName ) );

        // Blank lines still produce an entry: an empty line, or an empty file, gives a map whose
        // first field is "" and whose other fields are null.
        String[] lines = strBuffer.toString().split( "\n" );
        for( String line : lines )
        {
            line = line.trim();
            Map<String, String> map = new HashMap<>();
            // With limit -1, trailing empty columns are kept, so "a;b;" split on ";" gives three
            // words rather than two.
            String[] words = line.split( splitRegexp, -1 );
            int idx = 0;
            for( String fieldName : fields )
                map.put( fieldName, idx < words.length ? words[idx++].trim() : null );
            result.add( map );
        }

        return result;
    }

    public Map<Integer, Map<String, Integer>> getBillingHouseMap( String delim )
        throws SQLException
    {
        // Maps street id to house key to house id. Because put is used, a later row with the same
        // street and key replaces an earlier one.
        Map<Integer, Map<String, Integer>> result = new HashMap<>();

        // Создаем хеш улицы (хеш здания key="номер[delim]корпус" value="id")
        String query = "SELECT streetid, house, id, frac FROM address_house";

        PreparedStatement ps = con.prepareStatement( query );
        ResultSet rs = ps.executeQuery();

        while( rs.next() )
        {
            int steetId = rs.getInt( 1 );
            int house = rs.getInt( 2 );
            int houseId = rs.getInt( 3 );
            String frac = rs.getString( 4 );

            Map<String, Integer> houses = result.get( steetId );

            if( houses == null )
            {
                houses = new HashMap<>();
                result.put( steetId, houses );
            }

            // Matching depends on the key format from getHouseKey; lookups must build their keys
            // with the same delim.
            String key = getHouseKey( house, frac, delim );
            houses.put( key, houseId );
        }

        rs.close();
        ps.close();

        return result;
    }

    private static String getHouseKey( int house, String frac, String delim )
    {
        // Builds the number, plus delim and the lowercased, trimmed fraction when one is present.
        // For example, house 12 with frac " A " and delim "/" gives "12/a"; with frac null or
        // blank it gives "12".
        String result = String.valueOf( house );

        if( frac != null )
            frac = frac.trim();
        if( !Utils.isEmptyString( frac ) )
            result += delim + frac.toLowerCase();

        return result;
    }

    public void setBalance( int cid, Date date )
        throws BGException
    {
        // Recalculates the stored balance of contract cid by passing date and cid to balanceUtils;
        // note that getBalance takes these two arguments in the opposite order.
        balanceUtils.updateBalance( date, cid );
    }

    public BigDecimal getBalance( Date time, int cid )
        throws BGException
    {
        return balanceUtils.getBalance( time, cid );
    }

    /**
     * Загружает из таблицы address_city справочник с названиями городов и id
     *
     * @return карта, где ключ - название города в нижнем регистре, значение - свойства (id, origin_title)
     * @throws SQLException
     */
    public Map<String, Map<String, Object>> getBillingCityMap()
        throws SQLException
    {
        // Keys are lowercase titles. When two cities differ only in case, the first row read is
        // kept and the later one is reported on stderr, not stored.
        Map<String, Map<String, Object>> result = new HashMap<>();

        String query = "SELECT id, title FROM address_city";

        PreparedStatement ps = con.prepareStatement( query );
        ResultSet rs = ps.executeQuery();

        while( rs.next() )
        {
            String title = rs.getString( "title" );
            int cityId = rs.getInt( "id" );

            Map<String, Object> map = result.get( title.toLowerCase() );
            if( map == null )
            {
                map = new HashMap<>();
                map.put( "id", cityId );
                map.put( "origin_title", title );
                result.put( title.toLowerCase(), map );
            }
            else
                System.err.println( "dublicate city " + title );
        }

        rs.close();
        ps.close();

        return result;
    }

    /**
     * Загружает из таблицы address_country справочник с названиями стран и id
     *
     * @return карта, где ключ - название страны в нижнем регистре, значение - свойства (id, origin_title)
     * @throws SQLException
     */
    public Map<String, Map<String, Object>> getBillingCountryMap()
        throws SQLException
    {
        // Unlike the city map, a duplicate lowercase country title replaces the earlier entry, so
        // the last row read wins and no warning is printed.
        Map<String, Map<String, Object>> tarifMap = new HashMap<>();

        String query = "SELECT id, title FROM address_country";

        PreparedStatement ps = con.prepareStatement( query );
        ResultSet rs = ps.executeQuery();
        while( rs.next() )
        {
            Map<String, Object> map = new HashMap<>();
            int id = rs.getInt( 1 );
            String title = rs.getString( 2 );
            map.put( "id", id );
            map.put( "origin_title", title );
            tarifMap.put( title.toLowerCase(), map );
        }

        rs.close();
        ps.close();

        return tarifMap;
    }

    /**
     * @deprecated Use {@link ScriptUtils}
     */
    @Deprecated
    public void addContractGroup( int cid, int group )
        throws BGException
    {
        try( ScriptUtils su = new ScriptUtils( setup, con ) )
        {
            su.addContractGroup( cid, group );
        }
    }

    /**
     * @deprecated Use {@link ScriptUtils}
     */
    @Deprecated
    public void addContractTariff( int cid, int tariffId, Date date1, String comment )
        throws BGException
    {
        try( ScriptUtils su = new ScriptUtils( setup, con ) )
        {
            su.addContractTariff( cid, tariffId, date1, comment );
        }
    }

    /**
     * Подключает модуль к договору
     *
     * @throws BGException
     */
    public void addContractModule( int cid, int mid )
        throws BGException
    {
        // Delegates directly to the ContractModuleManager that was created on this connection.
        contractModuleManager.addContractModule( cid, mid );
    }

    /**
     * @deprecated Use {@link #addContractParameter(int, int, String, String comment)}
     */
    @Deprecated
    public void addContractParameter( int cid, int pid, String value )
        throws BGException
    {
        // Passes a null comment on to the four-argument overload.
        addContractParameter( cid, pid, value, null );
    }

    /**
     * Устанавливает значение параметра договора.
     *
     * @param cid     идентификатор ЛС
     * @param pid     идентификатор параметра
     * @param value   новое значение
     * @param comment комментарий
     * @deprecated Use {@link ScriptUtils}
     */
    @Deprecated
    public void addContractParameter( int cid, int pid, String value, String comment )
        throws BGException
    {
        try( ScriptUtils su = new ScriptUtils( setup, con ) )
        {
            su.addContractParameter( cid, pid, value, comment );
        }
    }

    /**
     * @param cid             идентификатор ЛС
     * @param pid             идентификатор адресного параметра
     * @param countryId       идентификатор страны
     * @param cityId          идентификатор города
     * @param streetId        идентификатор улицы
     * @param houseId         идентификатор адреса дома
     * @param flat            квартира
     * @param streetUserValue текстовое представление улицы
     * @param houseUserValue  текстовое представление дома
     * @deprecated Use {@link ScriptUtils}
     */
    @Deprecated
    public void addContractAddressParameter( int cid, int pid, int countryId, int cityId, int streetId, int houseId, String flat, String streetUserValue, String houseUserValue )
        throws Exception
    {
        try( ScriptUtils su = new ScriptUtils( setup, con ) )
        {
            su.addContractAddressParameter( cid, pid, countryId, cityId, streetId, houseId, flat, streetUserValue, houseUserValue );
        }
    }

    /**
     * @throws BGException
     * @deprecated Use {@link ScriptUtils}
     */
    @Deprecated
    public String getContractParameter( int cid, int pid )
        throws BGException
    {
        try( ScriptUtils su = new ScriptUtils( setup, con ) )
        {
            return su.getContractParameter( cid, pid );
        }
    }

    void updateNote( int cid, String title, String text )
        throws BGException
    {
        // A null text means there is nothing to store, so no note is written.
        if( text == null )
            return;

        // The note is saved with user id 0, marked not visible, and stamped with the current local
        // time.
        ContractNote note = new ContractNote();

        note.setTitle( title );
        note.setComment( text );
        note.setContractId( cid );
        note.setUserId( 0 );
        note.setVisible( false );
        note.setDateTime( LocalDateTime.now() );

        try( ContractNoteDao noteDao = new ContractNoteDao( con ) )
        {
            noteDao.update( note );
        }
    }

    /**
     * Создает договор
     *
     * @throws Exception
     */
    public Contract createContract( int pattern_id, String title, String comment, java.util.Date date1 )
        throws Exception
    {
        // A password is generated from setup and goes into the builder together with the pattern,
        // title and start date.
        String passwd = PswdGen.generatePassword( setup );

        ContractCreateData data = ContractCreateData.builder()
            .setPatternId( pattern_id )
            .setTitle( title )
            .setDateFrom( date1 )
            .setPassword( passwd )
            .build();

        Contract contract = contractDao.createFromPattern( data, true );
        // A comment needs a second update after the contract is created from the pattern; it is
        // skipped when creation returns null or no comment was given.
        if( contract != null && comment != null )
        {
            contract.setComment( comment );
            contractDao.update( contract );
        }

        return contract;
    }

    public void addContractPayment( int cid, int paymentTypeId, Date date, BigDecimal sum, String comment )
        throws BGException
    {
        // Records a payment with user id 0 through the PaymentDao bound to this connection.
        paymentDao.update( Payment.builder()
                           .setDate( date )
                           .setContractId( cid )
                           .setTypeId( paymentTypeId )
                           .setUserId( 0 )
                           .setSum( sum )
                           .setComment( comment )
                           .build() );
    }

    public void addContractCharge( int cid, int chargeTypeId, Date date, BigDecimal sum, String comment )
        throws BGException
    {
        // Fills a Charge the same way as a payment, with user id 0, and saves it through the
        // ChargeDao bound to this connection.
        Charge charge = new Charge();
        charge.setDate( date );
        charge.setContractId( cid );
        charge.setTypeId( chargeTypeId );
        charge.setUserId( 0 );
        charge.setSum( sum );
        charge.setComment( comment );

        chargeDao.update( charge );
    }

    /**
     * Закрывает договор
     *
     * @param contractId идентификатор договора
     * @param date       дата закрытия
     * @param fast       только установить дату окончания договора
     * @throws SQLException
     * @throws BGException
     */
    public void closeContract( int contractId, java.util.Date date, boolean fast )
        throws SQLException, BGException
    {
        // The fast path only sets the end date on the contract record and saves it. Otherwise
        // contractDao.closeContract is used.
        if( fast )
        {
            Contract contract = contractDao.get( contractId );
            contract.setDateTo( date );
            contractDao.update( contract );
        }
        else
        {
            contractDao.closeContract( contractId, 0, 0, date );
        }
    }

    /**
     * Установка статуса договора
     *
     * @param cid      идентификатор ЛС
     * @param status   идентификатор статуса
     * @param dateFrom время начиная с которого действует статус
     * @param comment  комментарий
     * @throws BGException
     */
    public void setStatus( int cid, int status, java.util.Date dateFrom, String comment )
        throws BGException
    {
        // Applies the status without event processing.
        setStatus( cid, status, dateFrom, comment, false );
    }

    /**
     * Установка статуса договора
     *
     * @param cid          идентификатор ЛС
     * @param status       идентификатор статуса
     * @param dateFrom     время начиная с которого действует статус
     * @param comment      комментарий
     * @param processEvent событийная обработка
     * @throws BGException
     */
    public void setStatus( int cid, int status, java.util.Date dateFrom, String comment, boolean processEvent )
        throws BGException
    {
        ContractStatus newStatus = new ContractStatus();
        newStatus.setContractId( cid );
        newStatus.setStatus( status );
        newStatus.setDateFrom( dateFrom );
        newStatus.setComment( comment );

        // The change is made with user id 0; processEvent is passed straight through to the status
        // manager.
        contractStatusManager.changeStatus( newStatus, 0, processEvent );
    }

    /**
     * Поиск договора по адресному параметру: идентификатору параметра, идентификатору дома и квартире
     *
     * @param pid     идентификатор параметра
     * @param houseId идентификатор дома
     * @param flat    квартира
     * @return найденный договор, или null если не найден ничего
     * @throws SQLException
     * @throws BGException
     */
    public Contract findContract( int pid, int houseId, String flat )
        throws SQLException, BGException
    {
        Contract contract = null;

        // Matches an address parameter by exact parameter id, house id and flat string.
        String query = "SELECT cid FROM contract_parameter_type_2 WHERE pid=? AND hid=? AND flat=?";

        PreparedStatement ps = con.prepareStatement( query );
        ps.setInt( 1, pid );
        ps.setInt( 2, houseId );
        ps.setString( 3, flat );

        ResultSet rs = ps.executeQuery();
        // Only the first matching row is used; the query has no ORDER BY, so when several
        // contracts share the address, which one is returned depends on the database.
        if( rs.next() )
        {
            int contractId = rs.getInt( 1 );
            contract = contractDao.get( contractId );
            // A cid that no longer loads as a contract is logged, and null is returned as if
            // nothing had been found.
            if( contract == null )
                System.err.println( "error contract on contract_parameter_type_2.cid=" + contractId );
        }

        rs.close();
        ps.close();

        return contract;
    }

    public List<Contract> getContracts( long groupMask )
        throws BGException
    {
        // The filters select contracts in groupMask, including sub-contracts and excluding closed
        // and hidden ones; null title and comment apply no text filter.
        ContractFilters contractFilters = ContractFilters.builder()
                .setTitle( null )
                .setComment( null )
            .setFc( -2 )
            .setGroupMask( groupMask )
            .setSubContracts( true )
            .setClosed( false )
            .setHidden( false )
            .build();
        // The result list is sorted by title.
        return contractDao.list( contractFilters, null, "title", null );
    }

    /**
     * @deprecated Use {@link ScriptUtils}
     */
    @Deprecated
    public static void removeContractsMultiThread( Connection con, Setup setup, int group, String exceptIds, int theadCount )
        throws SQLException, BGException
    {
        // Static variant: the caller supplies the connection and setup, and ScriptUtils is opened
        // on them just for this call.
        try( ScriptUtils su = new ScriptUtils( setup, con ) )
        {
            su.removeContractsMultiThread( group, exceptIds, theadCount );
        }
    }

    /**
     * @deprecated Use {@link ScriptUtils}
     */
    @Deprecated
    public void setGroup( int cid, int group )
        throws BGException
    {
        try( ScriptUtils su = new ScriptUtils( setup, con ) )
        {
            // Does the same as addContractGroup.
            su.addContractGroup( cid, group );
        }
    }

    /**
     * @deprecated Use {@link ScriptUtils#deleteContractGroup}
     */
    @Deprecated
    public void unsetGroup( int contractId, int group )
        throws BGException
    {
        try( ScriptUtils su = new ScriptUtils( setup, con ) )
        {
            su.deleteContractGroup( contractId, group );
        }
    }

    public void sendMail( String email, String subject, String body )
    {
        try
        {
            // A MailConvertUtil instance is used as the MailData that carries the recipients,
            // subject and a text part.
            MailData mailData = new MailConvertUtil();

            mailData.setRecipients( email );
            mailData.setSubject( subject );
            mailData.addTextPart( "text", body );

            mailmsg.sendMessage( mailData );
        }
        catch( Exception e )
        {
            // Send failures are printed and swallowed, so the caller cannot tell whether the mail
            // was sent.
            e.printStackTrace();
        }
    }
}
