/*
 * Server-side access to contract patterns, plus the generator of contract titles from a pattern's
 * name template. Instance methods read, delete, count and list rows of contract_pattern over the
 * connection passed in. The static methods expand template macros, bump named counters in
 * contract_pattern_named_numbers and record each issued title in a set shared by all threads.
 * After getting a title, a caller creates the contract and then calls
 * removeContractTitleFromLastTitles whether or not creation succeeded, because until then
 * isContractTitleDuplicated treats the title as taken.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.server.bean;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.InputSource;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPattern;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.IdTitle;

/**
 * Шаблоны договоров (contract_pattern) и номера договоров по шаблону номера:
 * ${date:формат} - дата начала договора, ${param:ключ} - переданное значение, ${number:код} - следующий номер
 * именованного счётчика (contract_pattern_named_numbers) с ведущими нулями до его числа цифр.
 */
public class ContractPatternManager
{
    /**
     * Group 1 is the macro kind and group 2 its argument up to the first closing brace: in
     * K${param:city}/${number:5} it finds param/city and number/5, while ${foo:x} is not matched
     * and stays in the title as written.
     */
    private static final Pattern MACRO = Pattern.compile( "\\$\\{(date|param|number):([^}]*)\\}" );

    /**
     * Номера, выданные по шаблону и ещё не записанные в договор.
     */
    private static final Set<String> lastTitles = Collections.synchronizedSet( new HashSet<>() );

    private final Connection con;

    public ContractPatternManager( Connection con )
    {
        this.con = con;
    }

