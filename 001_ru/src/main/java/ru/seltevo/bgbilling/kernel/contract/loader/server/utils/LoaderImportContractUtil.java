/*
 * Imports contracts from CSV text. The first line supplies column names, and each later line
 * becomes a column-to-value map. Each map creates one contract from a pattern, or falls back to an
 * existing contract with the same title, and then writes configured columns into contract
 * parameters. A JSON configuration drives the run: an optional flag first removes contracts that
 * carry configured labels, the pattern id, title and date settings are stored in fields that
 * doImport reads, and the contractParams list is resolved to parameter ids before any row is read.
 * Failures inside doImport are logged per row, while a column-count mismatch aborts the run.
 */
package ru.seltevo.bgbilling.kernel.contract.loader.server.utils;

import seltevo.billing.server.contract.ContractRemover;
import seltevo.billing.server.contract.bean.CommentPatternManager;

import jakarta.xml.ws.Holder;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCreateData;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroupAttr;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.parameter.ContractParameterGroupAttrDao;
import ru.seltevo.bgbilling.kernel.contract.loader.server.bean.LoaderUtil;
import ru.seltevo.bgbilling.server.util.PswdGen;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrBoolean;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrEmail;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttrType;

public class LoaderImportContractUtil extends LoaderBase implements LoaderUtil
{
    private Logger log = LogManager.getLogger();

    /**
     * Pattern used for every created contract. It stays -1 when the configuration has no
     * contractPattern object, and it is forced to -1 when no positive id is given but
     * fieldContractPatternId is set.
     */
    private int contractPatternId = -1;
    /**
     * Header name whose cell gives the contract title. It is null when /contractTitle/field is
     * absent.
     */
    private String contractTitleField = null;
    /**
     * Header name of the contract start date column. When it is null, each contract starts at the
     * moment its row is processed.
     */
    private String contractDateField = null;
    /**
     * Date format for the date column, not a column name. doImport uses dd.MM.yyyy when it is
     * null.
     */
    private String contractPatternDateField = null;

    @Override
    public String execute( String data, String config ) throws BGException
    {
        // escaped carriage returns inside cells are kept as a literal "\n"
        data = data.replace( "_x000D_\n", "\\n" );
        // Malformed configuration text makes this constructor throw before anything is cleaned or
        // imported.
        JSONObject configJsonObject = new JSONObject( config );
        JSONObject contractClearJsonObject = configJsonObject.optJSONObject( "contractClear" );
        if( contractClearJsonObject != null )
        {
            // Clean-up runs only when contractClear.value is true. It happens before parameters
            // are resolved and rows are read, so the import starts with the matching contracts
            // already removed.
            if( contractClearJsonObject.optBoolean( "value", false ) )
            {
                doClean();
            }
        }

        JSONObject contractPatternJsonObject = configJsonObject.optJSONObject( "contractPattern" );
        if( contractPatternJsonObject != null )
        {
            // optInt returns 0 when contractPatternId is missing or not a number.
            contractPatternId = contractPatternJsonObject.optInt( "contractPatternId" );
            if( contractPatternId < 1 && contractPatternJsonObject.optBoolean( "fieldContractPatternId" ) )
            {
                contractPatternId = -1;
            }
        }

        // optQuery follows a JSON pointer and yields null for an absent path. The cast requires
        // any value that is present to be a JSON string.
        contractTitleField = (String) configJsonObject.optQuery( "/contractTitle/field" );
        contractDateField = (String) configJsonObject.optQuery( "/contractDate/field" );
        contractPatternDateField = (String) configJsonObject.optQuery( "/contractDate/fieldPattern" );

        JSONArray contractParamsJsonArray = configJsonObject.optJSONArray( "contractParams" );

        // Entries whose value is -1 are resolved to real parameter ids in place, so the same array
        // objects now carry the ids.
        createContractParameters( contractParamsJsonArray );

        // doImport reads the resolved ids from this object again for every row.
        configJsonObject.put( "contractParams", contractParamsJsonArray );

        int importCounter = 0;
        if( Utils.notBlankString( data ) )
        {
            boolean header = true;
            List<String> headers = new ArrayList<String>();
            List<String> values = new ArrayList<String>();
            // Records are split on bare newlines only. Because of the earlier replacement, a cell
            // break written as _x000D_ plus a newline stays inside its record instead of producing
            // a short line that would fail the column-count check.
            String[] lines = data.split( "\n" );
            for( String line : lines )
            {
                // values is reused for every row, so it is cleared first. headers is filled once
                // from the first line and never cleared.
                values.clear();
                if( header )
                {
                    parse( line.toCharArray(), headers );
                    header = false;
                    continue;
                }

                parse( line.toCharArray(), values );
                // Example: a header a,b,c with a row 1,2 gives 3 against 2 columns. That aborts
                // the whole import with the offending line in the message, after the earlier rows
                // have already been handled.
                if( headers.size() != values.size() )
                {
                    throw new BGException( "Не совпадают количество столбцов в заголовке и в строке с данными\n[" + line + "]" );
                }
                // With duplicate header names, the rightmost column's value wins, because later
                // puts overwrite earlier ones.
                Map<String, String> valuesMap = new HashMap<String, String>();
                for( int i = 0; i < headers.size(); i++ )
                {
                    valuesMap.put( headers.get( i ), values.get( i ) );
                }

                // doImport catches its own exceptions, so the counter also includes rows whose
                // contract could not be created or found.
                doImport( valuesMap, configJsonObject, con, setup );
                importCounter++;
            }
        }
        return "Обработано  записей -> " + importCounter;
    }

