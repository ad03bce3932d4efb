/*
 * Saves a contract pattern from the editor's fields. It takes the existing pattern's XML data, or
 * a new document, and rebuilds the modules, labels, objects and plugins sections from request
 * parameters, keeping all other children. It then serializes the document and writes it, together
 * with the flat fields, in a single UPDATE or INSERT. Finally the id of the saved row is put on
 * the response root. replace and add edit the XML, and toString produces the stored text.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPattern;
import ru.seltevo.bgbilling.kernel.contract.pattern.server.bean.ContractPatternManager;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Запись шаблона договора pid (-1 - новый) из полей вкладок редактора. XML-данные шаблона: модули,
 * метки, объекты ("тип:количество,...") и плагины заменяются присланными, остальное сохраняется.
 */
public class ActionUpdateContractPattern
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        // Any pid of 0 or below, including the default -1, is treated as a new pattern. Only a
        // positive id loads an existing pattern and later produces an UPDATE.
        int pid = getIntParameter( "pid", -1 );
        ContractPattern old = pid > 0 ? new ContractPatternManager( con ).getPattern( pid ) : null;
        Document data = old != null && old.getData() != null ? old.getData() : XMLUtils.newDocument();
        // A new document has no root element yet, so a data root is added to give the sections
        // below a parent.
        if( data.getDocumentElement() == null )
        {
            data.appendChild( data.createElement( "data" ) );
        }
        Element root = data.getDocumentElement();
        // webMenuId is overwritten on every save; a missing web_menu_id stores -1.
        root.setAttribute( "webMenuId", String.valueOf( getIntParameter( "web_menu_id", -1 ) ) );

        // Each section is rebuilt from the request on every save, so entries that the client does
        // not resend are dropped.
        Element modules = replace( root, "modules" );
        for( String mid : Utils.toList( getParameter( "modules", "" ) ) )
        {
            add( modules, "module" ).setAttribute( "mid", mid );
        }
        Element labels = replace( root, "contractLabels" );
        for( String id : Utils.toList( getParameter( "labels", "" ) ) )
        {
            add( labels, "item" ).setAttribute( "id", id );
        }
        Element objects = replace( root, "objects" );
        // Each comma-separated entry is split at ':' into type and amount. For example, "3:2,5"
        // gives type 3 with amount 2 and type 5 with the default amount 1.
        for( String object : Utils.toList( getParameter( "objects", "" ), "," ) )
        {
            String[] parts = object.split( ":" );
            Element element = add( objects, "object" );
            element.setAttribute( "type", parts[0] );
            element.setAttribute( "amount", parts.length > 1 ? parts[1] : "1" );
        }
        // replace leaves an empty plugins element, which stays empty when no plugins text is sent.
        Element pluginsElement = replace( root, "plugins" );
        String plugins = getParameter( "plugins" );
        if( Utils.notBlankString( plugins ) )
        {
            Document pluginsDoc = XMLUtils.parseDocument( new InputSource( new StringReader( plugins ) ) );
            if( pluginsDoc != null && pluginsDoc.getDocumentElement() != null )
            {
                Element imported = (Element)data.importNode( pluginsDoc.getDocumentElement(), true );
                // If the sent XML has plugins as its root, it takes the place of the empty
                // element, so one plugins section remains. Any other root is appended as an extra
                // child, and the empty plugins element stays alongside it.
                if( "plugins".equals( imported.getNodeName() ) )
                {
                    root.replaceChild( imported, pluginsElement );
                }
                else
                {
                    root.appendChild( imported );
                }
            }
        }

        // Both statements use the SET form, so one column list and one placeholder order serve
        // INSERT and UPDATE alike. There are 20 placeholders, and WHERE id=? adds a 21st only for
        // an update.
        String query = (pid > 0 ? "UPDATE" : "INSERT INTO") + " contract_pattern SET title=?, closesumma=?, tpid=?, tgid=?, mode=?, pgid=?, fc=?, dtl=?,"
            + " name_pattern=?, data=?, title_pattern_id=?, status=?, domain_id=?, scrid=?, limit_mode=?, pattern_mode=?, master_handler_class=?,"
            + " master_tariff_mode=?, master_required_pids=?, master_optional_pids=?" + (pid > 0 ? " WHERE id=?" : "");
        // RETURN_GENERATED_KEYS lets lastInsertId read the new id after an insert; for an update
        // it has no use.
        try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
        {
            // index advances in column order, so adding a column needs a setter at the matching
            // position.
            int index = 1;
            ps.setString( index++, getParameter( "title", "" ) );
            // A comma is accepted as the decimal separator, so "150,5" is stored as 150.5. A
            // non-numeric limit makes BigDecimal throw NumberFormatException, which the catch
            // below turns into a message quoting the raw value.
            ps.setBigDecimal( index++, new BigDecimal( getParameter( "limit", "0" ).replace( ',', '.' ) ) );
            // The comma-separated tariff list is rejoined with semicolons, so "1,2,3" is stored as
            // "1;2;3".
            ps.setString( index++, String.join( ";", Utils.toList( getParameter( "tariffs", "" ), "," ) ) );
            ps.setString( index++, getParameter( "tariff_groups", "" ) );
            ps.setInt( index++, getIntParameter( "mode", 0 ) );
            // Request names differ from column names here: pgid takes "parameter" and fc takes
            // "face".
            ps.setInt( index++, getIntParameter( "parameter", 0 ) );
            ps.setInt( index++, getIntParameter( "face", 0 ) );
            ps.setInt( index++, getIntParameter( "dtl", 0 ) );
            ps.setString( index++, getParameter( "name_pattern", "" ) );
            ps.setString( index++, toString( data ) );
            ps.setInt( index++, getIntParameter( "title_pattern_id", 0 ) );
            ps.setInt( index++, getIntParameter( "status", 0 ) );
            ps.setInt( index++, getIntParameter( "domainId", 0 ) );
            ps.setString( index++, getParameter( "scripts", "" ) );
            // These four parameters have no default, so a missing one binds null.
            ps.setString( index++, getParameter( "limitMode" ) );
            ps.setString( index++, getParameter( "pattern_mode" ) );
            ps.setString( index++, getParameter( "masterHandlerClass" ) );
            ps.setString( index++, getParameter( "masterTariffMode" ) );
            ps.setString( index++, getParameter( "masterRequiredParameterIds", "" ) );
            ps.setString( index++, getParameter( "masterOptionalParameterIds", "" ) );
            if( pid > 0 )
            {
                ps.setInt( index++, pid );
            }
            ps.executeUpdate();
            // Only for an insert does the generated id replace pid, so the response carries the id
            // of the saved row in both cases.
            if( pid <= 0 )
            {
                pid = ServerUtils.lastInsertId( ps );
            }
        }
        catch( NumberFormatException e )
        {
            throw new ru.seltevo.bgbilling.common.BGMessageException( "Неверный лимит: " + getParameter( "limit" ), e );
        }
        rootNode.setAttribute( "id", String.valueOf( pid ) );
    }

    /**
     * Новый пустой элемент name вместо прежнего.
     */
    private Element replace( Element root, String name )
    {
        // Removes the element that XMLUtils.selectElement finds and appends a new empty one at the
        // end of root, so a rebuilt section moves after the other children.
        Element old = XMLUtils.selectElement( root, name );
        if( old != null )
        {
            root.removeChild( old );
        }
        return add( root, name );
    }

    private Element add( Element parent, String name )
    {
        Element element = parent.getOwnerDocument().createElement( name );
        parent.appendChild( element );
        return element;
    }

    private static String toString( Document doc )
        throws BGException
    {
        try
        {
            StringWriter writer = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform( new DOMSource( doc ), new StreamResult( writer ) );
            return writer.toString();
        }
        catch( Exception e )
        {
            // Any serialization failure is wrapped in BGException, so doAction deals with only one
            // checked type.
            throw new BGException( e );
        }
    }
}
