package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Список шаблонов договоров (patterns/item) и справочники вкладок редактора шаблонов: шаблоны комментариев
 * и группы параметров (data/row с radio - названием), типы объектов (objects/item), модули, метки,
 * группы тарифов, тарифы и скрипты (data/item).
 */
public class ActionShowPattern
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        fill( createElement( rootNode, "patterns" ), "item", "title", "SELECT id, title FROM contract_pattern ORDER BY title" );

        fill( data( "comment_patterns" ), "row", "radio", "SELECT 0, '---' UNION ALL SELECT id, title FROM contract_comment_patterns" );
        fill( data( "parameters" ), "row", "radio", "SELECT 0, '---' UNION ALL SELECT id, title FROM contract_parameter_group_name" );

        Element objects = createElement( rootNode, "objects" );
        if( ServerUtils.tableExists( con, "object_type" ) )
        {
            fill( objects, "item", "title", "SELECT id, title FROM object_type ORDER BY title" );
        }

        fill( data( "modules" ), "item", "title", "SELECT id, title FROM module ORDER BY id" );
        fill( data( "labels" ), "item", "title", "SELECT id, title FROM contract_label ORDER BY title" );
        dictionary( "tariff_groups", "tariff_group" );
        dictionary( "tariffs", "tariff_plan" );
        dictionary( "scripts", "script" );
    }

    private Element data( String name )
    {
        return createElement( createElement( rootNode, name ), "data" );
    }

    private void dictionary( String name, String table )
        throws SQLException
    {
        Element data = data( name );
        if( ServerUtils.tableExists( con, table ) )
        {
            fill( data, "item", "title", "SELECT id, title FROM " + table + " ORDER BY title" );
        }
    }

    private void fill( Element parent, String tag, String titleAttribute, String query )
        throws SQLException
    {
        try( PreparedStatement ps = con.prepareStatement( query ); ResultSet rs = ps.executeQuery() )
        {
            while( rs.next() )
            {
                Element item = createElement( parent, tag );
                item.setAttribute( "id", rs.getString( 1 ) );
                item.setAttribute( titleAttribute, rs.getString( 2 ) );
            }
        }
    }
}