    /**
     * Deletes the contracts that carry any label id listed under
     * loader.import.contract.clean.label.ids (default -1). Each removeContracts call gets one
     * contract, so each error message is logged on its own. Removal errors are logged, not thrown,
     * while any exception aborts with BGException.
     */
    private void doClean() throws BGException
    {
        try( ContractRemover contractRemover = new ContractRemover( con, "/" ) )
        {
            Set<Integer> contractLabelIds = Utils.toIntegerSet( Setup.getSetup().get( "loader.import.contract.clean.label.ids", "-1" ) );
            for( Contract contract : getContractService().contractList0( 0, null, null, -1, contractLabelIds, null, false, false, false, new Holder<Page>( new Page( 1, -1 ) ), false ) )
            {
                if( log.isDebugEnabled() )
                {
                    log.debug( "Удаление договора #" + contract.getId() + " [" + contract.getTitle() + "]" );
                }

                List<Integer> contractIds = new ArrayList<Integer>();
                contractIds.add( contract.getId() );
                String error = contractRemover.removeContracts( contractIds, false );
                if( error != null && error.length() > 0 )
                {
                    log.error( error );
                }
            }
        }
        catch( Exception e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Creates or finds one contract for a row and writes its parameters. The con and setup
     * arguments shadow the inherited fields of the same names. Every exception ends up logged, so
     * a bad row never stops the caller's loop.
     */
    private void doImport( Map<String, String> values, JSONObject configJsonObject, Connection con, Setup setup )
    {
        String title = null;
        Calendar date;

        try( ContractParameterGroupAttrDao contractParameterGroupAttrDao = new ContractParameterGroupAttrDao( con ); ContractDao contractDao = new ContractDao( con, 0 ) )
        {
            title = contractTitleField != null ? values.get( contractTitleField ) : null;
            // The configured format applies only to the contract date column. Parameter dates
            // below always use dd.MM.yyyy.
            String pattern = contractPatternDateField != null ? contractPatternDateField : "dd.MM.yyyy";
            date = contractDateField != null ? TimeUtils.parseCalendar( values.get( contractDateField ), pattern ) : new GregorianCalendar();

            // A fresh password is generated for each row.
            String passwd = PswdGen.generatePassword( setup );
            int contractId = 0;

            try
            {
                // contractPatternId is passed as set in execute, so it may be -1.
                ContractCreateData data = ContractCreateData.builder().setPatternId( contractPatternId ).setTitle( title ).setDateFrom( date.getTime() ).setPassword( passwd ).build();
                Contract contract = contractDao.createFromPattern( data, true );

                if( contract != null )
                {
                    contractId = contract.getId();
                }
            }
            catch( Exception e )
            {
                // A creation failure is only logged. contractId stays 0, which lets the title
                // lookup below run.
                log.error( e.getMessage() );
            }

            // creation failed: fall back to an existing contract with the same title
            if( contractId < 1 && Utils.notBlankString( title ) )
            {
                try
                {
                    Contract contract = contractDao.getByTitle( title );
                    if( contract != null )
                    {
                        contractId = contract.getId();
                    }
                }
                catch( Exception e )
                {
                    log.error( e.getMessage() );
                }
            }

            // Parameters are written only when creation or the title lookup produced a positive
            // id.
            if( contractId > 0 )
            {
                JSONArray contractParamsJsonArray = configJsonObject.optJSONArray( "contractParams" );
                for( int i = 0; contractParamsJsonArray != null && i < contractParamsJsonArray.length(); i++ )
                {
                    JSONObject paramJsonObject = contractParamsJsonArray.getJSONObject( i );
                    // Entries whose value is still 0 or negative after resolution are skipped.
                    // getInt throws if value is missing; the outer catch logs that and ends this
                    // row.
                    int paramId = paramJsonObject.getInt( "value" );
                    if( paramId > 0 )
                    {
                        EntityAttr entityAttr = null;

                        // The full name is used as the row key here, while
                        // createContractParameters matched attribute titles with the first nine
                        // characters removed.
                        String name = paramJsonObject.getString( "name" );
                        ContractParameterGroupAttr attr = contractParameterGroupAttrDao.get( paramId );
                        if( attr != null )
                        {
                            switch( attr.getTypeName() )
                            {
                                case "text":
                                    entityAttr = new EntityAttrText( contractId, paramId, values.get( name ) );
                                    break;
                                case "date":
                                    entityAttr = new EntityAttrDate( contractId, paramId, TimeUtils.parseDate( values.get( name ), "dd.MM.yyyy" ) );
                                    break;
                                case "boolean":
                                    // Boolean.valueOf yields true only for "true" in any letter
                                    // case. "1", "yes", a blank cell or a missing column all give
                                    // false.
                                    entityAttr = new EntityAttrBoolean( contractId, paramId, Boolean.valueOf( values.get( name ) ) );
                                    break;
                                case "email":
                                    entityAttr = EntityAttrEmail.parse( contractId, paramId, values.get( name ) );
                                    break;
                            }
                            try
                            {
                                // A failure for one parameter is printed, and the loop moves on to
                                // the next parameter of the same contract.
                                contractDao.updateContractParameter( contractId, entityAttr );
                            }
                            catch( BGException e )
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            // This runs for every row that reaches this point. contractId is still 0 here when no
            // contract was created or found.
            new CommentPatternManager( con ).updateContractComment( contractId );
        }
        catch( Exception e )
        {
            log.error( e );
        }
    }

    // splits a CSV line; quoted values may contain commas and doubled quotes
    private void parse( char[] data, List<String> values )
    {
        // pos1 marks the start of the current field, and pos2 scans to the delimiter that ends it.
        // After each field, pos2 steps over the comma and pos1 follows it.
        int pos1 = 0;
        int pos2 = 0;
        char c;
        while( pos2 < data.length )
        {
            c = data[pos2];
            if( c == '"' )
            {
                pos2++;
                while( pos2 < data.length )
                {
                    c = data[pos2];
                    if( c == '"' )
                    {
                        // A quote that is the last character lets pos2 reach the array end, which
                        // ends the scan.
                        if( pos2 != data.length - 1 )
                        {
                            c = data[pos2 + 1];
                            // A doubled quote is content, not the closing quote. Both characters
                            // are skipped here and collapsed to one by the replace below.
                            if( c == '"' )
                            {
                                pos2 += 2;
                            }
                            else
                            {
                                // Steps past the closing quote, so pos2 now points at the
                                // character after it, normally the comma.
                                pos2++;
                                break;
                            }
                        }
                        else
                        {
                            pos2++;
                        }
                    }
                    else
                    {
                        pos2++;
                    }
                }
            }
            else
            {
                while( pos2 < data.length )
                {
                    c = data[pos2];
                    if( c == ',' )
                    {
                        break;
                    }
                    pos2++;
                }
            }

            // Two adjacent commas give pos1 == pos2, which is recorded as an empty field.
            if( pos1 == pos2 )
            {
                values.add( "" );
            }
            else
            {
                // Strips one enclosing quote from each end when present. Example: a,"b,c", yields
                // a, then b,c from the range inside the quotes, and then the trailing empty field
                // added after the loop.
                values.add( new String( Arrays.copyOfRange( data, data[pos1] == '"' ? pos1 + 1 : pos1,
                        data[pos2 - 1] == '"' ? pos2 - 1 : pos2 ) ).replace( "\"\"", "\"" ) );
            }
            pos2++;
            pos1 = pos2;
        }
        // A line ending in a comma leaves pos1 at the array end, so one more empty field is added.
        // An empty line yields no fields and fails the column-count check against a non-empty
        // header.
        if( data.length > 0 && pos1 == data.length )
        {
            values.add( "" );
        }
    }

    /**
     * For each contractParams entry whose value is -1, finds or creates a text-type contract
     * parameter and writes its id back into the entry. The title it looks for is the entry name
     * minus its first nine characters. Entries with other values are left untouched.
     */
    private void createContractParameters( JSONArray contractParamsJsonArray ) throws BGException
    {
        if( contractParamsJsonArray != null )
        {
            for( int i = 0; i < contractParamsJsonArray.length(); i++ )
            {
                JSONObject paramJsonObject = contractParamsJsonArray.getJSONObject( i );
                int value = paramJsonObject.getInt( "value" );
                if( value == -1 )
                {
                    // A name shorter than nine characters throws StringIndexOutOfBoundsException,
                    // which aborts the import before any row is read.
                    String name = paramJsonObject.getString( "name" ).substring( 9 );
                    for( ContractParameterGroupAttr attr : getContractParameterService().contractParameterGroupAttrList() )
                    {
                        // Only text-type attributes match, so an attribute with the same title but
                        // another type leads to a new text attribute.
                        if( attr.getType() == EntitySpecAttrType.TEXT.getCode() && attr.getTitle().equals( name ) )
                        {
                            value = attr.getId();
                            paramJsonObject.put( "value", value );
                            break;
                        }
                    }
                    if( value != -1 )
                    {
                        continue;
                    }
                    try( ContractParameterGroupAttrDao contractParameterGroupAttrDao = new ContractParameterGroupAttrDao( con ) )
                    {
                        ContractParameterGroupAttr contractParameterGroupAttr = new ContractParameterGroupAttr();
                        contractParameterGroupAttr.setTitle( name );
                        contractParameterGroupAttr.setType( EntitySpecAttrType.TEXT.getCode() );
                        contractParameterGroupAttrDao.update( contractParameterGroupAttr );
                        // The new attribute is saved and then passed to the
                        // ContractParameterGroupAttr directory from context. Its id, read after
                        // both updates, becomes the entry value.
                        context.getDirectory( ContractParameterGroupAttr.class, 0 ).update( contractParameterGroupAttr );
                        paramJsonObject.put( "value", contractParameterGroupAttr.getId() );
                    }
                }
            }
        }
    }
}
