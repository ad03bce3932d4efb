/*
 * Handles a request that either checks BeanShell source without saving it or saves a script
 * library and reports the new revision. doAction picks the branch. With validate=1 it runs the
 * parser only and writes any error, with its position, as attributes of rootNode. With any other
 * value it builds a ScriptLibrary and passes it, with the acting user, to ScriptLibraryDao.update.
 */
package seltevo.billing.server.script.action;

import java.io.StringReader;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import bsh.ParseException;
import bsh.Parser;
import bsh.Token;
import bsh.TokenMgrError;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.script.common.bean.ScriptLibrary;
import ru.seltevo.bgbilling.kernel.script.server.bean.ScriptLibraryDao;
import ru.seltevo.common.Utils;
import ru.seltevo.common.xml.JAXBUtils;
import seltevo.billing.server.admin.action.base.ActionBase;

/**
 * Сохранение библиотеки скриптов (id, name, title, script). С validate=1 код только проверяется
 * разбором BeanShell: ошибка - в атрибутах validationError, validationErrorEndLine и
 * validationErrorEndColumn ответа. Иначе библиотека сохраняется, в ответе - её новая версия revision.
 */
public class ActionScriptLibraryUpdate
    extends ActionBase
{
    private static final Pattern LEXICAL_POSITION = Pattern.compile( "line (\\d+), column (\\d+)" );

    @Override
    public void doAction()
        throws SQLException, BGException
    {
        String script = getParameter( "script", "" );
        // Validation runs before the name check, so a check needs only the script parameter.
        if( "1".equals( getParameter( "validate" ) ) )
        {
            validate( script );
            return;
        }

        String name = getParameter( "name", "" ).trim();
        if( name.isEmpty() )
        {
            throw new BGMessageException( "Не указано имя библиотеки" );
        }

        ScriptLibrary library = new ScriptLibrary();
        // A request without an id passes -1 to the DAO unchanged.
        library.setId( getIntParameter( "id", -1 ) );
        library.setName( name );
        library.setTitle( getParameter( "title", "" ) );
        library.setScript( script );

        // Whatever update returns is marshalled into the response under the element name revision.
        JAXBUtils.marshal( new ScriptLibraryDao( con ).update( library, userId ), "revision", rootNode );
    }

    private void validate( String script )
    {
        String error = null;
        int line = -1;
        int column = -1;
        try
        {
            Parser parser = new Parser( new StringReader( script ) );
            // Line() returns true at end of input, so the empty loop parses one statement after
            // another and stops at the first error; valid code sets no attributes.
            while( !parser.Line() )
            {
            }
        }
        catch( ParseException e )
        {
            error = e.getMessage();
            // The token after currentToken is the one that failed to parse; if it is absent, the
            // last parsed token is used, and if both are absent line and column stay -1.
            Token token = e.currentToken != null && e.currentToken.next != null ? e.currentToken.next : e.currentToken;
            if( token != null )
            {
                line = token.endLine;
                column = token.endColumn;
            }
        }
        catch( TokenMgrError e )
        {
            error = e.getMessage();
            Matcher matcher = LEXICAL_POSITION.matcher( error );
            // If the message has no position in this form, line and column stay -1.
            if( matcher.find() )
            {
                line = Utils.parseInt( matcher.group( 1 ) );
                column = Utils.parseInt( matcher.group( 2 ) );
            }
        }

        if( error != null )
        {
            rootNode.setAttribute( "validationError", error );
            rootNode.setAttribute( "validationErrorEndLine", String.valueOf( line ) );
            rootNode.setAttribute( "validationErrorEndColumn", String.valueOf( column ) );
        }
    }
}