    /**
     * Шаблон по коду или null.
     */
    public ContractPattern getPattern( int id )
        throws BGException
    {
        try( PreparedStatement ps = con.prepareStatement( "SELECT * FROM contract_pattern WHERE id=?" ) )
        {
            ps.setInt( 1, id );
            try( ResultSet rs = ps.executeQuery() )
            {
                if( !rs.next() )
                {
                    return null;
                }
                // A blank data column yields a null document instead of a parse attempt; tpid is
                // split on ';' into strings, while the other code lists go through the integer
                // converters.
                String data = rs.getString( "data" );
                return ContractPattern.builder()
                    .setId( rs.getInt( "id" ) )
                    .setTitle( rs.getString( "title" ) )
                    .setClosesumma( rs.getBigDecimal( "closesumma" ) )
                    .setTariffPlanList( Utils.toList( rs.getString( "tpid" ), ";" ) )
                    .setTariffGroupList( Utils.toIntegerList( rs.getString( "tgid" ) ) )
                    .setGroups( rs.getLong( "gr" ) )
                    .setMode( rs.getInt( "mode" ) )
                    .setParamsGroupId( rs.getInt( "pgid" ) )
                    .setFc( rs.getInt( "fc" ) )
                    .setDaysToLive( rs.getInt( "dtl" ) )
                    .setNamePattern( rs.getString( "name_pattern" ) )
                    .setData( Utils.isBlankString( data ) ? null : XMLUtils.parseDocument( new InputSource( new StringReader( data ) ) ) )
                    .setPatternId( rs.getInt( "title_pattern_id" ) )
                    .setStatus( rs.getInt( "status" ) )
                    .setDomainId( rs.getInt( "domain_id" ) )
                    .setScriptList( Utils.toIntegerList( rs.getString( "scrid" ) ) )
                    .setLimitMode( rs.getString( "limit_mode" ) )
                    .setPatternMode( rs.getString( "pattern_mode" ) )
                    .setMasterHandlerClass( rs.getString( "master_handler_class" ) )
                    .setMasterTariffMode( rs.getString( "master_tariff_mode" ) )
                    .setMasterRequiredParameterIds( Utils.toIntegerSet( rs.getString( "master_required_pids" ) ) )
                    .setMasterOptionalParameterIds( Utils.toIntegerSet( rs.getString( "master_optional_pids" ) ) )
                    .build();
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    public void deletePattern( int id )
        throws BGException
    {
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM contract_pattern WHERE id=?" ) )
        {
            ps.setInt( 1, id );
            // An id with no row deletes nothing and raises no error, since the update count is not
            // looked at.
            ps.executeUpdate();
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Число шаблонов по группам параметров.
     */
    public Map<Integer, Integer> getPatternParameterGroupCountMap()
        throws BGException
    {
        // Maps parameter group code to pattern count; groups without patterns are absent, and a
        // NULL pgid lands under key 0 because getInt returns 0 for SQL NULL.
        Map<Integer, Integer> result = new HashMap<>();
        try( Statement st = con.createStatement(); ResultSet rs = st.executeQuery( "SELECT pgid, COUNT(*) FROM contract_pattern GROUP BY pgid" ) )
        {
            while( rs.next() )
            {
                result.put( rs.getInt( 1 ), rs.getInt( 2 ) );
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        return result;
    }

    /**
     * Есть ли уже договор (кроме contractId) с таким номером или номер выдан, но ещё не записан.
     *
     * @param ignoreCase - сравнивать номера без учёта регистра
     */
    public static boolean isContractTitleDuplicated( String title, boolean ignoreCase, int contractId, Connection con )
        throws BGException
    {
        // Issued but unsaved titles are checked first and compared exactly, whatever ignoreCase
        // says, so a title just returned by getContractTitle reads as duplicated until it is
        // removed.
        if( lastTitles.contains( title ) )
        {
            return true;
        }
        // id<>? lets a contract keep its own title on update; for a new contract, pass an id that
        // no contract has.
        try( PreparedStatement ps = con.prepareStatement( "SELECT COUNT(*) FROM contract WHERE " + (ignoreCase ? "UPPER(title)=UPPER(?)" : "title=?") + " AND id<>?" ) )
        {
            ps.setString( 1, title );
            ps.setInt( 2, contractId );
            try( ResultSet rs = ps.executeQuery() )
            {
                return rs.next() && rs.getInt( 1 ) > 0;
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Номер договора по шаблону номера шаблона договора; счётчики увеличиваются.
     */
    public static String getContractTitle( Connection con, ContractPattern pattern, Date date, Map<String, String> titleParams )
        throws BGException
    {
        StringBuilder title = new StringBuilder();
        // appendReplacement copies the text before each macro plus the macro's value, and
        // appendTail copies the rest. With titleParams city=N and counter 5 at index 41 with
        // count_number 6, K${param:city}/${number:5} becomes KN/000042.
        Matcher m = MACRO.matcher( pattern.getNamePattern() );
        try
        {
            while( m.find() )
            {
                String value;
                switch( m.group( 1 ) )
                {
                    case "date":
                        value = TimeUtils.format( date, m.group( 2 ) );
                        break;
                    case "param":
                        // No map at all puts an empty string in place of the macro; a value for a
                        // key, present or not, goes through Utils.maskNull.
                        value = titleParams != null ? Utils.maskNull( titleParams.get( m.group( 2 ) ) ) : "";
                        break;
                    default:
                        // Each number macro bumps its counter when it is reached, left to right,
                        // so two number macros advance two counters, or one counter twice.
                        value = nextNumber( con, Utils.parseInt( m.group( 2 ) ) );
                }
                // quoteReplacement keeps a $ or backslash in a value from being read as a group
                // reference.
                m.appendReplacement( title, Matcher.quoteReplacement( value ) );
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        m.appendTail( title );
        // The title is recorded only once the whole template has expanded; an exception above
        // leaves the set unchanged.
        lastTitles.add( title.toString() );
        return title.toString();
    }

    private static String nextNumber( Connection con, int id )
        throws SQLException, BGException
    {
        // The increment comes before the read, so the value returned is the new one; backticks
        // quote the column name index. An id with no row throws BGException naming the counter.
        try( PreparedStatement ps = con.prepareStatement( "UPDATE contract_pattern_named_numbers SET `index`=`index`+1 WHERE id=?" ) )
        {
            ps.setInt( 1, id );
            if( ps.executeUpdate() == 0 )
            {
                throw new BGException( "Не найден счётчик номеров договоров #" + id );
            }
        }
        try( PreparedStatement ps = con.prepareStatement( "SELECT `index`, count_number FROM contract_pattern_named_numbers WHERE id=?" ) )
        {
            ps.setInt( 1, id );
            try( ResultSet rs = ps.executeQuery() )
            {
                rs.next();
                String number = String.valueOf( rs.getInt( 1 ) );
                // Zeros pad up to count_number digits but never cut: index 7 with 3 digits gives
                // 007, and index 1234 with 3 digits stays 1234.
                return "0".repeat( Math.max( 0, rs.getInt( 2 ) - number.length() ) ) + number;
            }
        }
    }

    /**
     * Номер записан в договор или договор не создан - номер больше не считается выданным.
     */
    public static void removeContractTitleFromLastTitles( String title )
    {
        // Without this call the static set keeps the title for the life of the process, and every
        // later duplicate check on it returns true.
        lastTitles.remove( title );
    }

    /**
     * Коды и названия всех шаблонов по названию.
     */
    public List<IdTitle> getPatternTitleList()
        throws BGException
    {
        List<IdTitle> result = new ArrayList<>();
        // Every pattern as an id/title pair, sorted by title.
        try( PreparedStatement ps = con.prepareStatement( "SELECT id, title FROM contract_pattern ORDER BY title" );
             ResultSet rs = ps.executeQuery() )
        {
            while( rs.next() )
            {
                result.add( new IdTitle( rs.getInt( 1 ), rs.getString( 2 ) ) );
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        return result;
    }
}
