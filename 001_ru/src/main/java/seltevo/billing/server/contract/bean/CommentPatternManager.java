/*
 * Rebuilds a contract's comment from the comment pattern referenced by contract.title_pattern_id.
 * Each macro in the pattern is replaced by a contract parameter value or a customer field, and the
 * result is written into contract.comment. Parameter values are fetched per macro through
 * ContractParameterManager. Customer data is loaded at most once per call and reused for later
 * macros. SQLExceptions are wrapped in BGException.
 */
package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerLink;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.customer.CustomerDao;

/**
 * Комментарий договора по шаблону комментария (contract_comment_patterns, код - contract.title_pattern_id):
 * ${param_N} - значение параметра N договора, ${customer/путь} - поле клиента договора (например ${customer/fiz/last_name}).
 */
public class CommentPatternManager
{
    /**
     * Group 2 captures the digits of param_N, and group 3 captures the path after customer,
     * including its leading slash. For example, ${param_7} gives group 2 = "7", and
     * ${customer/fiz/last_name} gives group 3 = "/fiz/last_name". Any other ${...} text does not
     * match and is kept as it is.
     */
    private static final Pattern MACRO = Pattern.compile( "\\$\\{(param_(\\d+)|customer(/[^}]+))\\}" );

    private final Connection con;

    public CommentPatternManager( Connection con )
    {
        this.con = con;
    }

    /**
     * Пересобрать комментарий договора; у договора без шаблона комментарий не меняется.
     */
    public void updateContractComment( int contractId )
        throws BGException
    {
        try
        {
            String pattern = null;
            // The INNER JOIN returns no row when the contract's pattern id has no entry in the
            // patterns table, which leaves pattern null.
            try( PreparedStatement ps = con.prepareStatement( "SELECT p.pattern FROM contract AS c INNER JOIN contract_comment_patterns AS p ON p.id=c.title_pattern_id WHERE c.id=?" ) )
            {
                ps.setInt( 1, contractId );
                try( ResultSet rs = ps.executeQuery() )
                {
                    if( rs.next() )
                    {
                        pattern = rs.getString( 1 );
                    }
                }
            }
            // A null or blank pattern returns early and leaves the existing comment untouched
            // rather than clearing it.
            if( pattern == null || pattern.isBlank() )
            {
                return;
            }

            // customer stays null until the first customer macro, so a pattern with only param
            // macros never loads customer data.
            JSONObject customer = null;
            StringBuilder comment = new StringBuilder();
            Matcher m = MACRO.matcher( pattern );
            try( ContractParameterManager parameterManager = new ContractParameterManager( con ) )
            {
                while( m.find() )
                {
                    String value;
                    if( m.group( 2 ) != null )
                    {
                        // A digit run too long for an int makes parseInt throw
                        // NumberFormatException, which the SQLException handler below does not
                        // catch.
                        int pid = Integer.parseInt( m.group( 2 ) );
                        Map<Integer, String> values = parameterManager.getValuesForPids( Set.of( pid ), contractId );
                        // A parameter with no value is replaced by an empty string.
                        value = values.getOrDefault( pid, "" );
                    }
                    else
                    {
                        if( customer == null )
                        {
                            CustomerDao customerDao = new CustomerDao( con );
                            // The customer is the one linked to the contract at the current
                            // moment. With no link, an empty JSON object is used, so every
                            // customer macro yields "".
                            Optional<CustomerLink> link = customerDao.getCustomerLink( contractId, LocalDateTime.now() );
                            customer = link.isPresent() ? customerDao.getCustomerDataJson( link.get().getCustomerId() ) : new JSONObject();
                        }
                        // The macro path is resolved as a JSON pointer under the top-level
                        // customer key; for example, "/customer/fiz/last_name". A missing path
                        // gives null and so an empty value.
                        Object field = customer.optQuery( "/customer" + m.group( 3 ) );
                        value = field != null ? field.toString() : "";
                    }
                    // quoteReplacement escapes $ and \, so a value such as "$5" is inserted
                    // literally instead of being read as a group reference.
                    m.appendReplacement( comment, Matcher.quoteReplacement( value ) );
                }
            }
            // appendTail adds the text after the last macro, or the whole pattern when nothing
            // matched.
            m.appendTail( comment );

            try( PreparedStatement ps = con.prepareStatement( "UPDATE contract SET comment=? WHERE id=?" ) )
            {
                ps.setString( 1, comment.toString() );
                ps.setInt( 2, contractId );
                ps.executeUpdate();
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }
}
