/*
 * Base panel for entity filters: subclasses fill tabbedPane with condition tabs and register
 * "clear" and "find" actions, which jbInit turns into buttons at the bottom. It also loads entity
 * spec attributes from the entity service on first use, grouped by type code, and caches them.
 */
package ru.seltevo.oss.kernel.entity.client.filter;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttr;
import ru.seltevo.oss.kernel.entity.common.service.EntityService;

/**
 * Панель фильтра сущностей: вкладки условий (tabbedPane) и кнопки действий "find" и "clear" панели.
 */
public abstract class FilterPanel
    extends BGUPanel
{
    protected JTabbedPane tabbedPane;

    /**
     * Cache filled by the supplier; stays null until a load succeeds.
     */
    private Map<Integer, List<EntitySpecAttr>> entitySpecAttrMap;

    public FilterPanel( ClientContext context )
    {
        super( new BorderLayout(), context );
    }

    @Override
    protected void jbInit()
        throws Exception
    {
        tabbedPane = new JTabbedPane();
        add( tabbedPane, BorderLayout.CENTER );
        JPanel buttons = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
        // Buttons appear in this order; a command with no action in the map gets no button, so the
        // actions must be registered before jbInit runs.
        for( String command : new String[] { "clear", "find" } )
        {
            Action action = getActionMap().get( command );
            if( action != null )
            {
                buttons.add( new JButton( action ) );
            }
        }
        add( buttons, BorderLayout.SOUTH );
    }

    /**
     * Атрибуты спецификаций сущностей по кодам типов; загружаются с сервера при первом обращении.
     */
    public Supplier<Map<Integer, List<EntitySpecAttr>>> getEntitySpecAttrMap()
    {
        // Each call of the returned supplier checks the cache, so after a success the service is
        // not asked again; a failure shows an error, returns an empty map and leaves the cache
        // null so the next call retries.
        return () -> {
            if( entitySpecAttrMap == null )
            {
                try
                {
                    entitySpecAttrMap = getContext().getPort( EntityService.class, 0 ).entitySpecAttrList().stream()
                        .collect( Collectors.groupingBy( EntitySpecAttr::getType ) );
                }
                catch( Exception e )
                {
                    ClientUtils.showErrorMessageDialog( e );
                    return Map.of();
                }
            }
            return entitySpecAttrMap;
        };
    }
}
